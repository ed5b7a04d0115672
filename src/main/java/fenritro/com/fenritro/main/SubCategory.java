/*
 * Shows a category's sub-categories and products as sections in a RecyclerView, loaded by two POST
 * requests run one after the other. onCreate reads the category id, wires the toolbar icons,
 * attaches a search overlay to the window and, if online, starts a PostClass of type "banner".
 * That task's result fills the category, popular and newest lists and then starts a "product"
 * task, whose result fills the product list and calls makeView to build the sections. The
 * updatedata flag is shared by the tasks and the lifecycle and navigation methods, and it decides
 * whether any result still reaches the screen. Opening and closing the search overlay toggles the
 * visibility of the toolbar's own search bar.
 */
package fenritro.com.fenritro.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.adapters.RecyclerViewDataAdapter;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.Category;
import fenritro.com.fenritro.model.PopularProduct;
import fenritro.com.fenritro.model.SectionDataModel;
import fenritro.com.fenritro.notification.ActivityNotification;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSearchListener;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSimpleSearchActionsListener;
import fenritro.com.fenritro.searchbarsupport.widgets.MaterialSearchView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubCategory extends AppCompatActivity implements onSimpleSearchActionsListener, onSearchListener, View.OnClickListener {
    private WindowManager mWindowManager;
    private MaterialSearchView mSearchView;
    private String TAG=SubCategory.class.getSimpleName();
    /**
     * mSearchViewAdded records whether the overlay was attached to the window, so the toolbar post
     * adds it at most once and onDestroy removes it only when it is attached.
     */
    private boolean mSearchViewAdded = false,searchActive=false;
    /**
     * Hidden while the search overlay is open and shown again when it closes.
     */
    RelativeLayout searchbar;
    /**
     * Starts true and is cleared on destroy, on the home button and on back. Every UI update and
     * follow-up request from a PostClass result checks it first, so a task that finishes after the
     * screen was left leaves the views alone and starts no further request.
     */
    boolean updatedata=true;
    RecyclerView my_recycler_view;
    List<String> list_banner=new ArrayList<>();
    /**
     * Filled from the category_list array of a "banner" response. Entries are only appended and
     * never cleared.
     */
    List<Category> list_category=new ArrayList<>();
    /**
     * Filled from papular_products, while the next list is filled from newest_products, both in
     * the same "banner" response.
     */
    List<PopularProduct> list_papular_products=new ArrayList<>();
    List<PopularProduct> list_newest_products=new ArrayList<>();
    List<PopularProduct> list_discount_products=new ArrayList<>();
    /**
     * Filled from product_by_category in a "product" response.
     */
    List<PopularProduct> list_products=new ArrayList<>();
    ProgressBar progress;
    /**
     * Written on the worker thread just before maketoast is posted, and read by maketoast when it
     * runs on the UI thread.
     */
    String message_to_show="";
    /**
     * Sent as category_id in every request and handed to the adapter in makeView.
     */
    String selected_category_id="";
    /**
     * Holds the most recently started task. The "banner" result replaces it with the "product"
     * task.
     */
    PostClass postClass;
    RecyclerViewDataAdapter adapter;
    /**
     * Sent as the offset parameter. No shown code assigns it, so each request sends the int
     * default 0.
     */
    int line_no;
    ArrayList<SectionDataModel> allSampleData;
    /**
     * Links the speech recognizer's result in onActivityResult to the request made by
     * promptSpeechInput.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcategory);
        try {
            // If extras exist but have no category_id key, getString yields null rather than "0".
            selected_category_id=(getIntent().getExtras()!=null)?getIntent().getExtras().getString("category_id"):"0";
            Toolbar mToolBar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(mToolBar);
            // The up arrow this enables is handled as android.R.id.home in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            ImageView iv_cart= (ImageView) findViewById(R.id.iv_cart);
            ImageView ivnotification= (ImageView) findViewById(R.id.ivnotification);
            ImageView ivmagnifier= (ImageView) findViewById(R.id.ivmagnifier);
            searchbar= (RelativeLayout) findViewById(R.id.searchbar);
            my_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);
            progress= (ProgressBar) findViewById(R.id.progress);
            // All three icons share onClick, which tells them apart by view id.
            iv_cart.setOnClickListener(this);
            ivnotification.setOnClickListener(this);
            ivmagnifier.setOnClickListener(this);

            try {
                mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                mSearchView = new MaterialSearchView(this);
                // The overlay reports opening, closing, item clicks and cancel back to this
                // activity's listener methods.
                mSearchView.setOnSearchListener(this);
                mSearchView.setSearchResultsListener(this);
                mSearchView.setHintText("Search");

                if (mToolBar != null) {
                    // The search view is attached to the window once the toolbar has been laid out
                    mToolBar.post(new Runnable() {
                        @Override
                        public void run() {
                            // WindowManager rejects a view that is already added, so the flag
                            // keeps a repeated post from adding it twice.
                            if (!mSearchViewAdded && mWindowManager != null) {
                                mWindowManager.addView(mSearchView, MaterialSearchView.getSearchViewLayoutParams(SubCategory.this));
                                mSearchViewAdded = true;
                            }
                        }
                    });
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Without a connection no request starts, so makeView is never called and the list
            // stays empty.
            if(new ConnectionStatus(SubCategory.this).isconnected()){
                postClass=new PostClass(SubCategory.this, "banner");
                postClass.execute("https://shop.example/webservice/category/subCategories");
            }
            Utility.setmycartbadge(this,SubCategory.this);
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Both runnables are posted with runOnUiThread from the tasks and skip the view change once
     * updatedata is false.
     */
    private Runnable showprogress=new Runnable() {
        @Override
        public void run() {
            if(updatedata) progress.setVisibility(View.VISIBLE);
        }
    }, hideprogress =new Runnable() {
        @Override
        public void run() {
            if(updatedata) progress.setVisibility(View.GONE);
        }
    };
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_cart:
                // The cart opens only when online. finish() removes this screen from the back
                // stack, so leaving the cart does not return here.
                if(new ConnectionStatus(SubCategory.this).isconnected())
                {
                    Intent intent=new Intent(SubCategory.this, MyCart.class);
                    startActivity(intent);finish();
                }
                break;
            case R.id.ivnotification:
                Intent intent=new Intent(SubCategory.this,ActivityNotification.class);
                startActivity(intent);
                break;
            case R.id.ivmagnifier:
                // Shows the overlay, then openKeyboard taps its field 200 ms later so the soft
                // keyboard comes up.
                mSearchView.display();
                openKeyboard();
                if (searchActive)  mSearchView.display();
                break;
        }
    }
    /**
     * Launches the system speech recognizer with the free-form model and the device's default
     * locale. The result comes back to onActivityResult under REQ_CODE_SPEECH_INPUT.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Search class of drug");
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles speech recognition, a short toast is shown instead of
            // letting the exception escape.
            Toast.makeText(getApplicationContext(),"speech_not_supported",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // A cancelled recognition or one with no data is ignored.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    mSearchView.display();
                    openKeyboard();
                    if (searchActive)  mSearchView.display();
                    // The recognizer's results are ordered by confidence, so the first entry, its
                    // best match, becomes the search query.
                    mSearchView.setSearchQuery(result.get(0));

                }
            }
        }
    }
    @Override
    public void searchViewOpened() {
        // Keeps the toolbar search bar out of sight while the overlay covers the screen.
        searchbar.setVisibility(View.GONE);
    }

    // Simulates a tap on the search field so the soft keyboard opens
    private void openKeyboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An ACTION_DOWN followed by an ACTION_UP at (0,0), both stamped with the current
                // uptime, form one complete tap on the search field.
                mSearchView.getSearchView().dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0)
                );
                mSearchView.getSearchView().dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0, 0, 0)
                );
            }
        }, 200);
    }

    @Override
    public void searchViewClosed() {
        searchbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClicked(String item) {
        // The clicked item string is passed on as product_id to the detail screen, after the
        // overlay is hidden.
        searchActive = false;
        mSearchView.hide();
        Intent intent= new Intent(SubCategory.this,ProductDetailFull.class);
        intent.putExtra("product_id",item);
        startActivity(intent);
    }

    @Override
    public void onCancelSearch() {
        mSearchView.hide();
    }

    @Override
    public void onScroll() {

    }


    @Override
    public void error(String localizedMessage) {

    }

    @Override
    public void onSearch(String query) {

    }

    /**
     * Posts category_id and offset to the URL given to execute and returns the response body. type
     * selects how onPostExecute parses it: "banner" fills three lists and chains a "product"
     * request, and "product" fills list_products and builds the view.
     */
    private class PostClass extends AsyncTask<String, Void,String> {
        private final String TAG = PostClass.class.getSimpleName();
        /**
         * Starts empty. After a non-200 status or an exception the task therefore returns "", and
         * new JSONObject("") then throws in onPostExecute, whose catch hides the progress and
         * shows a second toast.
         */
        private String result = "";
        Context context;
        String type="";
        public PostClass(Context context,String type) {
            this.context=context;
            this.type=type;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so runOnUiThread runs showprogress at
            // once.
            SubCategory.this.runOnUiThread(showprogress);
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                Log.d(TAG, "doInBackground: url "+params[0]);
                Log.d(TAG, "doInBackground: url "+params[0]);
                // The parameters are collected in a JSONObject and turned into the form-encoded
                // body by Utility.getPostDataString, matching the Content-Type set below.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("category_id",selected_category_id);
                postDataParams.put("offset",line_no);
                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Each limit is 8 s. A timeout throws and lands in the catch block, which shows
                // the server-not-responding toast.
                conn.setReadTimeout(8000 /* milliseconds */);
                conn.setConnectTimeout(8000 /* milliseconds */);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body must be fully written and closed before getResponseCode, which
                // completes the request and reads the status.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                String line;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Lines are joined with no separators, which leaves a JSON body intact.
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    conn.disconnect();
                }
                else {
                    // This runs on the worker thread, so each UI change is posted with
                    // runOnUiThread. message_to_show is set before maketoast is posted.
                    if(updatedata) {
                        SubCategory.this.runOnUiThread(hideprogress);
                        message_to_show="Sorry!! connection problem..";
                        SubCategory.this.runOnUiThread(maketoast);
                    }
                }
            } catch (Exception e) {
                if(updatedata) {
                    SubCategory.this.runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! sever not responding..";
                    SubCategory.this.runOnUiThread(maketoast);
                }
            }
            return String.valueOf(result);
        }
        @Override
        protected void onPostExecute(String result) {
            JSONObject jsonObject= null;
            // Surrounding whitespace is trimmed before parsing, so a body padded with blank lines
            // still parses.
            result=result.trim();
            Log.d(TAG, "onPostExecute: "+result);
            JSONArray jsonArray;
            try {
                jsonObject = new JSONObject(result);
               // optString gives "" for a missing status, so a missing status takes the else
               // branch, like any value other than "1".
               if(jsonObject.optString("status").equalsIgnoreCase("1")){
                    if(type.equalsIgnoreCase("banner")){
                        // optJSONArray returns null for a missing key, and length() then throws. A
                        // response lacking any of the three arrays jumps to the catch block, and
                        // the remaining lists are not filled.
                        jsonArray=jsonObject.optJSONArray("category_list");
                        String id="";
                        String title="";
                        String img="";
                        String img_path="";
                        if(jsonArray.length()>0){
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jo=jsonArray.optJSONObject(i);
                                id=jo.optString("category_id");
                                title=jo.optString("category_name");
                                img=jo.optString("category_img");
                                img_path=jo.optString("category_img_path");
                                // Only the id, name, image and image path come from the response.
                                // Every other constructor argument is an empty string.
                                Category category=new Category("",id,title,"",img,img_path,"","","","","","","","","");
                                list_category.add(category);
                            }
                        }
                        jsonArray=jsonObject.optJSONArray("papular_products");
                        String product_id="";
                        String product_title="";
                        String product_thumb_img="";
                        String discount_type="";
                        String product_sale_price="";
                        String discount_value="";
                        String product_discounted_price="";
                        String brand_name="";
                        if(jsonArray.length()>0){
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jo=jsonArray.optJSONObject(i);
                                product_id=jo.optString("product_id");
                                product_title=jo.optString("product_title");
                                product_thumb_img=jo.optString("product_thumb_img");
                                discount_type=jo.optString("discount_type");
                                product_sale_price=jo.optString("product_sale_price");
                                discount_value=jo.optString("discount_value");
                                product_discounted_price=jo.optString("product_discounted_price");
                                brand_name=jo.optString("brand_name");
                                // Each product keeps eight string fields, read with optString, so
                                // a missing field becomes "".
                                PopularProduct popularProduct=new PopularProduct(product_id,product_title,product_thumb_img,discount_type,product_sale_price,discount_value,product_discounted_price,brand_name);
                                list_papular_products.add(popularProduct);
                            }
                        }
                        jsonArray=jsonObject.optJSONArray("newest_products");
                        if(jsonArray.length()>0){
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jo=jsonArray.optJSONObject(i);
                                product_id=jo.optString("product_id");
                                product_title=jo.optString("product_title");
                                product_thumb_img=jo.optString("product_thumb_img");
                                discount_type=jo.optString("discount_type");
                                product_sale_price=jo.optString("product_sale_price");
                                discount_value=jo.optString("discount_value");
                                product_discounted_price=jo.optString("product_discounted_price");
                                brand_name=jo.optString("brand_name");
                                PopularProduct popularProduct=new PopularProduct(product_id,product_title,product_thumb_img,discount_type,product_sale_price,discount_value,product_discounted_price,brand_name);
                                list_newest_products.add(popularProduct);
                            }
                        }
                        // After the banner data, the products of the category are requested
                        if(updatedata){
                            // The product request starts only from here or from the failure
                            // branch. Both lists are therefore set before makeView runs.
                            postClass=new PostClass(SubCategory.this, "product");
                            postClass.execute("https://shop.example/webservice/category/productByParentCategoryId");
                        }
                    }
                    else if(type.equalsIgnoreCase("product")){
                        jsonArray=jsonObject.optJSONArray("product_by_category");
                        String product_id="";
                        String product_title="";
                        String product_thumb_img="";
                        String discount_type="";
                        String product_sale_price="";
                        String discount_value="";
                        String product_discounted_price="";
                        String brand_name="";
                        if(jsonArray.length()>0){
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jo=jsonArray.optJSONObject(i);
                                product_id=jo.optString("product_id");
                                product_title=jo.optString("product_title");
                                product_thumb_img=jo.optString("product_thumb_img");
                                discount_type=jo.optString("discount_type");
                                // discount_value is read before the sale price here, but the
                                // constructor gets them in the same order as in the banner branch.
                                discount_value=jo.optString("discount_value");
                                product_sale_price=jo.optString("product_sale_price");
                                product_discounted_price=jo.optString("product_discounted_price");
                                brand_name=jo.optString("brand_name");
                                PopularProduct product=new PopularProduct(product_id,product_title,product_thumb_img,discount_type,product_sale_price,discount_value,product_discounted_price,brand_name);
                                list_products.add(product);
                            }
                        }
                        // makeView reads all the lists, so it runs only after the product list is
                        // filled and only while the screen is live.
                        if(updatedata){
                            SubCategory.this.runOnUiThread(hideprogress);
                            makeView();
                        }
                    }
                }
                else {
                    // A status other than "1" still moves on. A failed banner request still
                    // fetches products, and a failed product request still builds the view from
                    // whatever the lists hold.
                    if(type.equalsIgnoreCase("banner")){
                        if(updatedata) {
                            postClass=new PostClass(SubCategory.this, "product");
                            postClass.execute("https://shop.example/webservice/category/productByParentCategoryId");
                        }
                     }
                    else {
                         if(updatedata) {
                             SubCategory.this.runOnUiThread(hideprogress);
                             makeView();
                         }
                    }
                }
                // Runs after either type whatever the status, hiding the progress bar once more
                // through both runnables.
                if(updatedata){
                    SubCategory.this.runOnUiThread(hideprogress);
                    SubCategory.this.runOnUiThread(removefooter);
                }
            } catch (Exception e) {
                // Any parse or null failure hides the progress and shows one generic toast, unless
                // the screen has been left.
                if(updatedata) {
                    SubCategory.this.runOnUiThread(hideprogress);
                    SubCategory.this.runOnUiThread(removefooter);
                    Utility.maketoast(SubCategory.this, "Oops! something went wrong");
                }
                e.printStackTrace();
            }
        }
    }
    /**
     * Unlike hideprogress, this does not check updatedata, so each caller checks it first.
     */
    private Runnable removefooter=new Runnable() {
        @Override
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };
    /**
     * Builds six sections in a fixed order: Banner, Category, Products, Latest Products, Popular
     * Products and Discounted Products. Each SectionDataModel gets its title and one list, with
     * null for the other list slots. Each call creates a new adapter and sets it on the list.
     */
    public void makeView(){
        Log.d(TAG, "makeView: "+list_products.size());
        allSampleData = new ArrayList<SectionDataModel>();
        SectionDataModel dm=new SectionDataModel("Banner",list_banner,null,null);
        allSampleData.add(dm);
        dm=new SectionDataModel("Category",null,list_category,null);
        allSampleData.add(dm);
        dm=new SectionDataModel("Products",null,null,list_products);
        allSampleData.add(dm);
        dm=new SectionDataModel("Latest Products",null,null,list_newest_products);
        allSampleData.add(dm);
        dm=new SectionDataModel("Popular Products",null,null,list_papular_products);
        allSampleData.add(dm);
        dm=new SectionDataModel("Discounted Products",null,null,list_discount_products);
        allSampleData.add(dm);
        // The view is looked up again here, so makeView works from the current layout.
        my_recycler_view = (RecyclerView)findViewById(R.id.my_recycler_view);
        my_recycler_view.setHasFixedSize(true);
        // The adapter also receives the category id, alongside the section list.
        adapter = new RecyclerViewDataAdapter(SubCategory.this, allSampleData,selected_category_id);
        my_recycler_view.setLayoutManager(new LinearLayoutManager(SubCategory.this, LinearLayoutManager.VERTICAL, false));
        my_recycler_view.setAdapter(adapter);
    }
    /**
     * Reads message_to_show when it runs, not when it is posted, so it shows the text most
     * recently written.
     */
    private Runnable maketoast=new Runnable() {
        @Override
        public void run() {
            Toast.makeText(SubCategory.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        // Cleared once the screen is destroyed: results that arrive while it is only paused still
        // show. The search view added to the window goes with it.
        updatedata=false;
        // WindowManager throws when asked to remove a view it never added, hence the check on the
        // flag.
        if (mSearchViewAdded) mWindowManager.removeView(mSearchView);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Cleared before finish, so a request still in flight neither touches the views
                // nor starts the next request.
                updatedata=false;
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The flag is cleared and the activity simply finishes,
        // just as the home button does.
        updatedata=false;
        finish();
    }
}
