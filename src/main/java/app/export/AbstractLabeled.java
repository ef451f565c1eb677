package app.export;

/**
 * helper to implement {@link Labeled}, holding its {@link app.export.Labeled.LabelMode}
 */
abstract class AbstractLabeled implements Labeled {
	private final Labeled.LabelMode labelMode;

	/**
	 * The mode is fixed at construction; getLabel is still left to subclasses.
	 */
	protected AbstractLabeled(Labeled.LabelMode labelMode) {
		this.labelMode = labelMode;
	}
}
