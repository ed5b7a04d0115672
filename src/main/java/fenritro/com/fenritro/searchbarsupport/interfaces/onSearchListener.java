package fenritro.com.fenritro.searchbarsupport.interfaces;

/**
 * Events of the search overlay itself: a query submitted, the overlay opened or closed, and a
 * cancel (back arrow or back key).
 */
public interface onSearchListener {
    void onSearch(String query);

    void searchViewOpened();

    void searchViewClosed();

    void onCancelSearch();
}
