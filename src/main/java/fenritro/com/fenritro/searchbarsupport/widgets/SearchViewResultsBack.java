/*
 * Drives a search results list. Each query change cancels the running request, waits 400 ms
 * through a Handler message, and then starts an AsyncTask. The task POSTs the query with the
 * current row count, parses the JSON reply and appends product titles to the list adapter.
 * Scrolling to the last row starts another task for the rows after those shown. The adapter, page
 * counter, load-more flag and product id list are shared by the list callbacks and the task's
 * onPostExecute. setSearchProvidersListener must be called before setListView, because tasks and
 * scroll events call the listener without a null check.
 */
package fenritro.com.fenritro.searchbarsupport.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSearchActionsListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as both the item click listener and the scroll listener of a single
 * ListView, attached through setListView.
 */
public class SearchViewResultsBack implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener {

    private onSearchActionsListener mListener;

    //Search operation
    private String sequence;
    /**
     * Zero-based page counter for the current query. Page 0 is the only case in which an empty
     * reply is reported through listEmpty.
     */
    private int mPage;
    /**
     * Lets the next scroll to the bottom start a load-more. Each query change sets it to true, and
     * it is cleared when a load-more starts or when results are shown.
     */
    private boolean isLoadMore;
    private ArrayAdapter<String> mAdapter;

    //Handles and SearchTask
    private Handler mHandler;
    private SearchTask mSearch;
    /**
     * The what code of the debounce message; handleMessage starts a search only for this code.
     */
    private static final int TRIGGER_SEARCH = 1;
    /**
     * A query runs only after this many milliseconds pass without another query change.
     */
    private static final long SEARCH_TRIGGER_DELAY_IN_MS  = 400;



    /* Variable that stores data from server. */

    private ArrayList<String> product_id = null;
    /**
     * Titles and class names from the latest reply only, rebuilt on every onPostExecute, while
     * product_id can keep growing across pages.
     */
    private ArrayList<String> product_title = null;
    private ArrayList<String> drugClass_name = null;



    /* Constructor. */

    public SearchViewResultsBack(Context context, String sequence) {
        // The sequence must not be null, because updateSequence calls isEmpty on it.
        this.sequence = sequence;
        ArrayList<String> products = new ArrayList<>();
        mAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1,
                products);

        // new Handler(callback) binds to the looper of the constructing thread, so the constructor
        // needs a thread with a looper, normally the main thread, for the adapter work in
        // handleMessage.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == TRIGGER_SEARCH) {
                    // Old rows are cleared before the task is created, so that task's offset is
                    // read as 0.
                    clearAdapter();
                    mSearch = new SearchTask();
                    mSearch.execute((String)msg.obj);
                }
                return false;
            }//handleMessage
        });
    }//SearchViewResultsBack


    /**
     * Attaches this object to the list and then starts the search for the sequence given to the
     * constructor.
     */
    public void setListView(ListView lv) {
        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);
        lv.setAdapter(mAdapter);
        updateSequence();
    }


    public void updateSequence(String query) {
        sequence = query;
        updateSequence();
    }



    /**
     * Debounce: each call cancels the running task and drops any queued trigger, so only the last
     * change within 400 ms runs. Example: changes at 0, 200 and 500 ms give one search at 900 ms.
     */
    private void updateSequence() {
        mPage = 0;
        isLoadMore = true;
        if (mSearch != null) {
            // cancel(false) does not interrupt the network call, but AsyncTask then skips
            // onPostExecute, so the stale reply is not shown.
            mSearch.cancel(false);
        }
        if (mHandler != null) {
            mHandler.removeMessages(TRIGGER_SEARCH);
        }
        // An empty query sends no request; it clears the list and turns load-more off.
        if (!sequence.isEmpty()) {
            Message msg = new Message();
            msg.what = TRIGGER_SEARCH;
            msg.obj = sequence;
            mHandler.sendMessageDelayed(msg, SEARCH_TRIGGER_DELAY_IN_MS);
        } else {
            isLoadMore = false;
            clearAdapter();
        }
    }//updateSequence



    private void clearAdapter() {
        mAdapter.clear();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes product_id directly, because ids are appended in the same order as
        // adapter rows, including rows from later pages.
        mListener.onItemClicked(product_id.get(position));
    }



    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // Only active scrolling, touch or fling, is reported to the listener; idle does nothing.
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                break;

            case SCROLL_STATE_TOUCH_SCROLL:
            case SCROLL_STATE_FLING:
                mListener.onScroll();
                break;
        }
    }



    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row is the last row. Example: first 0, visible 10, total 10
        // gives 10 >= 10. A total of 0 never counts, so an empty list starts nothing.
        boolean loadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount);
        if (loadMore && isLoadMore) {
            // The flag is cleared before the task starts, so scroll events during the request
            // start no second task. The new task takes the current row count as its offset.
            mPage++;
            isLoadMore = false;
            mSearch = new SearchTask();
            mSearch.execute(sequence);
        }//if
    }//onScroll



    private ArrayList<String> findItem(String sequence, int page) {
        //TODO: implement method to find similar items
        ArrayList<String> products = new ArrayList<>();
        products.add(sequence);
        products.add(sequence + "1");
        products.add(sequence + "2");
        products.add(sequence + "3");
        products.add(sequence + "4");
        products.add(sequence + "5");
        return  products;
    }



    // Sets the listener that receives the search events of this class
    void setSearchProvidersListener(onSearchActionsListener listener) {
        this.mListener = listener;
    }




    /**
     * Runs one request in three steps: it shows progress, performs the HTTP call off the main
     * thread, and then parses and displays the reply on the main thread.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {

        String TAG = SearchTask.class.getSimpleName();


        /**
         * Stays empty unless the server answers 200, so any failure reaches onPostExecute as an
         * empty string.
         */
        String result = "";

        // The rows already shown: a load-more asks for the ones after them.
        String offset = String.valueOf(mAdapter.getCount());



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            /**
             * Here we will update the user and show the progressbar while search this particular (searchword) product
             * */
            mListener.showProgress(true);
        }



        @Override
        protected String doInBackground(String... strings) {

            String searchKey = strings[0];

            /**
             * Here we will search this particular (searchword) product in server
             */

            try
            {
                URL url = new URL("https://api.example/webservice/category/searchProductBykey");

                Log.d(TAG, "doInBackground: url http://api.example/webservice/category/searchProductBykey");

                // The JSON holds search_key and offset, and the body actually sent is what
                // Utility.getPostDataString produces from it.
                JSONObject json = new JSONObject();
                json.put("search_key",searchKey);
                json.put("offset",offset);

                Log.d(TAG, json.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Limits of 8 seconds apply to connecting and to each read. A timeout throws and
                // leaves result empty.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is written and closed before getResponseCode, which sends the request
                // and waits for the status.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                writer.write(Utility.getPostDataString(json));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                Log.d(TAG, String.valueOf(responseCode));

                // Any status other than 200 leaves result empty.
                if(responseCode== HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = "";
                    while((line=br.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    conn.disconnect();
                }

            }
            catch (Exception e)
            {
                // Failures are only printed, and the task still returns whatever result holds.
                e.printStackTrace();
            }

            return String.valueOf(result);
        }



        @Override
        protected void onPostExecute(String result) {


            // Surrounding whitespace is removed before the text is parsed as JSON.
            result = result.trim();
            Log.d(TAG, "onPostExecute: " + result);

            try
            {
                // On a first page the ids start over. On a load-more they are appended so they
                // stay aligned with rows already shown; for example, 10 rows and then 5 more give
                // 15 ids.
                if (mAdapter.getCount() == 0) product_id = new ArrayList<>(); // one id per row shown
                // Both lists are created before parsing, so they are empty rather than null when
                // parsing fails.
                product_title = new ArrayList<>();
                drugClass_name = new ArrayList<>();

                // An empty result from a failed request throws here and is caught below, leaving
                // no titles to show.
                JSONObject response = new JSONObject(result);

                String status = response.optString("status");


                // Only status "1" yields products; "0" is logged, and any other value is ignored.
                if(status.equalsIgnoreCase("1"))
                {

                    JSONArray products_list = response.optJSONArray("products_list");




                    if(products_list.length()>0)
                    {

                        for(int i=0;i<products_list.length();i++)
                        {
                            JSONObject product = products_list.optJSONObject(i);

                            // optString gives an empty string for a missing field, so the three
                            // lists always grow together.
                            product_id.add(product.optString("product_id"));
                            product_title.add(product.optString("product_title"));
                            drugClass_name.add(product.optString("drugClass_name"));

                        }//for loop

                    }
                }//if
                else if(status.equalsIgnoreCase("0"))
                {
                    Log.d(TAG, "onPostExecute: Not working");
                }//else if

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            /**
             * Here we will hide the progressbar and show the found products, or report an empty list
             */
            if (!isCancelled()) {
                // Hides progress only for a task that was not cancelled.
                mListener.showProgress(false);
                // An empty first page is reported through listEmpty and leaves the adapter as it
                // is; an empty later page adds nothing.
                if (mPage == 0 && product_title.isEmpty()) {
                    mListener.listEmpty();
                } else {
                    // Showing results also turns load-more off, and only the next query change
                    // turns it back on.
                    isLoadMore = false;
                    mAdapter.notifyDataSetInvalidated();
                    // addAll appends, so a load-more lengthens the list instead of replacing it.
                    mAdapter.addAll(product_title);
                    mAdapter.notifyDataSetChanged();
                }
            }

        }
    }
}
