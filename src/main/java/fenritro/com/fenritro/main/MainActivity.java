/*
 * Runs the shop's home screen. onCreate fills the navigation drawer header from stored user
 * details and attaches a MaterialSearchView overlay through the WindowManager. If the device is
 * online, it then starts PostClass to POST to the home page endpoint. PostClass.onPostExecute
 * parses banners, categories and three product lists into the list fields, and makeView wraps them
 * in six SectionDataModel rows for a vertical RecyclerView. The updatedata flag is shared by the
 * progress runnables and the task callbacks, and it is cleared on destroy so late callbacks stop
 * touching the UI. Drawer items send users with no stored id to LoginActivity and send everyone
 * else to the chosen screen when a connection is available.
 */
package fenritro.com.fenritro.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import fenritro.com.fenritro.changepassword.ConfirmMobileNo;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.Category;
import fenritro.com.fenritro.model.PopularProduct;
import fenritro.com.fenritro.model.SectionDataModel;
import fenritro.com.fenritro.notification.ActivityNotification;
import fenritro.com.fenritro.offer_wallet.ActivityOfferScheme;
import fenritro.com.fenritro.offer_wallet.ActivityWallet;
import fenritro.com.fenritro.oldorder.OrderHistoryList;
import fenritro.com.fenritro.oldorder.TrackOrderList;
import fenritro.com.fenritro.profile.LoginActivity;
import fenritro.com.fenritro.profile.MyProfile;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSearchListener;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSimpleSearchActionsListener;
import fenritro.com.fenritro.searchbarsupport.widgets.MaterialSearchView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the drawer's item listener, as the receiver for both MaterialSearchView callback
 * interfaces, and as the single click handler for the four toolbar views.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,onSimpleSearchActionsListener,
        onSearchListener, View.OnClickListener {

    private String TAG = MainActivity.class.getSimpleName();
    /**
     * The toolbar search row. It is hidden in searchViewOpened while the overlay is showing and
     * shown again in searchViewClosed.
     */
    RelativeLayout searchbar;
    RecyclerView my_recycler_view;
    /**
     * Holds the window the search overlay is added to. mSearchViewAdded makes sure addView runs
     * only once and that removeView in onDestroy runs only after a successful add.
     */
    private WindowManager mWindowManager;
    private boolean mSearchViewAdded = false;
    /**
     * Starts false and is set false again in onItemClicked. Each place that opens the search reads
     * it to decide whether to call display() a second time.
     */
    private boolean searchActive = false;
    private MaterialSearchView mSearchView;
    /**
     * Gates every progress and toast update driven by PostClass. It stays true until onDestroy
     * runs, or until onBackPressed finds the activity already finishing.
     */
    boolean updatedata=true;
    ProgressBar progress;
    ArrayList<SectionDataModel> allSampleData;
    /**
     * Sent as the "offset" request parameter. Nothing in this class assigns it, so the request
     * carries the int default of 0.
     */
    int line_no;
    /**
     * Written before maketoast is posted. The runnable reads the field when it runs, not when it
     * is posted.
     */
    String message_to_show="";
    /**
     * Sent as "category_id". It stays empty in this class.
     */
    String selected_category_id="";
    /**
     * onPostExecute appends to these lists without clearing them. makeView passes the same list
     * objects to the adapter.
     */
    List<String>list_banner=new ArrayList<>();
    List<Category>list_category=new ArrayList<>();
    List<PopularProduct>list_papular_products = new ArrayList<>();
    List<PopularProduct>list_newest_products = new ArrayList<>();
    List<PopularProduct>list_discount_products = new ArrayList<>();
    List<PopularProduct>list_products = new ArrayList<>();
    public static boolean fromdetailfull=true;
    /**
     * Request code for receiving speech input
     * */
    private final int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * Holds the home page request started in onCreate.
     */
    PostClass postClass;


    /**
     * Builds the screen in a fixed order: views and click listeners, then the drawer header, the
     * drawer toggle and menu visibility, then the search overlay, and finally the network load.
     * The outer try logs any failure, so setup stops at that step and the activity stays open with
     * whatever was already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            TextView tvsearch = (TextView) findViewById(R.id.toolsearch);
            ImageView ivcart = (ImageView) findViewById(R.id.iv_cart);
            ImageView ivnotification = (ImageView) findViewById(R.id.ivnotification);
            ImageView ivmagnifier = (ImageView) findViewById(R.id.ivmagnifier);
            searchbar = (RelativeLayout) findViewById(R.id.searchbar);
            my_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);
            progress = (ProgressBar) findViewById(R.id.progress);
            // All four views share onClick, which switches on the view id.
            tvsearch.setOnClickListener(this);
            ivcart.setOnClickListener(this);
            ivnotification.setOnClickListener(this);
            ivmagnifier.setOnClickListener(this);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The header is set up in its own try, so a failure there does not skip the drawer
            // toggle, the search overlay or the data load below.
            try {
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                View header = navigationView.getHeaderView(0);

                TextView tvusername = (TextView) header.findViewById(R.id.tvusername);
                TextView tvusermailid = (TextView) header.findViewById(R.id.tvusermailid);
                TextView tvuserphone = (TextView) header.findViewById(R.id.tvuserphone);
                // Each field uses its stored value when checknull gives back something other than
                // "". Otherwise the name shows "Guest", the phone shows "ShopApp" and the mail
                // stays blank.
                tvusername.setText(!Utility.checknull(Utility.getusername(this)).equalsIgnoreCase("") ?
                        Utility.getusername(this) : "Guest");
                tvuserphone.setText(!Utility.checknull(Utility.getuserphone(this)).equalsIgnoreCase("") ?
                        Utility.getuserphone(this) : "ShopApp");
                tvusermailid.setText(!Utility.checknull(Utility.getusermail(this)).equalsIgnoreCase("") ?
                        Utility.getusermail(this) : "");
                // With no stored user id, tapping the header calls setonsuccess with
                // "MainActivity" and then opens login. Otherwise it opens the profile. In both
                // cases this activity finishes.
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Utility.checknull(Utility.getuserid(MainActivity.this)).equalsIgnoreCase("")){
                            Utility.setonsuccess(MainActivity.this,"MainActivity");
                            startActivity(new Intent(MainActivity.this,LoginActivity.class));
                        }
                        else {
                            startActivity(new Intent(MainActivity.this, MyProfile.class));
                        }
                        finish();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            // The toggle ties the toolbar's navigation icon to the drawer. syncState sets the icon
            // to match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            Menu menu = navigationView.getMenu();

            // Shows exactly one of the two items: logout is hidden when the stored id is empty,
            // and login is hidden otherwise.
            if(Utility.getuserid(this).equalsIgnoreCase("")){
                menu.findItem(R.id.nav_logout).setVisible(false);
            }else{
                menu.findItem(R.id.nav_login).setVisible(false);
            }

            try {
                mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                // The search view is created in code rather than in the layout, and it is attached
                // as its own window instead of inside the activity's view tree.
                mSearchView = new MaterialSearchView(MainActivity.this);
                mSearchView.setOnSearchListener(this);
                mSearchView.setSearchResultsListener(this);
                mSearchView.setHintText("Search");

                if (toolbar != null) {
                    // The add is posted to the toolbar's queue, so it runs on the UI thread after
                    // the current setup pass. The flag check keeps a second run from adding the
                    // same view twice.
                    toolbar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mSearchViewAdded && mWindowManager != null) {
                                mWindowManager.addView(mSearchView,
                                        MaterialSearchView.getSearchViewLayoutParams(MainActivity.this));
                                mSearchViewAdded = true;
                            }
                        }
                    });
                }
            }catch (Exception e){e.printStackTrace();}
            // When offline, no request is made. The progress bar never shows and the list stays
            // empty.
            if (new ConnectionStatus(MainActivity.this).isconnected()) {
                // The type "banner" selects the only parse branch in onPostExecute.
                postClass = new PostClass(MainActivity.this, "banner");
                postClass.execute("https://shop.example/webservice/category/homePageDetails");
            }
            Utility.setmycartbadge(this, this);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Only logs. The task keeps running and updatedata stays true while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    /**
     * The search field and the magnifier do the same thing: open the overlay, then fake a tap to
     * raise the keyboard. The cart opens only when connected and finishes this activity.
     * Notifications open without finishing, so Back returns here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolsearch:
                mSearchView.display();
                openKeyboard();
                if (searchActive) {
                    mSearchView.display();
                }
                break;
            case R.id.iv_cart:
                if (new ConnectionStatus(MainActivity.this).isconnected()) {
                    startActivity(new Intent(MainActivity.this,MyCart.class));
                    finish();
                }
                break;
            case R.id.ivnotification:
                startActivity(new Intent(MainActivity.this, ActivityNotification.class));
                break;
            case R.id.ivmagnifier:
                mSearchView.display();
                openKeyboard();
                if (searchActive) {
                    mSearchView.display();
                }
                break;
        }
    }

    /**
     * These runnables are handed to runOnUiThread from both threads. showprogress and hideprogress
     * check updatedata when they run, but removefooter hides the bar unconditionally.
     */
    private final Runnable showprogress=new Runnable() {
        @Override
        public void run() {
            if(updatedata)
            progress.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hideprogress=new Runnable() {
        @Override
        public void run() {
            if(updatedata) {
                progress.setVisibility(View.GONE);
            }
        }
    };
    private final Runnable removefooter=new Runnable() {
        @Override
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };

    /**
     * Shows whatever message_to_show holds when it runs, as a long toast.
     */
    private final Runnable maketoast=new Runnable() {
        @Override
        public void run() {
            Toast.makeText(MainActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Posts offset and category_id to the given URL on a worker thread and returns the response
     * body, or "" on failure. On the UI thread it parses the JSON into the list fields and calls
     * makeView.
     */
    private class PostClass extends AsyncTask<String, Void, String> {
        private final String TAG = PostClass.class.getSimpleName();
        Context context;
        String type;

        /**
         * Starts as "" and stays "" after a non-200 reply or an exception. In that case
         * onPostExecute hands "" to JSONObject, which throws, so the catch there shows a second,
         * generic toast after the one from doInBackground.
         */
        private String result = "";

        public PostClass(Context context, String type) {
            this.context = context;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so runOnUiThread runs showprogress at
            // once.
            runOnUiThread(showprogress);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                /*
                 * Forming the java.net.URL object
                 */
                URL url = new URL(params[0]);
                Log.d(TAG, "doInBackground: url " + url);

                // The two fields are read on the worker thread. Utility.getPostDataString turns
                // them into the body, and the Content-Type header below declares that body as
                // form-urlencoded.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("offset", line_no);
                postDataParams.put("category_id", selected_category_id);
                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both limits are 8 seconds. A timeout throws into the catch below and produces
                // the "sever not responding" toast.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                // The writer and stream are closed before getResponseCode, so the whole body has
                // been sent when the status is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                // Only a 200 reply is read. Lines are joined without line breaks, which keeps JSON
                // text valid because JSON does not depend on them.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {sb.append(line);}
                    result = sb.toString();
                    in.close();
                    conn.disconnect();
                } else {
                    // The message is assigned between the two posts. maketoast therefore sees this
                    // text, as long as nothing else writes the field before it runs.
                    if(updatedata) {
                        runOnUiThread(hideprogress);
                        message_to_show = "Sorry!! connection problem..";
                        runOnUiThread(maketoast);
                    }
                }
            }
            catch(Exception e){
                if(updatedata) {
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! sever not responding..";
                    runOnUiThread(maketoast);
                }
            }
            // result is never null, so String.valueOf returns the same text.
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with doInBackground's return value. trim keeps leading or
            // trailing whitespace away from the JSON parse.
            result = result.trim();
            Log.d(TAG, "onPostExecute: " + result);
            try {
                JSONObject jObject = new JSONObject(result);
                String response_status = jObject.optString("status");
                // Status is compared as text, so either a "1" string or the number 1 passes. Any
                // other status skips parsing but still reaches the progress cleanup below.
                if (response_status.equalsIgnoreCase("1")) {
                    if (type.equalsIgnoreCase("banner")) {
                        // optJSONArray returns null when the key is missing or is not an array.
                        // The length() call then throws into the catch, which shows "Oops!
                        // something went wrong". Each entry is turned into its string form and
                        // added as a banner path.
                        JSONArray jArrayBanner = jObject.optJSONArray("banners");
                        if(jArrayBanner.length()>0){
                            for(int i=0;i<jArrayBanner.length();i++){
                                String path= String.valueOf(jArrayBanner.get(i));
                                list_banner.add(path);
                                Log.d(TAG, "onPostExecute: path"+path);
                            }
                        }
                        JSONArray jArrayCategory=jObject.optJSONArray("category_list");
                        if(jArrayCategory.length()>0){
                            for(int i=0;i<jArrayCategory.length();i++){
                                // Only id, name, image and image path are filled in. Every other
                                // Category constructor argument gets "".
                                JSONObject jObject2=jArrayCategory.optJSONObject(i);
                                String category_id=jObject2.optString("category_id");
                                String category_name=jObject2.optString("category_name");
                                String category_img=jObject2.optString("category_img");
                                String category_img_path=jObject2.optString("category_img_path");
                                Category category=new Category("",category_id,category_name,"",category_img
                                        ,category_img_path,"","","","","",
                                        "","","","");
                                list_category.add(category);
                            }
                        }

                        // The three product blocks differ only in the response key and the target
                        // list. "papular_products" has to match the server's key exactly as
                        // written.
                        JSONArray jArrayPopularProduct=jObject.optJSONArray("papular_products");
                        if(jArrayPopularProduct.length()>0){
                            for(int i=0;i<jArrayPopularProduct.length();i++){
                                JSONObject jObject2=jArrayPopularProduct.optJSONObject(i);
                                String product_id=jObject2.optString("product_id");
                                String product_title=jObject2.optString("product_title");
                                String product_thumb_img=jObject2.optString("product_thumb_img");
                                String discount_type=jObject2.optString("discount_type");
                                String product_sale_price=jObject2.optString("product_sale_price");
                                String discount_value=jObject2.optString("discount_value");
                                String product_discounted_price=jObject2.optString("product_discounted_price");
                                String brand_name=jObject2.optString("brand_name");
                                // Fields missing from an entry become "" through optString, so the
                                // product is still added.
                                PopularProduct popularProduct=new PopularProduct(product_id,product_title,
                                        product_thumb_img,discount_type,
                                        product_sale_price,discount_value,
                                        product_discounted_price,brand_name);
                                list_papular_products.add(popularProduct);
                            }
                        }

                        JSONArray jArrayNewestProduct=jObject.optJSONArray("newest_products");
                        if(jArrayNewestProduct.length()>0){
                            for(int i=0;i<jArrayNewestProduct.length();i++){
                                JSONObject jObject2=jArrayNewestProduct.optJSONObject(i);
                                String product_id=jObject2.optString("product_id");
                                String product_title=jObject2.optString("product_title");
                                String product_thumb_img=jObject2.optString("product_thumb_img");
                                String discount_type=jObject2.optString("discount_type");
                                String product_sale_price=jObject2.optString("product_sale_price");
                                String discount_value=jObject2.optString("discount_value");
                                String product_discounted_price=jObject2.optString("product_discounted_price");
                                String brand_name=jObject2.optString("brand_name");
                                PopularProduct popularProduct=new PopularProduct(product_id,product_title,
                                        product_thumb_img,discount_type,
                                        product_sale_price,discount_value,
                                        product_discounted_price,brand_name);
                                list_newest_products.add(popularProduct);
                            }
                        }

                        JSONArray jArrayDiscountProduct=jObject.optJSONArray("discount_products");
                        if(jArrayDiscountProduct.length()>0){
                            for(int i=0;i<jArrayDiscountProduct.length();i++){
                                JSONObject jObject2=jArrayDiscountProduct.optJSONObject(i);
                                String product_id=jObject2.optString("product_id");
                                String product_title=jObject2.optString("product_title");
                                String product_thumb_img=jObject2.optString("product_thumb_img");
                                String discount_type=jObject2.optString("discount_type");
                                String product_sale_price=jObject2.optString("product_sale_price");
                                String discount_value=jObject2.optString("discount_value");
                                String product_discounted_price=jObject2.optString("product_discounted_price");
                                String brand_name=jObject2.optString("brand_name");
                                PopularProduct popularProduct=new PopularProduct(product_id,product_title,
                                        product_thumb_img,discount_type,
                                        product_sale_price,discount_value,
                                        product_discounted_price,brand_name);
                                list_discount_products.add(popularProduct);
                            }
                        }

                        // Builds the RecyclerView only after a successful "banner" parse. Progress
                        // is hidden first so it is not left over the new list.
                        if (updatedata) {
                            runOnUiThread(hideprogress);
                                makeView();
                        }
                    }
                }
                // Runs for every parsed reply, including status other than "1". Hiding progress a
                // second time after the branch above has no further effect.
                if(updatedata) {
                    runOnUiThread(hideprogress);
                    runOnUiThread(removefooter);
                }
            }catch (Exception e){
                // Also catches failures thrown from makeView. The progress is hidden before the
                // toast.
                if(updatedata) {
                    runOnUiThread(hideprogress);
                    runOnUiThread(removefooter);
                    Utility.maketoast(MainActivity.this, "Oops! something went wrong");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Showing speech input dialog
     * */
    private void promptSpeechInput() {
        // Asks for free-form speech in the device's default locale, with the given prompt text.
        // The reply arrives in onActivityResult under REQ_CODE_SPEECH_INPUT.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"Search class of drug");
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    "speech_not_supported",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * For a successful speech reply, opens the overlay and raises the keyboard the same way
     * onClick does. It then puts the first recognised phrase into the search field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    mSearchView.display();
                    openKeyboard();
                    if (searchActive) {
                        mSearchView.display();
                    }
                    mSearchView.setSearchQuery(result.get(0));
                }
                break;
            }
        }
    }

    /**
     * Back first closes an open drawer. With nothing on the fragment back stack, it asks for
     * confirmation. "Yes" launches the home screen instead of finishing, so this activity keeps
     * running in the background and updatedata stays true.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure you want to exit?").setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_HOME);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                        )
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                getFragmentManager().popBackStack();
            }
        }
        // Clears updatedata only if the activity is already finishing at this point. The dialog
        // path above does not finish it.
        if (isFinishing()) updatedata=false;
    }

    /**
     * Closes the drawer before acting. Every account item except logout needs a stored user id:
     * without one, the item calls setonsuccess and opens login. With one, it opens its screen only
     * when connected. Cart, orders, tracking and change password finish this activity, while
     * wallet and offers leave it in place so Back returns here. Returning true marks the item as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        int id = item.getItemId();
        if (id == R.id.nav_login) {
            Utility.setonsuccess(MainActivity.this,"MainActiity");
            startActivity(new Intent(MainActivity.this,LoginActivity.class));
            finish();
        }
        else if (id == R.id.nav_mycart) {
            if(Utility.checknull(Utility.getuserid(MainActivity.this)).equalsIgnoreCase("")){
                Utility.setonsuccess(MainActivity.this,"MainActivity");
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
            }
            else if (new ConnectionStatus(MainActivity.this).isconnected()) {
                startActivity(new Intent(MainActivity.this,MyCart.class));
                finish();
            }
        }
        else if (id == R.id.nav_myorder) {
            if(Utility.checknull(Utility.getuserid(MainActivity.this)).equalsIgnoreCase("")){
                Utility.setonsuccess(MainActivity.this,"MainActivity");
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
            }
            else if (new ConnectionStatus(MainActivity.this).isconnected()) {
                startActivity(new Intent(MainActivity.this,OrderHistoryList.class));
                finish();
            }
        }
        else if (id == R.id.nav_trackorder) {
            if(Utility.checknull(Utility.getuserid(MainActivity.this)).equalsIgnoreCase("")){
                Utility.setonsuccess(MainActivity.this,"MainActivity");
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
            }
            else if (new ConnectionStatus(MainActivity.this).isconnected()) {
                startActivity(new Intent(MainActivity.this,TrackOrderList.class));
                finish();
            }
        }
        else if (id == R.id.nav_changepassword) {
            // Unlike the other account items, change password also finishes this activity on the
            // login path. On the logged-in path it passes "main" under KEY_CALL_FROM.
            if(Utility.checknull(Utility.getuserid(MainActivity.this)).equalsIgnoreCase("")){
                Utility.setonsuccess(MainActivity.this,"MainActivity");
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
                finish();
            }
            else if (new ConnectionStatus(MainActivity.this).isconnected()) {
                Intent intent = new Intent(MainActivity.this, ConfirmMobileNo.class);
                intent.putExtra(Utility.KEY_CALL_FROM,"main");
                startActivity(intent);
                finish();
            }
        }
        else if (id == R.id.nav_my_wallet) {
            if (Utility.checknull(Utility.getuserid(MainActivity.this)).equalsIgnoreCase("")) {
                Utility.setonsuccess(MainActivity.this, "MainActivity");
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
            else if (new ConnectionStatus(MainActivity.this).isconnected()) {
                startActivity(new Intent(MainActivity.this, ActivityWallet.class));
            }
        }
        else if (id == R.id.nav_offer_scheme) {
            if(Utility.checknull(Utility.getuserid(MainActivity.this)).equalsIgnoreCase("")){
                Utility.setonsuccess(MainActivity.this,"MainActivity");
                startActivity(new Intent(MainActivity.this,LoginActivity.class));
            }
            else if (new ConnectionStatus(MainActivity.this).isconnected()) {
                startActivity(new Intent(MainActivity.this,ActivityOfferScheme.class));
            }
        }
        else if (id == R.id.nav_privacypolicy) {
            // These three items only show a short toast with their title.
            Toast.makeText(this, "Privacy policy", Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.nav_feedback) {
            Toast.makeText(this, "Feedback", Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.nav_contact_at_whatsapp) {
            Toast.makeText(this, "Contact", Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.nav_logout) {
            // Logout runs only when connected. Utility.UserLogoutTask is given this activity's
            // progress bar.
            if (new ConnectionStatus(MainActivity.this).isconnected()) {
                Utility.UserLogoutTask userLogoutTask = new Utility.UserLogoutTask(this,progress);
                userLogoutTask.execute("https://shop.example/webservice/category/logout");
            }
        }
        return true;
    }

    /**
     * After 200 ms, sends a touch-down and then a touch-up at (0, 0) to the search field. The
     * delay gives display() time to show the overlay before the fake tap arrives.
     */
    private void openKeyboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchView.getSearchView().dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                                0, 0, 0));
                mSearchView.getSearchView().dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                                0, 0, 0));
            }
        }, 200);
    }
    /**
     * Passes every options item to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Errors reported by the search view are ignored.
     */
    @Override
    public void error(String localizedMessage) {

    }

    /**
     * Submitting typed text does nothing here. A result is acted on only through onItemClicked.
     */
    @Override
    public void onSearch(String query) {
    }

    /**
     * Hides the toolbar search row while the overlay is open.
     */
    @Override
    public void searchViewOpened() {
        searchbar.setVisibility(View.GONE);
    }

    /**
     * Closes the overlay and opens the product screen with the clicked id as "product_id". This
     * activity stays open underneath.
     */
    @Override
    public void onItemClicked(String id) {
        searchActive = false;
        mSearchView.hide();
        Intent intent = new Intent(MainActivity.this, ProductDetailFull.class);
        intent.putExtra("product_id",id);
        startActivity(intent);
    }

    @Override
    public void onCancelSearch() {
        mSearchView.hide();
    }

    @Override
    public void searchViewClosed() {
        searchbar.setVisibility(View.VISIBLE);
    }

    /**
     * Always builds six sections in a fixed order: banners, categories, then four product rows.
     * Each SectionDataModel gets a title and exactly one non-null list, placed in the slot for its
     * kind. The "Products" row uses list_products, which this class never fills. The RecyclerView
     * is looked up again here instead of using the field.
     */
    public void makeView() {
        allSampleData =new ArrayList<>();

        allSampleData.add(new SectionDataModel("Banner", list_banner, null,null));
        allSampleData.add(new SectionDataModel("Categories", null, list_category,null));
        allSampleData.add(new SectionDataModel("Products", null, null,list_products));
        allSampleData.add(new SectionDataModel("Latest Products", null, null,list_newest_products));
        allSampleData.add(new SectionDataModel("Popular Products", null, null,list_papular_products));
        allSampleData.add(new SectionDataModel("Discounted Products", null, null,list_discount_products));

        RecyclerView my_recycler_view = (RecyclerView) findViewById(R.id.my_recycler_view);

        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        my_recycler_view.setHasFixedSize(true);

        RecyclerViewDataAdapter adapter = new RecyclerViewDataAdapter(this, allSampleData,"");

        my_recycler_view.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        my_recycler_view.setAdapter(adapter);
    }

    /**
     * Clearing updatedata stops late PostClass callbacks from changing progress or showing toasts.
     * The overlay is removed only if it was added, because WindowManager.removeView throws for a
     * view it does not hold.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        updatedata=false;
        if (mSearchViewAdded) mWindowManager.removeView(mSearchView);
    }

    @Override
    public void onScroll() {

    }
}
