/*
 * Builds a SummaryItem by passing null to its constructor.
 */
package app.analytics;

import app.menu.SummaryItem;

abstract class BaseComponent extends SummaryItem {

	protected BaseComponent() {
		super(null);
	}
}
