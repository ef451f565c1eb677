package app.expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

/**
 * Keeps the expanded state of an {@link ExpandableWidget} view and saves and
 * restores it through a {@link Bundle}.
 */
public final class ExpandableHelper {

	private final View view;

	private boolean expanded = false;
	private int expandedComponentIdHint = 0;

	/**
	 * @param expandable the expandable view
	 */
	public ExpandableHelper(ExpandableWidget expandable) {
		// The cast means every Expandable passed in must also be a View, or construction throws
		// ClassCastException.
		this.view = (View) expandable;
	}

	/**
	 * Notifies a parent CoordinatorLayout about this view.
	 */
	private void notifyCoordinator() {
		final ViewParent parent = this.view.getParent();
		// No notification is sent when there is no parent yet or the parent is not a
		// CoordinatorLayout.
		if (parent instanceof CoordinatorLayout) {
			((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
		}
	}

	public int getExpandedComponentIdHint() {
		return this.expandedComponentIdHint;
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	/**
	 * Restores the state saved by {@link #onSaveInstanceState()}.
	 */
	public void onRestoreInstanceState(Bundle bundle) {
		this.expanded = bundle.getBoolean("expanded", false);
		this.expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
		// Only a restored expanded state notifies the parent. A collapsed restore leaves the
		// coordinator untouched.
		if (this.expanded) {
			notifyCoordinator();
		}
	}

	/**
	 * @return a bundle holding the expanded state and component id hint
	 */
	public Bundle onSaveInstanceState() {
		final Bundle out = new Bundle();
		out.putBoolean("expanded", this.expanded);
		out.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
		return out;
	}

	public void setExpandedComponentIdHint(int id) {
		this.expandedComponentIdHint = id;
	}
}
