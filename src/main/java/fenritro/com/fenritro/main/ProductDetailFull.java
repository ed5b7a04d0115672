/*
 * Shows one product's detail screen, loaded by id from a web service, and lets the user pick
 * attribute variants, set a quantity and add the item to a cart. onCreate binds the views and
 * starts GetProduct. Its onPostExecute fills the shared product fields, the six attribute slots,
 * and the FAQ, review and image lists, then renders them through updatedetail and direct view
 * updates. Each spinner choice stores an AttributeItem for its slot and reposts the comma-joined
 * value ids to UpdatedPrice, which overwrites the two price fields and renders again. The add
 * button validates the slots and posts the selections through AddToCart, which records the line
 * locally through DataHandlerCart and moves on to MyCart.
 */
package fenritro.com.fenritro.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.autosliding_pager.AutoScrollViewPager;
import fenritro.com.fenritro.autosliding_pager.CustomAdapterProduct;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.Attribute;
import fenritro.com.fenritro.model.AttributeItem;
import fenritro.com.fenritro.model.FAQ;
import fenritro.com.fenritro.model.ProductImages;
import fenritro.com.fenritro.model.Review;
import fenritro.com.fenritro.notification.ActivityNotification;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSearchListener;
import fenritro.com.fenritro.searchbarsupport.interfaces.onSimpleSearchActionsListener;
import fenritro.com.fenritro.searchbarsupport.widgets.MaterialSearchView;
import fenritro.com.fenritro.table.DataHandlerCart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, spinner-selection and search listener, so onClick and
 * onItemSelected dispatch on the id of the view that fired. Every network task shares the
 * showprogress, hideprogress and maketoast runnables declared near the end of the class, together
 * with the message_to_show field those runnables read.
 */
public class ProductDetailFull extends AppCompatActivity implements onSimpleSearchActionsListener, onSearchListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = ProductDetailFull.class.getSimpleName();
    CardView carddescription, cardvideo, cardfaq;
    /**
     * Request code compared in onActivityResult; a result carrying it only shows a short toast and
     * changes no state.
     */
    int FILTER_CALLBACK_CONSTANT = 420;
    /**
     * The six attribute slots map in a fixed order: 11, 12, 21, 22, 31 and 32 go to attribute1
     * through attribute6. Each slot has a row layout, a label and a spinner, and the row stays
     * hidden until GetProduct finds a header for that slot.
     */
    LinearLayout llslave11, llslave12, llslave21, llslave22, llslave31, llslave32;
    TextView tv11, tv12, tv21, tv22, tv31, tv32;
    Spinner sp11, sp12, sp21, sp22, sp31, sp32;
    TextView tvproductname, tvstockstatus, tvsaleprice, tvdiscoutprice, tvdiscountscheme, tvunitofmeasurement, tvbrandname,
            tvshipping, tvproductdescription, tvreviewheading, tvquantity, tvaddtocart, tvquestion1, tvans1,
            tvquestion2, tvans2, tvreadmore_question, tvreview, tvreviewname, tvreviewtime, tvreadmore_review, tvfirstonetoreview,
            tvvideoview;
    ImageButton ibminus, ibplus;
    AutoScrollViewPager viewpager;
    List<String> list_images = new ArrayList<>();
    TabLayout tab_layout;
    ImageView ivproductimg;
    WebView webview;
    RatingBar rbrating;
    CircleImageView ivreviewpic;
    Button bpostreview;
    /**
     * Quantity chosen on screen. The minus and plus handlers keep it between 0 and 100, and it is
     * reset to 1 on each product load and after a successful local cart write.
     */
    int qty = 1;
    /**
     * These raw strings are copied from the product_details JSON by GetProduct, and UpdatedPrice
     * later overwrites the sale and discounted prices. updatedetail reads all of them, passing
     * most through Utility.checknull before display.
     */
    String product_id, product_title,
            product_description, product_sale_price,
            product_discounted_price, product_thumb_img,
            product_status, discount_type,
            discount_value, brand_name, shipping_value,
            measurement_list, total_stock, reviews_count;
    /**
     * The video, FAQ, image and review lists are filled by GetProduct with add calls and are never
     * cleared in this class, so every parsed product entry appends to them.
     */
    List<String> list_video = new ArrayList<>();
    List<FAQ> list_faq = new ArrayList<>();
    List<ProductImages> list_product_images = new ArrayList<>();
    List<Review> list_product_review = new ArrayList<>();
    LinearLayout lldetail, llshipping, llreview, lldescription_heading, lldescription_about;
    ProgressBar progress;
    /**
     * The description and video toggle flags start closed. The click handlers set in updatedetail
     * flip them, then call updateviewdescription or updateviewvideo to apply the new state.
     */
    boolean description_open = false;
    TextView ivdescription_open;
    boolean video_open = false;
    /**
     * selected_product_id comes from the launching intent and is sent with every request. It is
     * also the prefix of the local cart key. The category id is sent as category_id in the cart
     * requests.
     */
    String selected_product_id = "", selected_product_category_id = "";
    /**
     * Each slot N has three parts. attributeN is the header parsed from attributes_list[N-1].
     * list_attributeN holds the items with a null placeholder at index 0. list_attribute_nameN
     * holds the spinner labels at matching indexes. For example, sizes S and M give [null, S, M]
     * and ["Select Size", "S", "M"].
     */
    Attribute attribute1 = null;
    List<AttributeItem> list_attribute1 = new ArrayList<>();
    List<String> list_attribute_name1 = new ArrayList<>();
    Attribute attribute2 = null;
    List<AttributeItem> list_attribute2 = new ArrayList<>();
    List<String> list_attribute_name2 = new ArrayList<>();
    Attribute attribute3 = null;
    List<AttributeItem> list_attribute3 = new ArrayList<>();
    List<String> list_attribute_name3 = new ArrayList<>();
    Attribute attribute4 = null;
    List<AttributeItem> list_attribute4 = new ArrayList<>();
    List<String> list_attribute_name4 = new ArrayList<>();
    Attribute attribute5 = null;
    List<AttributeItem> list_attribute5 = new ArrayList<>();
    List<String> list_attribute_name5 = new ArrayList<>();
    Attribute attribute6 = null;
    List<AttributeItem> list_attribute6 = new ArrayList<>();
    List<String> list_attribute_name6 = new ArrayList<>();
    /**
     * These hold the item the user picked in each slot. Picking the placeholder at spinner
     * position 0 stores null, and addUpdateCart treats null as no choice whenever that slot has a
     * header.
     */
    AttributeItem selected_attribute_item1 = null;
    AttributeItem selected_attribute_item2 = null;
    AttributeItem selected_attribute_item3 = null;
    AttributeItem selected_attribute_item4 = null;
    AttributeItem selected_attribute_item5 = null;
    AttributeItem selected_attribute_item6 = null;
    /**
     * Request code for speech recognition results; onActivityResult copies the first recognized
     * phrase into the search view.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private MaterialSearchView mSearchView;
    /**
     * Records whether the search view was actually added to the window, so onDestroy removes it
     * only after a successful add. searchActive is cleared when a search result is clicked.
     */
    private boolean mSearchViewAdded = false;
    private boolean searchActive = false;
    private WindowManager mWindowManager;

    /**
     * onCreate binds every view and sets up the toolbar with an up arrow. It creates the search
     * view, which is attached to the window later, and starts the product request when a
     * connection is available. It also wires the quantity and add-to-cart buttons and draws the
     * initial button state for qty 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_product_detail_full);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        lldescription_heading = (LinearLayout) findViewById(R.id.lldescription_heading);
        lldescription_about = (LinearLayout) findViewById(R.id.lldescription_about);
        ivdescription_open = (TextView) findViewById(R.id.ivdescription_open);


        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The product id is read from the "product_id" extra of the launching intent;
        // onItemClicked sets this same key when it opens another product.
        selected_product_id = getIntent() != null ? getIntent().getExtras().getString("product_id") : "";
        lldetail = (LinearLayout) findViewById(R.id.lldetail);
        progress = (ProgressBar) findViewById(R.id.progress);

        ivproductimg = (ImageView) findViewById(R.id.ivproductimg);
        tvstockstatus = (TextView) findViewById(R.id.tvstockstatus);
        tvproductname = (TextView) findViewById(R.id.tvproductname);
        tvsaleprice = (TextView) findViewById(R.id.tvsaleprice);
        tvdiscoutprice = (TextView) findViewById(R.id.tvdiscoutprice);
        tvdiscountscheme = (TextView) findViewById(R.id.tvdiscountscheme);
        tvunitofmeasurement = (TextView) findViewById(R.id.tvunitofmeasurement);
        tvbrandname = (TextView) findViewById(R.id.tvbrandname);
        llshipping = (LinearLayout) findViewById(R.id.llshipping);
        tvshipping = (TextView) findViewById(R.id.tvshipping);
        tvproductdescription = (TextView) findViewById(R.id.tvproductdescription);
        carddescription = (CardView) findViewById(R.id.carddescription);
        cardvideo = (CardView) findViewById(R.id.cardvideo);
        cardfaq = (CardView) findViewById(R.id.cardfaq);
        webview = (WebView) findViewById(R.id.webview);
        tvreviewheading = (TextView) findViewById(R.id.tvreviewheading);

        ibminus = (ImageButton) findViewById(R.id.ibminus);
        tvquantity = (TextView) findViewById(R.id.tvquantity);
        ibplus = (ImageButton) findViewById(R.id.ibplus);
        tvaddtocart = (TextView) findViewById(R.id.tvaddtocart);

        viewpager = (AutoScrollViewPager) findViewById(R.id.viewpager);
        tab_layout = (TabLayout) findViewById(R.id.tab_layout);

        tvquestion1 = (TextView) findViewById(R.id.tvquestion1);
        tvans1 = (TextView) findViewById(R.id.tvans1);
        tvquestion2 = (TextView) findViewById(R.id.tvquestion2);
        tvans2 = (TextView) findViewById(R.id.tvans2);
        tvreadmore_question = (TextView) findViewById(R.id.tvreadmore_question);


        tvreview = (TextView) findViewById(R.id.tvreview);
        rbrating = (RatingBar) findViewById(R.id.rbrating);
        tvreviewname = (TextView) findViewById(R.id.tvreviewname);
        tvreviewtime = (TextView) findViewById(R.id.tvreviewtime);
        ivreviewpic = (CircleImageView) findViewById(R.id.ivreviewpic);
        bpostreview = (Button) findViewById(R.id.bpostreview);
        tvreadmore_review = (TextView) findViewById(R.id.tvreadmore_review);
        llreview = (LinearLayout) findViewById(R.id.llreview);
        tvfirstonetoreview = (TextView) findViewById(R.id.tvfirstonetoreview);
        tvvideoview = (TextView) findViewById(R.id.tvvideoview);

        llslave11 = (LinearLayout) findViewById(R.id.llslave11);
        tv11 = (TextView) findViewById(R.id.tv11);
        sp11 = (Spinner) findViewById(R.id.sp11);

        llslave12 = (LinearLayout) findViewById(R.id.llslave12);
        tv12 = (TextView) findViewById(R.id.tv12);
        sp12 = (Spinner) findViewById(R.id.sp12);

        llslave21 = (LinearLayout) findViewById(R.id.llslave21);
        tv21 = (TextView) findViewById(R.id.tv21);
        sp21 = (Spinner) findViewById(R.id.sp21);

        llslave22 = (LinearLayout) findViewById(R.id.llslave22);
        tv22 = (TextView) findViewById(R.id.tv22);
        sp22 = (Spinner) findViewById(R.id.sp22);

        llslave31 = (LinearLayout) findViewById(R.id.llslave31);
        tv31 = (TextView) findViewById(R.id.tv31);
        sp31 = (Spinner) findViewById(R.id.sp31);

        llslave32 = (LinearLayout) findViewById(R.id.llslave32);
        tv32 = (TextView) findViewById(R.id.tv32);
        sp32 = (Spinner) findViewById(R.id.sp32);


        ImageView ivmagnifier = (ImageView) findViewById(R.id.ivmagnifier);
        ImageView iv_cart = (ImageView) findViewById(R.id.iv_cart);
        ImageView ivnotification = (ImageView) findViewById(R.id.ivnotification);
        ivmagnifier.setOnClickListener(this);
        iv_cart.setOnClickListener(this);
        ivnotification.setOnClickListener(this);

        // Creating and attaching the search view is wrapped so that any exception here is only
        // logged, and the rest of onCreate still runs.
        try {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            mSearchView = new MaterialSearchView(this);

            mSearchView.setOnSearchListener(this);
            mSearchView.setSearchResultsListener(this);
            mSearchView.setHintText("Search");

            if (toolbar != null) {
                // the search view is attached to the window once the toolbar is laid out
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag guard means the posted runnable adds the view to the window at
                        // most once, even if it were run again.
                        if (!mSearchViewAdded && mWindowManager != null) {
                            // The search view goes straight into the window manager rather than
                            // into this activity's layout, so it floats above the screen and must
                            // be removed by hand in onDestroy.
                            mWindowManager.addView(mSearchView, MaterialSearchView.getSearchViewLayoutParams(ProductDetailFull.this));
                            mSearchViewAdded = true;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The product is requested only when a connection is reported. Otherwise no task runs, and
        // the detail views keep their layout defaults with no message shown.
        if (new ConnectionStatus(ProductDetailFull.this).isconnected()) {
            new GetProduct().execute("https://shop.example/webservice/category/getProductDetails");
        }

        ibminus.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {

                // Minus stops at 0. For example, pressing it at qty 1 gives 0, and a second press
                // keeps 0. At 0 the add button turns to the back color and its click does nothing.
                if (qty > 0) {
                    qty--;
                }
                setbuttonview(tvaddtocart, tvquantity, qty);
            }
        });
        ibplus.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // Plus stops at 100. Pressing it at 99 gives 100, and a further press leaves qty
                // at 100.
                if (qty < 100) {
                    qty++;
                }
                setbuttonview(tvaddtocart, tvquantity, qty);
            }
        });
        tvaddtocart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A zero quantity is ignored here, so no validation toast and no request happen
                // until the user raises qty above 0.
                if (qty > 0) {
                    addUpdateCart(qty);
                }
            }
        });

        // The cart badge is refreshed first; then the quantity text and button color are drawn for
        // the starting qty of 1.
        Utility.setmycartbadge(ProductDetailFull.this, ProductDetailFull.this);
        setbuttonview(tvaddtocart, tvquantity, qty);
    }

    /**
     * Shows or hides the description body according to description_open. When the body is open the
     * toggle label is blank, and when it is closed the label reads "Read More >". If the
     * description text is empty after trimming, the toggle label is hidden instead of relabelled.
     */
    private void updateviewdescription() {
        lldescription_about.setVisibility(description_open ? View.VISIBLE : View.GONE);
        lldescription_about.setVisibility(description_open ? View.VISIBLE : View.GONE);
        lldescription_about.setFocusable(true);

        if (tvproductdescription.getText().toString().trim().length() > 0) {
            ivdescription_open.setText(description_open ? "" : "Read More >");
        } else {
            ivdescription_open.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the video WebView only while video_open is true. The toggle text reads "Close" while
     * the video is open and "View" while it is closed.
     */
    private void updateviewvideo() {
        webview.setVisibility(video_open ? View.VISIBLE : View.GONE);
        tvvideoview.setText(video_open ? "Close" : "View");
    }

    /**
     * Handles two request codes. The filter code only shows a toast. A successful speech result
     * opens the search view, taps it to bring up the keyboard after a delay, and puts the first
     * recognized phrase in as the query.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_CALLBACK_CONSTANT) {
            Toast.makeText(this, "RESULTY BACK", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQ_CODE_SPEECH_INPUT) {
            if (resultCode == RESULT_OK && null != data) {

                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                mSearchView.display();

                openKeyboard();
                if (searchActive) {
                    mSearchView.display();
                }
                // The first entry of the recognizer's result list is used as the query; any other
                // candidates are ignored.
                mSearchView.setSearchQuery(result.get(0));
            }
        }
    }

    /**
     * Both the magnifier and the toolbar search id open the search view and raise the keyboard.
     * The cart icon opens MyCart only when connected and finishes this screen. The notification
     * icon opens its screen and keeps this one on the back stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivmagnifier:
                mSearchView.display();

                openKeyboard();
                if (searchActive) {
                    mSearchView.display();
                }
                break;
            case R.id.toolsearch:
                mSearchView.display();

                openKeyboard();
                if (searchActive) {
                    mSearchView.display();
                }
                break;
            case R.id.iv_cart:
                if (new ConnectionStatus(ProductDetailFull.this).isconnected()) {
                    startActivity(new Intent(ProductDetailFull.this, MyCart.class));
                    finish();
                }
                break;
            case R.id.ivnotification:
                startActivity(new Intent(ProductDetailFull.this, ActivityNotification.class));
                break;
        }
    }

    /**
     * After 200 ms, sends a synthetic touch down and then a touch up at point (0,0) to the search
     * field, as if the user had tapped it. The delay gives display() time to show the field before
     * the touch arrives.
     */
    private void openKeyboard() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchView.getSearchView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                mSearchView.getSearchView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);

    }

    /**
     * Turns the progress runnables back on each time the screen resumes, so showprogress and
     * hideprogress update the views again.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatedata = true;
    }

    /**
     * After destruction the flag stops late network callbacks from toggling the progress views.
     * The search view added in onCreate is also removed from the window manager, since that view
     * is not part of the activity layout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        updatedata = false;
        if (mSearchViewAdded) {
            mWindowManager.removeView(mSearchView);
        }
    }

    /**
     * Left empty: a submitted query is not handled here, and this screen only reacts to a chosen
     * result through onItemClicked.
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

    /**
     * Opens a new detail screen for the chosen product and finishes this one, so going back does
     * not return to the previous product's details.
     */
    @Override
    public void onItemClicked(String productId) {
        searchActive = false;
        mSearchView.hide();
        Intent i = new Intent(ProductDetailFull.this, ProductDetailFull.class);
        i.putExtra("product_id", productId);
        startActivity(i);
        finish();
    }

    /**
     * Cancelling only hides the view; searchActive is left unchanged.
     */
    @Override
    public void onCancelSearch() {
        mSearchView.hide();
    }

    @Override
    public void searchViewOpened() {

    }

    @Override
    public void searchViewClosed() {

    }

    /**
     * Checks every slot in order from 1 to 6. The first slot that has a header but no chosen item
     * shows "Please select <name>" and returns before any request. Each chosen slot adds an
     * {attribute, product_attr_val_id} object to the array; for example Size with value id 12
     * gives [{"attribute":"Size","product_attr_val_id":"12"}]. A product with no attributes sends
     * an empty array.
     */
    public void addUpdateCart(int tempqty) {
        JSONArray json = new JSONArray();
        if (tempqty > 0) {
            try {
                if (attribute1 != null) {
                    if (selected_attribute_item1 == null) {
                        Toast.makeText(ProductDetailFull.this, "Please select " + attribute1.product_attr_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // By this point the null check above has returned if nothing was chosen, so
                // selected_attribute_item1 can be dereferenced. The same pairing of check then add
                // repeats for slots 2 to 6.
                if (attribute1 != null) {
                    JSONObject jsodata1 = new JSONObject();
                    jsodata1.put("attribute", attribute1.product_attr_name);
                    jsodata1.put("product_attr_val_id", selected_attribute_item1.product_attr_val_id);
                    json.put(jsodata1);
                }
                if (attribute2 != null) {
                    if (selected_attribute_item2 == null) {
                        Toast.makeText(ProductDetailFull.this, "Please select " + attribute2.product_attr_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (attribute2 != null) {
                    JSONObject jsodata2 = new JSONObject();
                    jsodata2.put("attribute", attribute2.product_attr_name);
                    jsodata2.put("product_attr_val_id", selected_attribute_item2.product_attr_val_id);
                    json.put(jsodata2);
                }
                if (attribute3 != null) {
                    if (selected_attribute_item3 == null) {
                        Toast.makeText(ProductDetailFull.this, "Please select " + attribute3.product_attr_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (attribute3 != null) {
                    JSONObject jsodata3 = new JSONObject();
                    jsodata3.put("attribute", attribute3.product_attr_name);
                    jsodata3.put("product_attr_val_id", selected_attribute_item3.product_attr_val_id);
                    json.put(jsodata3);
                }
                if (attribute4 != null) {
                    if (selected_attribute_item4 == null) {
                        Toast.makeText(ProductDetailFull.this, "Please select " + attribute4.product_attr_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (attribute4 != null) {
                    JSONObject jsodata4 = new JSONObject();
                    jsodata4.put("attribute", attribute4.product_attr_name);
                    jsodata4.put("product_attr_val_id", selected_attribute_item4.product_attr_val_id);
                    json.put(jsodata4);
                }
                if (attribute5 != null) {
                    if (selected_attribute_item5 == null) {
                        Toast.makeText(ProductDetailFull.this, "Please select " + attribute5.product_attr_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (attribute5 != null) {
                    JSONObject jsodata5 = new JSONObject();
                    jsodata5.put("attribute", attribute5.product_attr_name);
                    jsodata5.put("product_attr_val_id", selected_attribute_item5.product_attr_val_id);
                    json.put(jsodata5);
                }
                if (attribute6 != null) {
                    if (selected_attribute_item6 == null) {
                        Toast.makeText(ProductDetailFull.this, "Please select " + attribute6.product_attr_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (attribute6 != null) {
                    JSONObject jsodata6 = new JSONObject();
                    jsodata6.put("attribute", attribute6.product_attr_name);
                    jsodata6.put("product_attr_val_id", selected_attribute_item6.product_attr_val_id);
                    json.put(jsodata6);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cart request is sent only when connected; offline, the tap gives no feedback.
            if (new ConnectionStatus(ProductDetailFull.this).isconnected()) {
                new AddToCart(tempqty, json).execute("https://shop.example/webservice/category/addCart");
            }
        }
    }

    /**
     * Maps each spinner id to its slot and stores the item at the chosen position. Position 0 is
     * the null placeholder, so choosing it clears the slot and sends no price request. Any real
     * choice sends the current set of value ids to UpdatedPrice. A Spinner reports its initial
     * selection once an adapter is set, and that first report lands on the placeholder.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp11:
                selected_attribute_item1 = list_attribute1.get(position);
                if (selected_attribute_item1 != null) {
                    String attr = getselectedattributes();
                    Log.d(TAG, "onItemSelected: attr" + attr);
                    new UpdatedPrice(ProductDetailFull.this, attr).execute("https://shop.example/webservice/category/getProductAttrPrice");
                }
                break;
            case R.id.sp12:
                selected_attribute_item2 = list_attribute2.get(position);
                if (selected_attribute_item2 != null) {
                    String attr = getselectedattributes();
                    Log.d(TAG, "onItemSelected: attr" + attr);
                    new UpdatedPrice(ProductDetailFull.this, attr).execute("https://shop.example/webservice/category/getProductAttrPrice");
                }
                break;
            case R.id.sp21:
                selected_attribute_item3 = list_attribute3.get(position);
                if (selected_attribute_item3 != null) {
                    String attr = getselectedattributes();
                    Log.d(TAG, "onItemSelected: attr" + attr);
                    new UpdatedPrice(ProductDetailFull.this, attr).execute("https://shop.example/webservice/category/getProductAttrPrice");
                }
                break;
            case R.id.sp22:
                selected_attribute_item4 = list_attribute4.get(position);
                if (selected_attribute_item4 != null) {
                    String attr = getselectedattributes();
                    Log.d(TAG, "onItemSelected: attr" + attr);
                    new UpdatedPrice(ProductDetailFull.this, attr).execute("https://shop.example/webservice/category/getProductAttrPrice");
                }
                break;
            case R.id.sp31:
                selected_attribute_item5 = list_attribute5.get(position);
                if (selected_attribute_item5 != null) {
                    String attr = getselectedattributes();
                    Log.d(TAG, "onItemSelected: attr" + attr);
                    new UpdatedPrice(ProductDetailFull.this, attr).execute("https://shop.example/webservice/category/getProductAttrPrice");
                }
                break;
            case R.id.sp32:
                selected_attribute_item6 = list_attribute6.get(position);
                if (selected_attribute_item6 != null) {
                    String attr = getselectedattributes();
                    Log.d(TAG, "onItemSelected: attr" + attr);
                    new UpdatedPrice(ProductDetailFull.this, attr).execute("https://shop.example/webservice/category/getProductAttrPrice");
                }
                break;
        }
    }

    /**
     * Joins the value ids of all chosen slots in slot order, then drops the final comma. For
     * example, slot 1 with id 12 and slot 3 with id 40 build "12,40," and return "12,40". With
     * nothing chosen the result is "".
     */
    public String getselectedattributes() {

        String attr = "";
        if (selected_attribute_item1 != null) {
            attr += selected_attribute_item1.product_attr_val_id + ",";
        }
        if (selected_attribute_item2 != null) {
            attr += selected_attribute_item2.product_attr_val_id + ",";
        }
        if (selected_attribute_item3 != null) {
            attr += selected_attribute_item3.product_attr_val_id + ",";
        }
        if (selected_attribute_item4 != null) {
            attr += selected_attribute_item4.product_attr_val_id + ",";
        }
        if (selected_attribute_item5 != null) {
            attr += selected_attribute_item5.product_attr_val_id + ",";
        }
        if (selected_attribute_item6 != null) {
            attr += selected_attribute_item6.product_attr_val_id + ",";
        }

        if (attr.length() > 0) {
            if (attr.charAt(attr.length() - 1) == ',') {
                attr = attr.substring(0, attr.length() - 1);
            }
        }

        return attr;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Fetches the price for the current attribute combination. It posts product_id and
     * attributes_ids, and on status "1" copies "sale_price" and "product_discounted_price" into
     * the shared price fields, then redraws the whole detail block through updatedetail.
     */
    private class UpdatedPrice extends AsyncTask<String, Void, String> {
        /**
         * This TAG shadows the activity's TAG, so log lines from this task carry the task's class
         * name.
         */
        String TAG = UpdatedPrice.class.getSimpleName();
        Context context;
        String result = "";
        String attr = "";

        public UpdatedPrice(Context context, String attr) {
            this.context = context;
            this.attr = attr;
        }

        /**
         * onPreExecute runs on the main thread, so runOnUiThread runs showprogress at once instead
         * of queueing it.
         */
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        /**
         * Posts a form-encoded body built from the JSON fields by Utility.getPostDataString, with
         * 8-second connect and read timeouts. The body is read only on HTTP 200. Any other code,
         * or any exception, hides the progress, sets message_to_show and posts the toast, and
         * result stays "".
         */
        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);
                Log.d(TAG, "doInBackground: url " + param[0]);
                JSONObject jsodata = new JSONObject();
                jsodata.put("product_id", selected_product_id);
                jsodata.put("attributes_ids", attr);

                Log.d(TAG, jsodata.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(8000);
                connection.setConnectTimeout(8000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(jsodata));

                // Flushing and closing the writer before getResponseCode completes the request
                // body; the response code call then sends the request and waits for the status
                // line.
                writer.flush();
                writer.close();
                os.close();

                int responseCode = connection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));


                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    connection.disconnect();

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

            // result starts as "" and is only replaced on HTTP 200, so a failed call hands "" to
            // onPostExecute.
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty body makes the JSONObject constructor throw, so after a network failure the
            // catch below adds a second, generic toast.
            String responce = result.trim();
            Log.d(TAG, "onPostExecute: " + responce);

            try {
                JSONObject jsonRoot = new JSONObject(responce);
                String status = jsonRoot.optString("status");
                // Only status "1" is treated as success; any other value, including a missing key
                // which optString turns into "", shows "Something went wrong."
                if (status.equalsIgnoreCase("1")) {

                    runOnUiThread(hideprogress);
                    product_sale_price = jsonRoot.optString("sale_price");
                    product_discounted_price = jsonRoot.optString("product_discounted_price");
                    updatedetail();

                } else {
                    Utility.maketoast(ProductDetailFull.this, "Something went wrong.");
                    runOnUiThread(hideprogress);
                }
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(ProductDetailFull.this, "Oops! something went wrong");
                e.printStackTrace();
            }

        }

    }

    /**
     * Sends the same payload as AddToCart. On success it updates the existing local cart row
     * through updatedataAccProductid rather than inserting a new one. Its status handling matches
     * AddToCart: "1" writes locally and opens MyCart, "2" shows a quantity dialog, and anything
     * else shows a toast.
     */
    private class UpdateToCart extends AsyncTask<String, Void, String> {
        String result = "";
        int temptotal;
        JSONArray json;

        public UpdateToCart(int tempqty, JSONArray json) {
            this.temptotal = tempqty;
            this.json = json;
        }

        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);
                Log.d(TAG, "doInBackground: url " + param[0]);
                JSONObject jsodata = new JSONObject();
                // A logged-in user id is sent when Utility returns a non-empty one; otherwise the
                // device id is sent, so a guest cart is tied to the device. user_type is sent in
                // both cases.
                if (!Utility.getuserid(ProductDetailFull.this).equalsIgnoreCase("")) {
                    jsodata.put("user_id", Utility.getuserid(ProductDetailFull.this));
                } else {
                    jsodata.put("device_id", Utility.getDeviceId(ProductDetailFull.this));
                }
                jsodata.put("product_id", selected_product_id);
                jsodata.put("category_id", selected_product_category_id);
                jsodata.put("cart_product_qty", temptotal);
                jsodata.put("user_type", Utility.getusertype(ProductDetailFull.this));
                // The attribute array is put in as a nested JSON value, and
                // Utility.getPostDataString decides how it becomes a form field.
                jsodata.put("product_attributes", json);
                Log.d(TAG, jsodata.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(8000);
                connection.setConnectTimeout(8000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(jsodata));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = connection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));


                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    connection.disconnect();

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

            String responce = result.trim();
            Log.d(TAG, "onPostExecute: " + responce);

            try {
                JSONObject jsonRoot = new JSONObject(responce);
                String status = jsonRoot.optString("status");
                if (status.equalsIgnoreCase("1")) {
                    DataHandlerCart dbh = new DataHandlerCart(ProductDetailFull.this);
                    dbh.open();

                    // The local cart key is the product id joined with the attribute array's JSON
                    // text, so the same product with different choices gets separate rows. For
                    // example, id "57" with no attributes gives "57[]".
                    if (dbh.updatedataAccProductid(selected_product_id + json, String.valueOf(temptotal))) {
                        Toast.makeText(ProductDetailFull.this, "Added to cart", Toast.LENGTH_LONG).show();
                        // The quantity display resets to 1 only when the local write succeeds; the
                        // screen then finishes either way.
                        qty = 1;
                        tvquantity.setText("" + qty);
                        setbuttonview(tvaddtocart, tvquantity, qty);
                    }
                    dbh.close();

                    runOnUiThread(hideprogress);
                    // finish() only schedules teardown, so the following startActivity from this
                    // context still opens MyCart.
                    finish();
                    startActivity(new Intent(ProductDetailFull.this, MyCart.class));
                } else if (status.equalsIgnoreCase("2")) {
                    runOnUiThread(hideprogress);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailFull.this);
                    builder.setCancelable(true);
                    builder.setTitle("Sorry");
                    builder.setMessage("We are unable to supply that much of quantity right now.. :(");
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    runOnUiThread(hideprogress);
                    Utility.maketoast(ProductDetailFull.this, "Something went wrong.");
                }
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(ProductDetailFull.this, "Oops! something went wrong");
                e.printStackTrace();
            }

        }

    }

    /**
     * Adds the chosen product, quantity and attribute array to the server cart. On status "1" it
     * inserts a local row keyed by the product id plus the attribute JSON, then opens MyCart in
     * place of this screen. Status "2" shows the quantity dialog and anything else shows a toast.
     */
    private class AddToCart extends AsyncTask<String, Void, String> {
        String result = "";
        int temptotal;
        JSONArray json;

        AddToCart(int tempqty, JSONArray json) {
            this.temptotal = tempqty;
            this.json = json;
        }

        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);
                Log.d(TAG, "doInBackground: url " + param[0]);
                JSONObject jsodata = new JSONObject();
                if (!Utility.getuserid(ProductDetailFull.this).equalsIgnoreCase("")) {
                    jsodata.put("user_id", Utility.getuserid(ProductDetailFull.this));
                } else {
                    jsodata.put("device_id", Utility.getDeviceId(ProductDetailFull.this));
                }
                jsodata.put("product_id", selected_product_id);
                jsodata.put("category_id", selected_product_category_id);
                jsodata.put("cart_product_qty", temptotal);
                jsodata.put("user_type", Utility.getusertype(ProductDetailFull.this));
                jsodata.put("product_attributes", json);
                Log.d(TAG, jsodata.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(8000);
                connection.setConnectTimeout(8000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(jsodata));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = connection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));


                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    connection.disconnect();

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

            String responce = result.trim();
            Log.d(TAG, "onPostExecute: " + responce);

            try {
                JSONObject jsonRoot = new JSONObject(responce);
                String status = jsonRoot.optString("status");
                if (status.equalsIgnoreCase("1")) {
                    DataHandlerCart dbh = new DataHandlerCart(ProductDetailFull.this);
                    dbh.open();

                    // insertData receives the same composite key format that UpdateToCart passes
                    // to updatedataAccProductid, so both tasks address the same local row for a
                    // given product and attribute set.
                    if (dbh.insertData(selected_product_id + json, String.valueOf(temptotal))) {
                        Toast.makeText(ProductDetailFull.this, "Added to cart", Toast.LENGTH_LONG).show();
                        qty = 1;
                        tvquantity.setText("" + qty);
                        setbuttonview(tvaddtocart, tvquantity, qty);
                    }
                    dbh.close();

                    runOnUiThread(hideprogress);
                    finish();
                    startActivity(new Intent(ProductDetailFull.this, MyCart.class));
                } else if (status.equalsIgnoreCase("2")) {
                    runOnUiThread(hideprogress);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailFull.this);
                    builder.setCancelable(true);
                    builder.setTitle("Sorry");
                    builder.setMessage("We are unable to supply that much of quantity right now.. :(");
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    Utility.maketoast(ProductDetailFull.this, "Something went wrong.");
                    runOnUiThread(hideprogress);
                }
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(ProductDetailFull.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the product by selected_product_id. It parses details, videos, FAQs, images, reviews
     * and up to six attribute slots into the activity's fields. It then fills the image pager, the
     * FAQ and review previews, and the links to the FAQ, add-review and all-reviews screens.
     */
    private class GetProduct extends AsyncTask<String, Void, String> {
        String result = "";
        private final String TAG = GetProduct.class.getSimpleName();

        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        protected String doInBackground(String... param) {
            try {
                URL url = new URL(param[0]);
                Log.d(TAG, "doInBackground: url " + param[0]);
                Log.d(TAG, "doInBackground: url " + param[0]);
                JSONObject jsodata = new JSONObject();
                jsodata.put("product_id", selected_product_id);

                Log.d(TAG, jsodata.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(8000);
                connection.setConnectTimeout(8000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(jsodata));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = connection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));


                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    connection.disconnect();

                } else {
                    // Unlike the other tasks, this branch does not hide the progress here. The
                    // progress disappears later, when onPostExecute's catch fails to parse the
                    // empty result.
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }

            } catch (Exception e) {
                e.printStackTrace();
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }

            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {

            String responce = result.trim();
            Log.d(TAG, "onPostExecute: " + responce);

            try {
                JSONObject jsonRoot = new JSONObject(responce);
                String status = jsonRoot.optString("status");
                // base_url is prefixed to every image name from product_images; the fallback
                // thumbnail below is used without it.
                String base_url = jsonRoot.optString("base_url");
                if (status.equalsIgnoreCase("1")) {
                    JSONArray product_details = jsonRoot.optJSONArray("product_details");
                    // Each entry in product_details overwrites the shared scalar fields, so the
                    // last entry's values stay. The lists keep collecting from every entry.
                    if (product_details.length() > 0) {
                        JSONObject productDetail = null;
                        for (int position = 0; position < product_details.length(); position++) {
                            productDetail = product_details.optJSONObject(position);
                            product_id = productDetail.optString("product_id");
                            product_title = productDetail.optString("product_title");
                            product_description = Utility.checknull(productDetail.optString("product_description"));
                            product_sale_price = productDetail.optString("product_sale_price");
                            product_discounted_price = productDetail.optString("product_discounted_price");
                            product_thumb_img = productDetail.optString("product_thumb_img");
                            product_status = productDetail.optString("product_status");
                            discount_type = productDetail.optString("discount_type");
                            discount_value = productDetail.optString("discount_value");
                            shipping_value = productDetail.optString("shipping_value");
                            brand_name = productDetail.optString("brand_name");
                            measurement_list = productDetail.optString("measurement_list");
                            total_stock = productDetail.optString("total_stock");
                            reviews_count = productDetail.optString("reviews_count");
                            // Quantity goes back to 1 for the loaded product, and updatedetail
                            // shows that value in tvquantity.
                            qty = 1;

                            // This first render happens before the lists and attributes below are
                            // parsed, so it covers only the text fields, stock, thumbnail and
                            // toggles.
                            updatedetail();

                            JSONArray video_urls = productDetail.optJSONArray("video_urls");
                            // Each URL is HTML-escaped into a 350x200 iframe, and the iframes are
                            // separated by blank lines. JavaScript is enabled so embedded players
                            // can run. With no URLs the whole video card is hidden.
                            if (video_urls.length() > 0) {
                                String iframesrc = "";
                                for (int posx = 0; posx < video_urls.length(); posx++) {
                                    String url = String.valueOf(video_urls.get(posx));
                                    list_video.add(url);
                                    iframesrc += "<iframe width=\"350\" height=\"200\" src=\"" + TextUtils.htmlEncode(url) + "\" frameborder=\"0\" allow=\"autoplay; encrypted-media\" allowfullscreen></iframe><br><br>";
                                }
                                webview.getSettings().setJavaScriptEnabled(true);
                                webview.loadData(iframesrc, "text/html", null);
                            } else {
                                cardvideo.setVisibility(View.GONE);
                            }

                            JSONArray product_faq = productDetail.optJSONArray("product_faq");
                            // Questions and answers pass through Utility.checknull. The
                            // "update_date" key is read into the updated date field. With no FAQs
                            // the card is hidden.
                            if (product_faq.length() > 0) {
                                for (int posx = 0; posx < product_faq.length(); posx++) {
                                    JSONObject object = product_faq.optJSONObject(posx);
                                    String id = object.optString("id");
                                    String product_faq_id = object.optString("product_faq_id");
                                    String product_id = object.optString("product_id");
                                    String product_faq_question = Utility.checknull(object.optString("product_faq_question"));
                                    String product_faq_answer = Utility.checknull(object.optString("product_faq_answer"));
                                    String product_faq_status = object.optString("product_faq_status");
                                    String created_by = object.optString("created_by");
                                    String created_date = object.optString("created_date");
                                    String updated_date = object.optString("update_date");
                                    FAQ faq = new FAQ(id, product_faq_id, product_id, product_faq_question, product_faq_answer, product_faq_status, created_by, created_date, updated_date);
                                    list_faq.add(faq);
                                }
                            } else {
                                cardfaq.setVisibility(View.GONE);
                            }

                            JSONArray product_images = productDetail.optJSONArray("product_images");
                            // Without server images, the thumbnail becomes the single pager slide,
                            // so the pager always has at least one item for each product entry.
                            if (product_images.length() > 0) {
                                for (int posx = 0; posx < product_images.length(); posx++) {
                                    JSONObject object = product_images.optJSONObject(posx);
                                    String id = object.optString("id");
                                    String product_img_id = object.optString("product_img_id");
                                    String product_id = object.optString("product_id");
                                    String product_img_name = base_url + object.optString("product_img_name");
                                    String product_img_status = object.optString("product_img_status");
                                    String product_img_created_date = object.optString("product_img_created_date");
                                    String product_img_updated_date = object.optString("product_img_updated_date");
                                    String added_by = object.optString("added_by");
                                    ProductImages p = new ProductImages(id, product_img_id, product_id, product_img_name, product_img_status, product_img_created_date, product_img_updated_date, added_by);
                                    list_product_images.add(p);
                                }
                            } else {
                                ProductImages p = new ProductImages("", "", "", product_thumb_img, "", "", "", "");
                                list_product_images.add(p);
                            }

                            JSONArray product_reviews = productDetail.optJSONArray("product_reviews");
                            if (product_reviews.length() > 0) {
                                for (int posx = 0; posx < product_reviews.length(); posx++) {
                                    JSONObject object = product_reviews.optJSONObject(posx);
                                    String id = object.optString("id");
                                    String product_review_id = object.optString("product_review_id");
                                    String product_id = object.optString("product_id");
                                    String user_name = object.optString("user_name");
                                    String user_email = object.optString("user_email");
                                    String product_review_stars = object.optString("product_review_stars");
                                    String product_review_description = object.optString("product_review_description");
                                    String product_review_status = object.optString("product_review_status");
                                    String create_by = object.optString("create_by");
                                    String create_date = object.optString("create_date");
                                    String update_date = object.optString("update_date");
                                    Review r = new Review(id, product_review_id, product_id, user_name, user_email, product_review_stars, product_review_description, product_review_status, create_by, create_date, update_date);
                                    list_product_review.add(r);
                                }
                            }

                            JSONArray attributes_list = productDetail.optJSONArray("attributes_list");
                            // The slot is chosen by the entry's position in attributes_list. The
                            // switches handle positions 0 to 5 only, so from the seventh entry on
                            // neither a header nor items are stored.
                            if (attributes_list.length() > 0) {
                                // each entry fills one of the six attribute slots, in order
                                for (int posx = 0; posx < attributes_list.length(); posx++) {
                                    JSONObject object = attributes_list.optJSONObject(posx);
                                    JSONObject attributes_details = object.optJSONObject("attributes_details");
                                    // A slot's header is set only when attributes_details has
                                    // fields. Without a header the slot's row stays hidden and
                                    // addUpdateCart does not require a choice for it.
                                    if (attributes_details.length() > 0) {
                                        String id = attributes_details.optString("id");
                                        String product_attr_id = attributes_details.optString("product_attr_id");
                                        String product_attr_name = attributes_details.optString("product_attr_name");
                                        String product_attr_status = attributes_details.optString("product_attr_status");
                                        String product_id = attributes_details.optString("product_id");
                                        String added_by = attributes_details.optString("added_by");
                                        switch (posx) {
                                            case 0:
                                                attribute1 = new Attribute(id, product_attr_id, product_attr_name, product_attr_status, product_id, added_by);
                                                break;
                                            case 1:
                                                attribute2 = new Attribute(id, product_attr_id, product_attr_name, product_attr_status, product_id, added_by);
                                                break;
                                            case 2:
                                                attribute3 = new Attribute(id, product_attr_id, product_attr_name, product_attr_status, product_id, added_by);
                                                break;
                                            case 3:
                                                attribute4 = new Attribute(id, product_attr_id, product_attr_name, product_attr_status, product_id, added_by);
                                                break;
                                            case 4:
                                                attribute5 = new Attribute(id, product_attr_id, product_attr_name, product_attr_status, product_id, added_by);
                                                break;
                                            case 5:
                                                attribute6 = new Attribute(id, product_attr_id, product_attr_name, product_attr_status, product_id, added_by);
                                                break;
                                        }
                                    }
                                    JSONArray attributes_items = object.optJSONArray("attributes_items");
                                    if (attributes_items.length() > 0) {
                                        for (int posxx = 0; posxx < attributes_items.length(); posxx++) {
                                            JSONObject objectAtt = attributes_items.optJSONObject(posxx);
                                            String id = objectAtt.optString("id");
                                            String product_attr_val_id = objectAtt.optString("product_attr_val_id");
                                            String product_attr_id = objectAtt.optString("product_attr_id");
                                            String product_attr_value = objectAtt.optString("product_attr_value");
                                            String product_attr_price = objectAtt.optString("product_attr_price");
                                            String added_by = objectAtt.optString("added_by");
                                            AttributeItem attributeItem = new AttributeItem(id, product_attr_val_id, product_attr_id, product_attr_value, product_attr_price, added_by);
                                            switch (posx) {
                                                case 0:
                                                    // The placeholder is added just before the first
                                                    // item, so spinner position p always lines up with
                                                    // list_attributeN.get(p), and position 0 reads
                                                    // "Select <name>".
                                                    if (posxx == 0) {
                                                        list_attribute1.add(null);
                                                        list_attribute_name1.add("Select " + attribute1.product_attr_name);
                                                    }
                                                    list_attribute1.add(attributeItem);
                                                    list_attribute_name1.add(product_attr_value);
                                                    break;
                                                case 1:
                                                    if (posxx == 0) {
                                                        list_attribute2.add(null);
                                                        list_attribute_name2.add("Select " + attribute2.product_attr_name);
                                                    }
                                                    list_attribute2.add(attributeItem);
                                                    list_attribute_name2.add(product_attr_value);
                                                    break;
                                                case 2:
                                                    if (posxx == 0) {
                                                        list_attribute3.add(null);
                                                        list_attribute_name3.add("Select " + attribute3.product_attr_name);
                                                    }
                                                    list_attribute3.add(attributeItem);
                                                    list_attribute_name3.add(product_attr_value);
                                                    break;
                                                case 3:
                                                    if (posxx == 0) {
                                                        list_attribute4.add(null);
                                                        list_attribute_name4.add("Select " + attribute4.product_attr_name);
                                                    }
                                                    list_attribute4.add(attributeItem);
                                                    list_attribute_name4.add(product_attr_value);
                                                    break;
                                                case 4:
                                                    if (posxx == 0) {
                                                        list_attribute5.add(null);
                                                        list_attribute_name5.add("Select " + attribute5.product_attr_name);
                                                    }
                                                    list_attribute5.add(attributeItem);
                                                    list_attribute_name5.add(product_attr_value);
                                                    break;
                                                case 5:
                                                    if (posxx == 0) {
                                                        list_attribute6.add(null);
                                                        list_attribute_name6.add("Select " + attribute6.product_attr_name);
                                                    }
                                                    list_attribute6.add(attributeItem);
                                                    list_attribute_name6.add(product_attr_value);
                                                    break;

                                            }
                                        }
                                    }

                                    // The row is shown and its spinner bound only for slots with a
                                    // header. The listener is attached after the adapter, so the
                                    // spinner's first selection report, on the placeholder, still
                                    // reaches onItemSelected and clears that slot.
                                    switch (posx) {
                                        case 0:
                                            if (attribute1 != null) {
                                                llslave11.setVisibility(View.VISIBLE);
                                                tv11.setText(attribute1.product_attr_name);
                                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductDetailFull.this, android.R.layout.simple_spinner_item, list_attribute_name1);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                sp11.setAdapter(adapter);
                                                sp11.setOnItemSelectedListener(ProductDetailFull.this);
                                            }
                                            break;
                                        case 1:
                                            if (attribute2 != null) {
                                                llslave12.setVisibility(View.VISIBLE);
                                                tv12.setText(attribute2.product_attr_name);
                                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductDetailFull.this, android.R.layout.simple_spinner_item, list_attribute_name2);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                sp12.setAdapter(adapter);
                                                sp12.setOnItemSelectedListener(ProductDetailFull.this);
                                            }
                                            break;
                                        case 2:
                                            if (attribute3 != null) {
                                                llslave21.setVisibility(View.VISIBLE);
                                                tv21.setText(attribute3.product_attr_name);
                                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductDetailFull.this, android.R.layout.simple_spinner_item, list_attribute_name3);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                sp21.setAdapter(adapter);
                                                sp21.setOnItemSelectedListener(ProductDetailFull.this);
                                            }
                                            break;
                                        case 3:
                                            if (attribute4 != null) {
                                                llslave22.setVisibility(View.VISIBLE);
                                                tv22.setText(attribute4.product_attr_name);
                                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductDetailFull.this, android.R.layout.simple_spinner_item, list_attribute_name4);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                sp22.setAdapter(adapter);
                                                sp22.setOnItemSelectedListener(ProductDetailFull.this);
                                            }
                                            break;
                                        case 4:
                                            if (attribute5 != null) {
                                                llslave31.setVisibility(View.VISIBLE);
                                                tv31.setText(attribute5.product_attr_name);
                                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductDetailFull.this, android.R.layout.simple_spinner_item, list_attribute_name5);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                sp31.setAdapter(adapter);
                                                sp31.setOnItemSelectedListener(ProductDetailFull.this);
                                            }
                                            break;
                                        case 5:
                                            if (attribute6 != null) {
                                                llslave32.setVisibility(View.VISIBLE);
                                                tv32.setText(attribute6.product_attr_name);
                                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProductDetailFull.this, android.R.layout.simple_spinner_item, list_attribute_name6);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                sp32.setAdapter(adapter);
                                                sp32.setOnItemSelectedListener(ProductDetailFull.this);
                                            }
                                            break;
                                    }
                                }
                            }


                        }

                        // By this point the fields and lists are filled, so the detail layout is
                        // revealed before the pager and previews are populated.
                        runOnUiThread(hideprogress);

                        // The pager adapter takes plain URLs, so the image names are copied out of
                        // the ProductImages objects in list order.
                        for (int x = 0; x < list_product_images.size(); x++) {
                            list_images.add(list_product_images.get(x).product_img_name);
                        }

                        // The pager auto-advances every 3 seconds and wraps from the last slide to
                        // the first. It stops scrolling while touched, and the tab layout shows
                        // one indicator per slide. Any failure here is only logged, so the rest of
                        // the screen still fills in.
                        try {
                            viewpager.startAutoScroll();
                            viewpager.setInterval(3000);
                            viewpager.setCycle(true);
                            viewpager.setStopScrollWhenTouch(true);

                            CustomAdapterProduct adapter = new CustomAdapterProduct(ProductDetailFull.this, list_images);
                            viewpager.setAdapter(adapter);
                            tab_layout.setupWithViewPager(viewpager, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // At most two FAQs are previewed. Two or more keep the read-more link to
                        // FAQActivity. Exactly one hides the second pair and the link, and none
                        // hides every FAQ line.
                        if (list_faq.size() > 0) {
                            if (list_faq.size() > 1) {
                                tvquestion1.setText("Q. " + list_faq.get(0).product_faq_question);
                                tvans1.setText("Ans. " + list_faq.get(0).product_faq_answer);
                                tvquestion2.setText("Q. " + list_faq.get(1).product_faq_question);
                                tvans2.setText("Ans. " + list_faq.get(1).product_faq_answer);
                            } else {
                                tvquestion1.setText("Q. " + list_faq.get(0).product_faq_question);
                                tvans1.setText("Ans. " + list_faq.get(0).product_faq_answer);
                                tvquestion2.setVisibility(View.GONE);
                                tvans2.setVisibility(View.GONE);
                                tvreadmore_question.setVisibility(View.GONE);
                            }
                        } else {
                            tvquestion1.setVisibility(View.GONE);
                            tvans1.setVisibility(View.GONE);
                            tvquestion2.setVisibility(View.GONE);
                            tvans2.setVisibility(View.GONE);
                            tvreadmore_question.setVisibility(View.GONE);
                        }

                        tvreadmore_question.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(ProductDetailFull.this, FAQActivity.class);
                                i.putExtra(Utility.KEY_PRODUCT_ID, selected_product_id);
                                startActivity(i);
                            }
                        });

                        // The first review is previewed with its text, stars, name and date. If
                        // more than one review came back, the link and heading use the server's
                        // reviews_count, for example "View all 8 reviews". A single review reads
                        // "View full review".
                        if (list_product_review.size() > 0) {
                            llreview.setVisibility(View.VISIBLE);
                            tvfirstonetoreview.setVisibility(View.GONE);
                            tvreadmore_review.setVisibility(View.VISIBLE);
                            tvreview.setText(list_product_review.get(0).product_review_description);
                            // The star count arrives as a string and is converted by
                            // Utility.getdoble before being cast to the float the RatingBar
                            // expects.
                            rbrating.setRating((float) Utility.getdoble(list_product_review.get(0).product_review_stars));
                            tvreviewname.setText(list_product_review.get(0).user_name);
                            tvreviewtime.setText(list_product_review.get(0).create_date);
                            if (list_product_review.size() > 1) {
                                tvreadmore_review.setText("View all " + reviews_count + " reviews");
                                tvreviewheading.setText("Reviews (Total " + reviews_count + " Reviews)");
                            } else {
                                tvreadmore_review.setText("View full review");
                                tvreviewheading.setText("Review");
                            }
                        } else {
                            llreview.setVisibility(View.GONE);
                            tvfirstonetoreview.setVisibility(View.VISIBLE);
                            tvreadmore_review.setVisibility(View.GONE);
                        }

                        bpostreview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(ProductDetailFull.this, AddReviewActivity.class);
                                i.putExtra(Utility.KEY_PRODUCT_ID, selected_product_id);
                                startActivity(i);
                            }
                        });
                        tvreadmore_review.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(ProductDetailFull.this, ReviewActivity.class);
                                i.putExtra(Utility.KEY_PRODUCT_ID, selected_product_id);
                                startActivity(i);
                            }
                        });


                    }
                } else {
                    // Any status other than "1" only hides the progress and shows a toast, so the
                    // detail views keep their defaults.
                    runOnUiThread(hideprogress);
                    Utility.maketoast(ProductDetailFull.this, "Something went wrong.");
                }
            } catch (Exception e) {
                // The catch is also where a missing JSON array or an empty response ends up, since
                // the parse or array access throws and lands here.
                runOnUiThread(hideprogress);
                Utility.maketoast(ProductDetailFull.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the product fields into the views and hides each view whose value is empty after
     * checknull. It refreshes both toggles and re-registers their click handlers. It also strikes
     * through the sale price when a discount type exists, sets the stock label and loads the
     * thumbnail. It runs after each product load and after each price update.
     */
    private void updatedetail() {

        tvproductname.setText(Utility.checknull(product_title));
        tvsaleprice.setText(getString(R.string.Rs) + " " + Utility.checknull(product_sale_price));
        tvdiscoutprice.setText(getString(R.string.Rs) + " " + Utility.checknull(product_discounted_price));
        // A "Percent" type, in any letter case, gives for example "Discount 10%". Every other
        // type, including an empty one, gives "Discount Flat 10".
        if (discount_type.equalsIgnoreCase("Percent")) {
            tvdiscountscheme.setText(Utility.checknull("Discount " + discount_value + "%"));
        } else {
            tvdiscountscheme.setText(Utility.checknull("Discount Flat " + discount_value));
        }
        tvbrandname.setText(Utility.checknull(brand_name));
        tvshipping.setText(Utility.checknull(shipping_value));
        tvproductdescription.setText(Utility.checknull(product_description));
        tvunitofmeasurement.setText(Utility.checknull(measurement_list));
        tvbrandname.setText(Utility.checknull(brand_name));

        tvproductname.setVisibility(Utility.checknull(product_title).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        tvproductdescription.setVisibility(Utility.checknull(product_description).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        tvunitofmeasurement.setVisibility(Utility.checknull(measurement_list).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        tvsaleprice.setVisibility(Utility.checknull(product_sale_price).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        tvdiscountscheme.setVisibility(Utility.checknull(discount_value).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        // The discounted price is shown or hidden according to discount_value, not its own value,
        // so it follows the discount label.
        tvdiscoutprice.setVisibility(Utility.checknull(discount_value).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        tvbrandname.setVisibility(Utility.checknull(brand_name).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
        llshipping.setVisibility(Utility.checknull(shipping_value).equalsIgnoreCase("") ? View.GONE : View.VISIBLE);

        updateviewdescription();
        updateviewvideo();

        // Each call replaces the earlier click handlers, so one tap flips a toggle exactly once no
        // matter how many times updatedetail has run.
        tvvideoview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                video_open = !video_open;
                updateviewvideo();
            }
        });

        lldescription_heading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                description_open = !description_open;
                updateviewdescription();
            }
        });

        if (!Utility.checknull(discount_type).equalsIgnoreCase("")) {
            // The strike flag is OR'd into the existing paint flags and is never cleared in this
            // class, so once a discount type is seen the sale price stays struck through.
            tvsaleprice.setPaintFlags(tvsaleprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvsaleprice.setTypeface(null, Typeface.NORMAL);
        }
        tvquantity.setText("" + qty);

        // Stock is parsed as a number by Utility.getdoble; for example "3" shows a green IN STOCK
        // and "0" a red OUT OF STOCK.
        if (Utility.getdoble(total_stock) > 0) {
            tvstockstatus.setText("IN STOCK");
            tvstockstatus.setTextColor(Color.GREEN);
        } else {
            tvstockstatus.setText("OUT OF STOCK");
            tvstockstatus.setTextColor(Color.RED);
        }

        // Glide shows the app logo while the thumbnail loads and again if the load fails.
        Glide.with(ProductDetailFull.this).load(product_thumb_img).placeholder(R.drawable.app_logo).error(R.drawable.app_logo).into(ivproductimg);
    }

    /**
     * Writes the quantity and colors the add button: colorPrimary when qty is above 0, and
     * colorPrimaryBack at 0, the state in which the add click is ignored.
     */
    @SuppressLint("SetTextI18n")
    private void setbuttonview(TextView _tvaddtocart, TextView _tvquantity, int _qty) {
        _tvquantity.setText("" + _qty);
        if (_qty > 0) {
            _tvaddtocart.setBackgroundResource(R.color.colorPrimary);
        } else {
            _tvaddtocart.setBackgroundResource(R.color.colorPrimaryBack);
        }
    }

    /**
     * Gates both progress runnables. It is true from construction and on every resume, and false
     * after onDestroy, so late task callbacks leave the views alone.
     */
    boolean updatedata = true;
    /**
     * Shows the spinner and makes the details invisible rather than gone, so the layout keeps its
     * space while loading.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.VISIBLE);
                lldetail.setVisibility(View.INVISIBLE);
            }
        }
    };
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.INVISIBLE);
                lldetail.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Holds the last message set by any task's background thread; maketoast reads it only when it
     * runs on the main thread, so a later write can replace a pending message.
     */
    String message_to_show = "";
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(ProductDetailFull.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The toolbar up arrow clears MainActivity.fromdetailfull before finishing, the same as the
     * back button below, so both ways out leave that flag false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity.fromdetailfull = false;
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes the activity; the flag is cleared afterwards to
        // match the up-arrow path.
        super.onBackPressed();
        MainActivity.fromdetailfull = false;
        finish();
    }
}
