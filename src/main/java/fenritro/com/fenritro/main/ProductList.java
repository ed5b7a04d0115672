/*
 * Shows a paged, sortable grid of products fetched by form-encoded POST requests, and lets the
 * user add products to a cart kept both on the server and in a local table. makelist builds a
 * fresh adapter and resets the paging state, and the scroll listener starts a background thread
 * that runs GetProductList with the current offset and sort key. That task's onPostExecute parses
 * one page into itemcarditem, and returnRes appends the page to the adapter. Each card's stepper
 * edits ProductItem.quantity, and addUpdateCart checks the local cart table to pick UpdateToCart
 * (summed quantity) or AddToCart. Shared flags such as loading, loadingMore and updatedata decide
 * whether posted UI runnables and further page requests run.
 */
package fenritro.com.fenritro.main;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.etsy.android.grid.StaggeredGridView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSearchListener;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSimpleSearchActionsListener;
import fenritro.com.fenritro.searchbarsupport.widgets.MaterialSearchView;
import fenritro.com.fenritro.table.DataHandlerCart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being the screen itself, the activity receives the floating search view's callbacks and
 * handles clicks on the cart and search toolbar icons through onClick.
 */
public class ProductList extends AppCompatActivity implements onSimpleSearchActionsListener, onSearchListener, View.OnClickListener {
    private static final String TAG = "ProductList";
    /**
     * Background tasks write this text and then post maketoast, which reads the field when it
     * runs, so the toast shows whatever text is stored at that moment.
     */
    String message_to_show = "";
    ProgressBar progress;
    RelativeLayout form;
    TextView tvfilter;
    TextView tvsort;
    StaggeredGridView listView;
    ArrayList<ProductItem> itemcarditem;
    CustomItemCardAdapter custom_item_card_adapter;
    /**
     * True while more pages may exist. An empty page, a status other than "1", a non-200 response
     * or an exception clears it, and that stops the scroll listener from requesting more until
     * makelist sets it again.
     */
    boolean loadingMore;
    /**
     * Set when a page thread starts and cleared by returnRes once the page is in the adapter, so
     * the many onScroll calls made while a request runs do not start duplicate requests.
     */
    boolean loading;
    /**
     * Gate checked by the UI runnables. Home navigation and onDestroy clear it, so runnables
     * posted by late network results leave the views and adapter alone.
     */
    boolean updatedata;
    /**
     * Offset sent to the server as "offset". It grows by one per parsed product and is reset to 0
     * by makelist, so after pages of 12 and 8 products the next request asks for offset 20.
     */
    int line_no;
    /**
     * Upper-cased first letter of a product name last logged by onScroll; the log line is written
     * only when this letter changes.
     */
    String laststring = "";
    /**
     * Loading footer under the grid. makelist inflates and adds a new one, and removefooter takes
     * it away once paging stops.
     */
    View footerView;
    LinearLayout llsort;
    LinearLayout llfilter;
    /**
     * Sent as "sort_by". The sort dialog sets it to "atz", "zta", "lth" or "htl", and an empty
     * value means no sort was chosen.
     */
    String SortKeyword = "";
    /**
     * Row shown as checked when the sort dialog opens; -1 shows no row checked.
     */
    int checkedItemPossition = -1;
    ImageView ivsort;
    ImageView ivfilter;
    private MaterialSearchView mSearchView;
    private WindowManager mWindowManager;
    /**
     * Records whether the search view was attached to the window manager, so onDestroy removes it
     * only in that case.
     */
    private boolean mSearchViewAdded = false;
    /**
     * When true, the search view's display() is called a second time after the keyboard is
     * requested.
     */
    private boolean searchActive = false;
    /**
     * Request code for the filter screen, kept apart from REQ_CODE_SPEECH_INPUT (100) so
     * onActivityResult can tell the two results apart.
     */
    int FILTER_CALLBACK_CONSTANT = 420;


    /**
     * Runs on the plain thread started by onScroll. The request itself reads line_no and
     * SortKeyword later, in GetProductList.doInBackground.
     */
    private Runnable loadMoreListItems = new Runnable() {

        @Override
        public void run() {

            // With no connection no request starts, and loading is not cleared here.
            if (new ConnectionStatus(ProductList.this).isconnected()) {
                new GetProductList().execute("https://shop.example/webservice/category/viewAll");
            }
        }
    };

    //adds the loaded items to the adapter on the ui thread and resets the loading flag
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            // When updatedata is false the page is dropped and loading stays true, so no further
            // page is requested.
            if (updatedata) {
                if (itemcarditem != null && itemcarditem.size() > 0) {
                    // By now itemcarditem holds only the latest page, because onPostExecute gives
                    // it a new list. The adapter still holds the list makelist gave it, so these
                    // add calls append the page to that list instead of to itself.
                    for (int i = 0; i < itemcarditem.size(); i++)
                        custom_item_card_adapter.add(itemcarditem.get(i));
                }
                custom_item_card_adapter.notifyDataSetChanged();
                loading = false;


            }
        }
    };
    /**
     * Background tasks post this through runOnUiThread, because the footer can only be removed on
     * the UI thread. Once it is gone the grid stops showing the loading row.
     */
    private Runnable removefooter = new Runnable() {

        @Override
        public void run() {

            // The bound is re-read on each pass, so the loop stops as soon as the index reaches
            // the shrinking footer count.
            for (int i = 0; i < listView.getFooterViewsCount(); i++) {
                listView.removeFooterView(footerView);
            }
        }
    };
    /**
     * Shown while a cart request runs: the progress bar replaces the form. Like the other UI
     * runnables it does nothing after updatedata is cleared.
     */
    private Runnable showprogress = new Runnable() {

        @Override
        public void run() {

            if (updatedata) {
                progress.setVisibility(View.VISIBLE);
                form.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Undoes showprogress. The cart tasks post it on their error paths and again at the end of
     * onPostExecute.
     */
    private Runnable hideprogress = new Runnable() {

        @Override
        public void run() {

            if (updatedata) {
                progress.setVisibility(View.GONE);
                form.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shows message_to_show as a long toast, unless updatedata is false.
     */
    private Runnable maketoast = new Runnable() {

        @Override
        public void run() {
            if (updatedata) {
                Toast.makeText(ProductList.this, message_to_show, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Request code used by promptSpeechInput and matched in onActivityResult.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * Binds the views, sets up the floating search view, builds the first product list and wires
     * the sort and filter controls before refreshing the cart badge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_productlist);
        // get the toolbar from layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // These views are fields because the runnables, the scroll listener and the sort dialog
        // use them after onCreate returns.
        progress = findViewById(R.id.progress);
        form = findViewById(R.id.form);
        llsort = findViewById(R.id.llsort);
        tvsort = findViewById(R.id.tvsort);
        llfilter = findViewById(R.id.llfilter);
        tvfilter = findViewById(R.id.tvfilter);
        listView = findViewById(R.id.list_product);
        ivsort = findViewById(R.id.ivsort);
        ivfilter = findViewById(R.id.ivfilter);
        ImageView ivcart = findViewById(R.id.iv_cart);
        ivcart.setOnClickListener(this);
        findViewById(R.id.toolsearch).setOnClickListener(this);

        // Any failure while creating or attaching the search overlay is only printed. The screen
        // then works without it, and mSearchViewAdded stays false.
        try {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mSearchView = new MaterialSearchView(this);
            mSearchView.setOnSearchListener(this);
            mSearchView.setSearchResultsListener(this);
            mSearchView.setHintText("Search");

            if (toolbar != null) {
                // Defers the attach to a later pass of the UI thread, after onCreate has returned
                // and the toolbar is in the layout.
                toolbar.post(new Runnable() {
                    public void run() {
                        // The flag check keeps the overlay from being added to the window twice.
                        if (!mSearchViewAdded && mWindowManager != null) {
                            mWindowManager.addView(mSearchView, MaterialSearchView.getSearchViewLayoutParams(ProductList.this));
                            mSearchViewAdded = true;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sets up an empty grid with its footer. The scroll listener then requests the first page
        // by itself, as traced in makelist.
        makelist();
        // Opening the sort dialog first removes the current footer, because choosing a row calls
        // makelist, which adds a new one.
        llsort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(removefooter);
                // Rows 0 to 3 map to the four sort keys in order. Row 4, "Clear", resets the
                // keyword and the checked row, and restores the plain icon and text colour.
                final CharSequence[] items = {"Sort by A-Z", "Sort by Z-A", "Price Low-High", "Price High-Low", "Clear"};
                AlertDialog.Builder builder = new AlertDialog.Builder(ProductList.this);
                builder.setTitle("Sort");
                // The dialog opens with the last chosen row checked, or with none when
                // checkedItemPossition is -1.
                builder.setSingleChoiceItems(items, checkedItemPossition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored first; the "Clear" branch below then overwrites it with -1.
                        checkedItemPossition = which;
                        if (which == 0) {
                            SortKeyword = "atz";
                            ivsort.setImageResource(R.drawable.ic_sort_dark);
                            tvsort.setTextColor(ContextCompat.getColor(ProductList.this, R.color.colorPrimaryDark));
                        } else if (which == 1) {
                            SortKeyword = "zta";
                            ivsort.setImageResource(R.drawable.ic_sort_dark);
                            tvsort.setTextColor(ContextCompat.getColor(ProductList.this, R.color.colorPrimaryDark));
                        } else if (which == 2) {
                            SortKeyword = "lth";
                            ivsort.setImageResource(R.drawable.ic_sort_dark);
                            tvsort.setTextColor(ContextCompat.getColor(ProductList.this, R.color.colorPrimaryDark));
                        } else if (which == 3) {
                            SortKeyword = "htl";
                            ivsort.setImageResource(R.drawable.ic_sort_dark);
                            tvsort.setTextColor(ContextCompat.getColor(ProductList.this, R.color.colorPrimaryDark));
                        } else if (which == 4) {
                            checkedItemPossition = -1;
                            SortKeyword = "";
                            ivsort.setImageResource(R.drawable.ic_sort);
                            tvsort.setTextColor(ContextCompat.getColor(ProductList.this, R.color.dark_grey));
                        }
                        dialog.dismiss();
                        // Any choice, "Clear" included, rebuilds the list from offset 0 with the
                        // new keyword. A page still loading for the old adapter is dropped when it
                        // arrives, through the target check in GetProductList.
                        makelist();
                    }
                });

                builder.show();
            }
        });

        llfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startfilter = new Intent(ProductList.this, ProductFilter.class);
                // The filter screen's result comes back to onActivityResult under request code
                // 420.
                startActivityForResult(startfilter, FILTER_CALLBACK_CONSTANT);
            }
        });
        // Refreshes the cart badge when the screen opens; successful cart tasks call it again.
        Utility.setmycartbadge(ProductList.this, ProductList.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_CALLBACK_CONSTANT) {
            //When u come back here with the result of child activity execute your logic here
            Toast.makeText(ProductList.this, "RESULTY BACK", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQ_CODE_SPEECH_INPUT) {

            // Cancelled or empty recognition results are ignored.
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Reopens the overlay and focuses its field before the recognised text is written
                // into it.
                mSearchView.display();
                openKeyboard();
                if (searchActive) {
                    mSearchView.display();
                }
                mSearchView.setSearchQuery(result.get(0));

            }
        }
    }

    /**
     * Starts the list over. It makes a new list and adapter, resets the paging flags and the
     * offset, adds a new footer, and installs the scroll listener that drives paging.
     */
    private void makelist() {
        // The new adapter is a new object, which is what lets a page requested for the previous
        // adapter be recognised and dropped in onPostExecute.
        itemcarditem = new ArrayList<>();
        custom_item_card_adapter = new CustomItemCardAdapter(ProductList.this, itemcarditem);

        // Paging restarts as if no page had been loaded: more pages allowed, no request running,
        // offset 0.
        loadingMore = true;
        updatedata = true;
        loading = false;
        line_no = 0;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new footer view is inflated on each call, and footerView then refers to the newest
        // one.
        footerView = inflater.inflate(R.layout.item_footer_loading, null, false);
        listView.addFooterView(footerView);
        listView.setAdapter(custom_item_card_adapter);
        // Only onScroll has work to do. The grid calls it on layout as well as while scrolling,
        // which is how the first page gets requested.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // findViewById on the grid returns the first matching view it finds, so the logged
                // letter comes from one card's product name.
                if (view != null) {
                    if (view.findViewById(R.id.tvproductname) != null) {
                        TextView t = view.findViewById(R.id.tvproductname);
                        String currentText = t.getText().toString().trim().substring(0, 1).toUpperCase();
                        if (!laststring.equalsIgnoreCase(currentText)) {
                            laststring = currentText;
                            Log.d(TAG, "onScroll: " + currentText);
                        }
                    }
                }
                // load the next page once the last item becomes visible
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading && loadingMore) {
                    // With an empty grid the footer is the only row: firstVisibleItem 0 plus
                    // visibleItemCount 1 equals totalItemCount 1, so the first page is requested.
                    // loading is set before start so a second onScroll cannot start another
                    // thread.
                    Thread thread = new Thread(null, loadMoreListItems);
                    loading = true;
                    thread.start();

                }
            }
        });


    }

    /**
     * Handles the views registered with this activity as their click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivnotification:
                Toast.makeText(ProductList.this, "Notification", Toast.LENGTH_SHORT).show();
                break;

            case R.id.iv_cart:
                // With a connection this opens the cart and finishes the screen; without one the
                // tap does nothing.
                if (new ConnectionStatus(ProductList.this).isconnected()) {
                    Intent i = new Intent(ProductList.this, MyCart.class);
                    startActivity(i);
                    finish();
                }
                break;
            // Opens the search overlay and then gives its field focus through openKeyboard.
            case R.id.toolsearch:
                mSearchView.display();
                openKeyboard();
                if (searchActive) {
                    mSearchView.display();
                }
                break;
        }
    }

    /**
     * Launches the platform speech recognizer with the free-form model and the device locale; its
     * result arrives in onActivityResult under REQ_CODE_SPEECH_INPUT.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Search class of drug");
        try {
            // With no app to handle the recognition intent, the user gets a short toast instead of
            // a crash.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "speech_not_supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Waits 200 ms, which gives the overlay time to appear, then sends a synthetic press and
     * release to the search field so it gains focus as if tapped.
     */
    private void openKeyboard() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both events use coordinate (0, 0) and no meta state; the press and release
                // together form one tap.
                mSearchView.getSearchView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                mSearchView.getSearchView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    /**
     * Left empty: entering a query, scrolling the results and opening or closing the overlay
     * change nothing on this screen.
     */
    @Override
    public void onSearch(String query) {

    }

    @Override
    public void error(String localizedMessage) {

    }

    @Override
    public void onScroll() {

    }

    @Override
    public void searchViewOpened() {

    }

    @Override
    public void searchViewClosed() {

    }

    /**
     * Cancelling only hides the overlay; the product grid stays as it is.
     */
    @Override
    public void onCancelSearch() {
        mSearchView.hide();
    }

    /**
     * A picked search result is treated as a product id and opens the detail screen; the overlay
     * is hidden first.
     */
    @Override
    public void onItemClicked(String item) {
        searchActive = false;
        mSearchView.hide();
        Intent i = new Intent(ProductList.this, ProductDetailFull.class);
        i.putExtra("product_id", item);
        startActivity(i);
    }

    /**
     * Sends the card's quantity to the server and chooses between update and add by looking the
     * product up in the local cart table. A quantity of 0 or less does nothing.
     */
    public void addUpdateCart(ProductItem item, TextView tvaddtocart, TextView tvquantity) {
        int totl_qty = 0;
        if (item.quantity > 0) {
            DataHandlerCart myDb = new DataHandlerCart(ProductList.this);
            myDb.open();
            Cursor cursor = myDb.returnAccordingProductId(item.product_id);
            // The product is already in the local cart, so the stepper quantity is added to the
            // stored one. For a stored 3 and a card showing 2, UpdateToCart sends 5.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 1 of each row is parsed as the stored quantity. Each row
                        // overwrites the total, so with several rows for one product the last one
                        // counts.
                        totl_qty = item.quantity + Integer.parseInt(cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                if (new ConnectionStatus(ProductList.this).isconnected()) {
                    new UpdateToCart(item.product_id, String.valueOf(totl_qty), tvaddtocart, tvquantity, item).execute("https://shop.example/webservice/category/updateCartQty");
                }
            } else {
                // No local row, so the server is asked to add the card's own quantity as a new
                // entry.
                if (new ConnectionStatus(ProductList.this).isconnected()) {
                    new AddToCart(item.product_id, String.valueOf(item.quantity), tvaddtocart, tvquantity, item).execute("https://shop.example/webservice/category/addCart");
                }
            }
            // The tasks get plain values rather than the cursor, so closing it here right after
            // they start is fine.
            cursor.close();
            myDb.close();
        }
    }


    /**
     * Stores qty on the item and its label, then colours the add button by quantity:
     * colorPrimaryBack at 0 or below, colorPrimary otherwise.
     */
    @SuppressLint("SetTextI18n")
    private void setbuttonview(ProductItem item, TextView tvaddtocart, TextView tvquantity, int qty) {
        item.quantity = qty;
        tvquantity.setText("" + item.quantity);
        if (qty <= 0) {
            tvaddtocart.setBackgroundResource(R.color.colorPrimaryBack);
        } else {
            tvaddtocart.setBackgroundResource(R.color.colorPrimary);
        }
    }

    /**
     * Only the toolbar's home arrow is handled here; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Cleared before finishing, so runnables posted by requests still running leave
                // the views alone.
                updatedata = false;
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Also clears updatedata, so results arriving later make no further view changes.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        updatedata = false;
        // The overlay was added straight to the window manager, outside the activity layout, so it
        // has to be removed here, and only if it was added.
        if (mSearchViewAdded) mWindowManager.removeView(mSearchView);
    }

    /**
     * One product card's data. The strings are copied as-is from the product JSON, and quantity is
     * the card's stepper value.
     */
    class ProductItem {

        String product_id;
        String product_title;
        String product_thumb_img;
        String discount_type;
        String discount_value;
        String product_sale_price;
        String product_discounted_price;
        String brand_name;
        /**
         * Starts at 1 for every parsed product. The stepper keeps it between 0 and 100, and a
         * successful cart call sets it back to 1.
         */
        public int quantity;


        public ProductItem(String product_id, String product_title, String product_thumb_img, String discount_type, String discount_value, String product_sale_price, String product_discounted_price, String brand_name, int quantity) {
            this.product_id = product_id;
            this.product_title = product_title;
            this.product_thumb_img = product_thumb_img;
            this.discount_type = discount_type;
            this.discount_value = discount_value;
            this.product_sale_price = product_sale_price;
            this.product_discounted_price = product_discounted_price;
            this.brand_name = brand_name;
            this.quantity = quantity;
        }
    }

    /**
     * Loads one page of products in the background and appends it to the grid, or ends paging when
     * the page is empty or fails.
     */
    private class GetProductList extends AsyncTask<String, Void, String> {
        private final String TAG = GetProductList.class.getSimpleName();
        private String result = "";
        /**
         * Captured when loadMoreListItems builds the task, so it is the adapter made by the latest
         * makelist at that time.
         */
        private final CustomItemCardAdapter target = custom_item_card_adapter; // the list this page is for

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds the request from the stored selections and the current paging offset, then posts
         * it and reads the whole reply into result.
         */
        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);
                Log.d(TAG, "doInBackground: url " + url);

                // category_id is sent only when a temporary category is chosen, and type_id only
                // when a user id is stored. type, offset and sort_by are sent every time, sort_by
                // even when empty.
                JSONObject postDataParams = new JSONObject();
                if (!Utility.getTempSelectedCategory(ProductList.this).equalsIgnoreCase("")) {
                    postDataParams.put("category_id", Utility.getTempSelectedCategory(ProductList.this));
                }
                postDataParams.put("type", Utility.getTempSelectedType(ProductList.this));
                postDataParams.put("offset", line_no);
                if (!Utility.checknull(Utility.getuserid(ProductList.this)).equalsIgnoreCase("")) {
                    postDataParams.put("type_id", Utility.getusertypeId(ProductList.this));
                }
                postDataParams.put("sort_by", SortKeyword);
                Log.d(TAG, postDataParams.toString());
                // Uses 8-second connect and read timeouts, and sends the parameters form-encoded
                // through Utility.getPostDataString.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                // Only a 200 reply fills result; the reply's lines are joined with no separators.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    in.close();
                    conn.disconnect();
                } else {
                    // On a non-200 reply paging ends and the user is told. result stays empty, so
                    // onPostExecute then fails to parse it and takes its own catch branch as well.
                    loadingMore = false;
                    runOnUiThread(removefooter);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);

                }
            } catch (Exception e) {
                e.printStackTrace();
                loadingMore = false;
                runOnUiThread(removefooter);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            // Returns the reply text, or the empty string on any failure above.
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread once doInBackground has returned.
            String response = result.trim();
            //convert the string to arraylist of enaties
            Log.d(TAG, "onPostExecute: " + response);
            if (target != custom_item_card_adapter) return; // a new sort started another list meanwhile
            try {
                // A status of "1" means product_listing holds the page. Any other status, or an
                // empty array, ends paging and removes the footer.
                JSONObject jsonobj = new JSONObject(response);
                String status = jsonobj.optString("status");
                if (status.equalsIgnoreCase("1")) {
                    //our status is valid take out product list
                    JSONArray product_response = jsonobj.optJSONArray("product_listing");
                    itemcarditem = new ArrayList<>();
                    // When product_listing is missing, optJSONArray returns null, so length()
                    // throws and the catch below ends paging with a toast.
                    if (product_response.length() > 0) {
                        for (int j = 0; j < product_response.length(); j++) {
                            JSONObject jsonobjproduct = product_response.optJSONObject(j);
                            String product_id = jsonobjproduct.optString("product_id");
                            String product_title = jsonobjproduct.optString("product_title");
                            String product_thumb_img = jsonobjproduct.optString("product_thumb_img");
                            String discount_type = jsonobjproduct.optString("discount_type");
                            String discount_value = jsonobjproduct.optString("discount_value");
                            String product_sale_price = jsonobjproduct.optString("product_sale_price");
                            String product_discounted_price = jsonobjproduct.optString("product_discounted_price");
                            String brand_name = jsonobjproduct.optString("brand_name");
                            // Each product starts with quantity 1, so every new card shows 1 in
                            // its stepper.
                            ProductItem temp_product_item = new ProductItem(product_id, product_title, product_thumb_img, discount_type, discount_value, product_sale_price, product_discounted_price, brand_name, 1);
                            itemcarditem.add(temp_product_item);
                            // Advances the offset per product, so a page of 12 moves the next
                            // request from offset 0 to 12.
                            line_no++;
                        }
                        // onPostExecute already runs on the UI thread, so returnRes runs at once;
                        // loadingMore stays true so the next scroll to the bottom asks for another
                        // page.
                        runOnUiThread(returnRes);
                        loadingMore = true;
                    } else {
                        // An empty page is read as the end of the list.
                        loadingMore = false;
                        runOnUiThread(removefooter);
                    }


                } else {
                    // Any status other than "1" ends paging as well.
                    loadingMore = false;
                    runOnUiThread(removefooter);
                }

            } catch (Exception e) {
                // Parse failures end paging as well, and show their own toast.
                loadingMore = false;
                runOnUiThread(removefooter);
                Utility.maketoast(ProductList.this, "Oops! something went wrong");
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds one product card per row. Card quantity lives on ProductItem rather than in the view,
     * so it survives view recycling.
     */
    private class CustomItemCardAdapter extends ArrayAdapter<ProductItem> {
        Context context;

        /**
         * Resource id 0 is passed because getView inflates its own layout.
         */
        CustomItemCardAdapter(Context context, ArrayList<ProductItem> items) {
            super(context, 0, items);
            this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled view when the grid offers one, and inflates a new card only when
            // it does not.
            View listItemView = convertView;
            final ProductItem itemCard = getItem(position);

            // A recycled view keeps settings from its previous card, which is why each branch
            // below sets or clears every view it touches.
            if (listItemView == null) {
                listItemView = LayoutInflater.from(getContext()).inflate(R.layout.item_productgrid_options, parent, false);
            }
            TextView tvTitle = listItemView.findViewById(R.id.tvTitle);
            ImageView itemImage = listItemView.findViewById(R.id.itemImage);
            TextView tvDescription = listItemView.findViewById(R.id.tvDescription);
            TextView tvPrice =listItemView. findViewById(R.id.tvPrice);
            TextView tvDiscountPrice =listItemView. findViewById(R.id.tvDiscountPrice);
            TextView tvDiscountCond =listItemView. findViewById(R.id.tvDiscountCond);
            LinearLayout llonClick = listItemView.findViewById(R.id.llonClick);
            LinearLayout ibminus = listItemView.findViewById(R.id.ibminus);
            final TextView tvquantity = listItemView.findViewById(R.id.tvquantity);
            LinearLayout ibplus =listItemView. findViewById(R.id.ibplus);
            final TextView tvaddtocart =listItemView. findViewById(R.id.tvaddtocart);


            if (itemCard != null) {

                tvTitle.setText(itemCard.product_title);
                tvDescription.setVisibility(View.GONE);
                // Glide loads the thumbnail into the card and shows the app logo while it loads
                // and when loading fails.
                Glide.with(context).load(itemCard.product_thumb_img)
                        .placeholder(R.drawable.app_logo)
                        .error(R.drawable.app_logo)
                        .into(itemImage);


                // The sale price is formatted to two decimals, so 12.5 shows as 12.50 after the
                // currency string.
                tvPrice.setText(getString(R.string.Rs) + " " + String.format("%.2f", (Utility.getdoble(itemCard.product_sale_price))));
                // A non-empty discount type means a discount applies. The sale price is then
                // struck through and the discounted price and its label are shown.
                if (!Utility.checknull(itemCard.discount_type).equalsIgnoreCase("")) {
                    tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvDiscountPrice.setVisibility(View.VISIBLE);
                    tvDiscountCond.setVisibility(View.VISIBLE);
                    tvDiscountPrice.setText(getString(R.string.Rs) + " " + String.format("%.2f", (Utility.getdoble(itemCard.product_discounted_price))));
                    // "Percent" discounts read as "10% off"; any other type shows the value as an
                    // amount of currency off.
                    tvDiscountCond.setText(itemCard.discount_type.equalsIgnoreCase("Percent") ? itemCard.discount_value + "% off" : getString(R.string.Rs) + " " + itemCard.discount_value + " off");
                } else {
                    // The strike-through flag is cleared explicitly, because a recycled view may
                    // still carry it from a discounted card.
                    tvPrice.setPaintFlags(tvPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    tvDiscountPrice.setVisibility(View.GONE);
                    tvDiscountCond.setVisibility(View.GONE);
                }
                // Tapping the card body opens the full detail screen for this product id.
                llonClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ProductDetailFull.class);
                        i.putExtra("product_id", itemCard.product_id);
                        startActivity(i);
                    }
                });
                // Shows the stored quantity and colours the add button to match it.
                tvquantity.setText("" + itemCard.quantity);
                setbuttonview(itemCard, tvaddtocart, tvquantity, itemCard.quantity);
                // Minus stops at 0 and plus stops at 100, so the quantity stays within 0 to 100.
                // setbuttonview runs even at a bound and rewrites the same value.
                ibminus.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        int qty = itemCard.quantity;
                        // Reaching 0 switches the button to its muted colour, and addUpdateCart
                        // then ignores taps.
                        if (qty > 0) {
                            qty--;
                            itemCard.quantity = qty;
                            tvquantity.setText("" + itemCard.quantity);
                        }
                        setbuttonview(itemCard, tvaddtocart, tvquantity, qty);
                    }
                });
                ibplus.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        int qty = itemCard.quantity;
                        // Plus stops at 100, so a card never asks for more than 100 units.
                        if (qty < 100) {
                            qty++;
                            itemCard.quantity = qty;
                            tvquantity.setText("" + itemCard.quantity);
                        }
                        setbuttonview(itemCard, tvaddtocart, tvquantity, qty);
                    }
                });
                // Sends the current stepper quantity through addUpdateCart, which ignores a
                // quantity of 0.
                tvaddtocart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addUpdateCart(itemCard, tvaddtocart, tvquantity);
                    }
                });
            }

            // Return the completed view to render on screen
            return listItemView;
        }
    }

    /**
     * Fetches the user's cart from the server, replaces the local cart table with it, and then
     * runs addUpdateCart for the given card against the refreshed table.
     */
    private class GetCartList extends AsyncTask<String, Void, String> {
        private final String TAG = GetCartList.class.getSimpleName();
        private String result = "";
        TextView tvaddtocart, tvquantity;
        ProductItem itemCard;

        /**
         * Keeps the card and its two views so onPostExecute can pass them on to addUpdateCart.
         */
        GetCartList(TextView tvaddtocart, TextView tvquantity, ProductItem itemCard) {
            this.tvaddtocart = tvaddtocart;
            this.tvquantity = tvquantity;
            this.itemCard = itemCard;
        }

        /**
         * Switches to the progress bar before the request starts.
         */
        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);

                // Only the stored user id is sent, so the server answers with that user's cart.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("user_id", Utility.getuserid(ProductList.this));

                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    in.close();
                    conn.disconnect();
                } else {
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);

                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(hideprogress);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            String response = result.trim();
            Log.d(TAG, "onPostExecute: " + response);
            try {
                // Status "1" carries cart_details. Other statuses show a toast and leave the local
                // table unchanged.
                JSONObject jsonobj = new JSONObject(response);
                String status = jsonobj.optString("status");
                if (status.equalsIgnoreCase("1")) {
                    //our status is valid take out cart list

                    JSONArray cart_response = jsonobj.optJSONArray("cart_details");

                    // This also leaves itemcarditem, the field returnRes reads, as an empty list.
                    itemcarditem = new ArrayList<>();
                    if (cart_response.length() > 0) {
                        // The local table is cleared and refilled only when the server list has
                        // rows; an empty server cart leaves the local rows in place.
                        DataHandlerCart myDb = new DataHandlerCart(ProductList.this);
                        myDb.open();
                        // Deleting first makes the table match the server list instead of keeping
                        // stale entries.
                        myDb.delete_all();
                        for (int j = 0; j < cart_response.length(); j++) {
                            JSONObject jsonobjcart = cart_response.optJSONObject(j);
                            String cart_temp_unique_id = jsonobjcart.optString("cart_product_id");
                            String quantity = jsonobjcart.optString("cart_product_qty");

                            myDb.insertData(cart_temp_unique_id, quantity);
                        }
                        myDb.close();

                    }
                    // With the table refreshed, addUpdateCart picks add or update from the
                    // server's view of the cart.
                    addUpdateCart(itemCard, tvaddtocart, tvquantity);

                } else {
                    Utility.maketoast(ProductList.this, "Something went wrong.");
                }

            } catch (Exception e) {
                Utility.maketoast(ProductList.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // The form comes back after every outcome, success or not.
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Asks the server to add a product that is not yet in the local cart. On success it records
     * the product locally, resets the card and refreshes the badge.
     */
    private class AddToCart extends AsyncTask<String, Void, String> {
        private final String TAG = AddToCart.class.getSimpleName();
        private String result = "";
        private String productid;
        private String cart_product_qty;
        private TextView tvaddtocart;
        private TextView tvquantity;
        private ProductItem itemCard;

        /**
         * Keeps the product id and the quantity text for the request, and the card views for
         * updating the UI afterwards.
         */
        AddToCart(String productid, String cart_product_qty, TextView tvaddtocart, TextView tvquantity, ProductItem itemCard) {
            this.productid = productid;
            this.cart_product_qty = cart_product_qty;
            this.tvaddtocart = tvaddtocart;
            this.tvquantity = tvquantity;
            this.itemCard = itemCard;

        }

        /**
         * Switches to the progress bar before the request starts.
         */
        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);

                JSONObject postDataParams = new JSONObject();
                // A stored user id identifies the cart owner; without one the device id is sent
                // instead.
                if (!Utility.getuserid(ProductList.this).equalsIgnoreCase("")) {
                    postDataParams.put("user_id", Utility.getuserid(ProductList.this));
                } else {
                    postDataParams.put("device_id", Utility.getDeviceId(ProductList.this));
                }
                // Along with the owner, the body carries the product, the chosen category, the
                // quantity and the user type id.
                postDataParams.put("product_id", productid);
                postDataParams.put("category_id", Utility.getTempSelectedCategory(ProductList.this));
                postDataParams.put("cart_product_qty", cart_product_qty);
                postDataParams.put("type_id", Utility.getusertypeId(ProductList.this));
                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                // Only a 200 reply fills result. Error paths hide the progress bar and show a
                // toast, and an empty result then also fails parsing in onPostExecute.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    in.close();
                    conn.disconnect();
                } else {
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);

                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(hideprogress);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            String response = result.trim();
            Log.d(TAG, "onPostExecute: " + response);
            try {
                // Status "1" means the item was added, status "2" means the requested quantity
                // can't be supplied, and anything else is treated as a general failure.
                JSONObject jsonobj = new JSONObject(response);
                String status = jsonobj.optString("status");
                if (status.equalsIgnoreCase("1")) {
                    DataHandlerCart myDb = new DataHandlerCart(ProductList.this);
                    myDb.open();
                    // The local row stores the card's current quantity. The UI resets only when
                    // the insert reports success.
                    if (myDb.insertData(itemCard.product_id, String.valueOf(itemCard.quantity))) {
                        Toast.makeText(ProductList.this, "Added to cart", Toast.LENGTH_LONG).show();
                        // After a successful add the stepper returns to 1, ready for the next add.
                        itemCard.quantity = 1;
                        tvquantity.setText("" + itemCard.quantity);
                        setbuttonview(itemCard, tvaddtocart, tvquantity, itemCard.quantity);
                        Utility.setmycartbadge(ProductList.this, ProductList.this);

                    }
                    myDb.close();
                } else if (status.equalsIgnoreCase("2")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductList.this);
                    builder.setCancelable(true);
                    builder.setTitle("Sorry");
                    builder.setMessage("We are unable to supply that much of quantity right now.. :(");
                    builder.setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else {
                    Utility.maketoast(ProductList.this, "Something went wrong.");
                }


            } catch (Exception e) {
                // Unparseable replies, including the empty result left by network errors, end
                // here.
                Utility.maketoast(ProductList.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // The form comes back after every outcome.
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Asks the server to set a new total quantity for a product already in the local cart. On
     * success it stores that total locally, resets the card and refreshes the badge.
     */
    private class UpdateToCart extends AsyncTask<String, Void, String> {
        private final String TAG = UpdateToCart.class.getSimpleName();
        private String result = "";
        private String productid;
        private String cart_product_qty;
        private TextView tvaddtocart;
        private TextView tvquantity;
        private ProductItem itemCard;

        UpdateToCart(String productid, String cart_product_qty, TextView tvaddtocart, TextView tvquantity, ProductItem itemCard) {
            this.productid = productid;
            this.cart_product_qty = cart_product_qty;
            this.tvaddtocart = tvaddtocart;
            this.tvquantity = tvquantity;
            this.itemCard = itemCard;

        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);

                // Same owner choice as AddToCart, but this request sends user_type instead of
                // type_id.
                JSONObject postDataParams = new JSONObject();
                if (!Utility.getuserid(ProductList.this).equalsIgnoreCase("")) {
                    postDataParams.put("user_id", Utility.getuserid(ProductList.this));
                } else {
                    postDataParams.put("device_id", Utility.getDeviceId(ProductList.this));
                }
                postDataParams.put("product_id", productid);
                postDataParams.put("category_id", Utility.getTempSelectedCategory(ProductList.this));
                postDataParams.put("cart_product_qty", cart_product_qty);
                postDataParams.put("user_type", Utility.getusertype(ProductList.this));
                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    in.close();
                    conn.disconnect();
                } else {
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);

                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(hideprogress);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            // Returns the reply text, or the empty string on any failure above.
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            String response = result.trim();
            Log.d(TAG, "onPostExecute: " + response);
            try {
                JSONObject jsonobj = new JSONObject(response);
                String status = jsonobj.optString("status");
                // Same status meanings as AddToCart. Here status "1" writes the summed total, not
                // the card quantity, to the local row: for a stored 3 plus a card showing 2 the
                // row becomes 5.
                if (status.equalsIgnoreCase("1")) {
                    DataHandlerCart myDb = new DataHandlerCart(ProductList.this);
                    myDb.open();
                    // The toast, the reset to 1 and the badge refresh happen only when the local
                    // row was updated.
                    if (myDb.updatedataAccProductid(itemCard.product_id, cart_product_qty)) {
                        Toast.makeText(ProductList.this, "Added to cart", Toast.LENGTH_LONG).show();
                        // After a successful update the stepper returns to 1, like after an add.
                        itemCard.quantity = 1;
                        tvquantity.setText("" + itemCard.quantity);
                        setbuttonview(itemCard, tvaddtocart, tvquantity, itemCard.quantity);
                        Utility.setmycartbadge(ProductList.this, ProductList.this);

                    }
                    myDb.close();
                } else if (status.equalsIgnoreCase("2")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductList.this);
                    builder.setCancelable(true);
                    builder.setTitle("Sorry");
                    builder.setMessage("We are unable to supply that much of quantity right now.. :(");
                    builder.setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else {
                    Utility.maketoast(ProductList.this, "Something went wrong.");
                }


            } catch (Exception e) {
                Utility.maketoast(ProductList.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            runOnUiThread(hideprogress);
        }
    }
    /**
     * Default back handling, followed by an explicit finish of this screen.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

}
