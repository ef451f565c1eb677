package app.ui.ids;

/**
 * View ids as raw resource values.
 */
public abstract class ViewIds {
    /**
     * These hard-coded ids hold only while the resource table assigns these same values.
     */
    public static final int firstId = 2131362019;
    public static final int secondId = 2131362277;
    public static final int thirdId = 2131362388;
}
