package fenritro.com.fenritro.searchbarsupport.interfaces;

/**
 * Events of the result list that a screen handles: a tapped product, a scroll, an error.
 */
public interface onSimpleSearchActionsListener {
    void onItemClicked(String id);

    void onScroll();

    void error(String localizedMessage);
}
