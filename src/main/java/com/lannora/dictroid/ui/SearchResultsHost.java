package com.lannora.dictroid.ui;

/**
 * The screen that shows a results list, as seen by the results adapter: it tells how far the user
 * has scrolled, so the adapter defers refreshes during a scroll and loads rows ahead of the view.
 */
public interface SearchResultsHost {
    /**
     * @return whether the list is being scrolled
     */
    boolean isLoading();

    /**
     * @return whether the results footer is shown and the last row of the list is visible
     */
    boolean isFinished();

    /**
     * @return the index of the last visible result, or -1 if none is known
     */
    int getCurrentPage();

    /**
     * @return whether the list is scrolled away from its top
     */
    boolean hasMorePages();
}
