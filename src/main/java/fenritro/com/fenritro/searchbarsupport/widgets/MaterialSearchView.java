/*
 * Runs a live search in a full-window overlay with a result list, a progress bar and an empty
 * label. The constructor hands the list to a SearchViewResultsBack and registers this view as its
 * listener, so result events arrive through the onSearchActionsListener methods. Progress and the
 * empty state are handled here, while item clicks, scrolls and errors go on to the screen's
 * results listener. Text edits, the keyboard search action, the back arrow and the back key report
 * to the onSearchListener. Both listeners must be set before the view is shown or gets results,
 * since the handlers call them directly.
 */
package fenritro.com.fenritro.searchbarsupport.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSearchActionsListener;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSearchListener;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSimpleSearchActionsListener;

/**
 * The search overlay a screen adds to its window. Typing runs the search through
 * SearchViewResultsBack; a tapped result goes to the screen's onItemClicked with the product id;
 * the back arrow and the back key cancel. It starts hidden: display() shows it, hide() hides it.
 */
public class MaterialSearchView extends FrameLayout implements onSearchActionsListener {

    private EditText mSearchEditText;
    private ProgressBar mProgress;
    private TextView mEmpty;
    private onSearchListener mSearchListener;
    /**
     * Receives the item clicks, scrolls and errors forwarded from SearchViewResultsBack.
     */
    private onSimpleSearchActionsListener mResultsListener;

    public MaterialSearchView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_material_search, this, true);
        mSearchEditText = (EditText) findViewById(R.id.msv_edit);
        mProgress = (ProgressBar) findViewById(R.id.msv_progress);
        mEmpty = (TextView) findViewById(R.id.msv_empty);
        ListView list = (ListView) findViewById(R.id.msv_list);
        ImageView back = (ImageView) findViewById(R.id.msv_back);

        // The listener has to be set before any query, and setListView runs the (empty) search.
        final SearchViewResultsBack results = new SearchViewResultsBack(context, "");
        results.setSearchProvidersListener(this);
        results.setListView(list);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit clears the empty label before the new search, so a stale empty notice
                // is not left over fresh results. listEmpty sets it again if the new query finds
                // nothing.
                mEmpty.setVisibility(GONE);
                results.updateSequence(s.toString());
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; any other action returns false
                // and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchListener.onSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchListener.onCancelSearch();
            }
        });
        setVisibility(GONE);
    }

    /**
     * Window parameters for WindowManager.addView: an application window across the top of the
     * screen that takes focus, so the keyboard and the back key reach it.
     */
    public static ViewGroup.LayoutParams getSearchViewLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                0,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        // Resize mode shrinks the window when the keyboard opens, which keeps the result list
        // above it.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        return params;
    }

    public void setOnSearchListener(onSearchListener listener) {
        mSearchListener = listener;
    }

    public void setSearchResultsListener(onSimpleSearchActionsListener listener) {
        mResultsListener = listener;
    }

    public void setHintText(String hint) {
        mSearchEditText.setHint(hint);
    }

    public View getSearchView() {
        return mSearchEditText;
    }

    // The text watcher runs the search for the new text.
    public void setSearchQuery(String query) {
        mSearchEditText.setText(query);
        // Puts the cursor after the last character.
        mSearchEditText.setSelection(mSearchEditText.getText().length());
    }

    public void display() {
        setVisibility(VISIBLE);
        // Focusing the text field lets typing start without a tap.
        mSearchEditText.requestFocus();
        mSearchListener.searchViewOpened();
    }

    // It must not call onCancelSearch: the screens answer that with hide().
    public void hide() {
        setVisibility(GONE);
        // Clearing the text fires the watcher, which runs the search again for an empty query, so
        // the next display starts blank.
        mSearchEditText.setText("");
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        mSearchListener.searchViewClosed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the view is visible, both the down and the up event of the back key are consumed,
        // so the screen's own back handling never sees them. The cancel fires only on key up,
        // which gives one cancel per press. When the view is hidden, the key passes on as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                mSearchListener.onCancelSearch();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onItemClicked(String productId) {
        // Forwarded unchanged from the results to the screen.
        mResultsListener.onItemClicked(productId);
    }

    @Override
    public void onScroll() {
        mResultsListener.onScroll();
    }

    @Override
    public void error(String localizedMessage) {
        mResultsListener.error(localizedMessage);
    }

    @Override
    public void showProgress(boolean show) {
        // Showing progress also hides the empty label, so the two never appear together.
        mProgress.setVisibility(show ? VISIBLE : GONE);
        if (show)
            mEmpty.setVisibility(GONE);
    }

    @Override
    public void listEmpty() {
        mEmpty.setVisibility(VISIBLE);
    }
}
