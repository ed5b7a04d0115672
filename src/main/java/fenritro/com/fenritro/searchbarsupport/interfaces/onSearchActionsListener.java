package fenritro.com.fenritro.searchbarsupport.interfaces;

/**
 * What SearchViewResultsBack reports to the search view: the simple events plus the progress
 * and the empty state, which the view handles itself.
 */
public interface onSearchActionsListener extends onSimpleSearchActionsListener {
    void showProgress(boolean show);

    void listEmpty();
}
