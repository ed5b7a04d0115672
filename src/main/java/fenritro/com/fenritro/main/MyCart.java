/*
 * Shows the user's shopping cart and lets them change quantities, remove lines or go to checkout.
 * onCreate empties the local cart table and starts a thread that launches GetCartList. That task
 * posts the user or device identity to the server, rebuilds the local table from the reply, then
 * hands the parsed items to returnRes to fill the ListView. Each row is priced by updatecartdata,
 * which also stores per-item totals on the model and refreshes the totals footer. The quantity and
 * remove buttons run UpdateToCart or RemoveToCart, which update the local table once the server
 * confirms. Background work reaches the screen only through the runnables below, each gated by
 * updatedata.
 */
package fenritro.com.fenritro.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.checkout.DeliveryAddressActivity;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.ModelMyCart;
import fenritro.com.fenritro.profile.LoginActivity;
import fenritro.com.fenritro.table.DataHandlerCart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its fields are shared by the UI thread, the loader thread and the AsyncTask callbacks.
 * Background code changes the screen only by posting one of the Runnable fields through
 * runOnUiThread.
 */
public class MyCart extends AppCompatActivity {

    /**
     * Log tag for the activity's own log calls; each nested task declares its own TAG, which hides
     * this one inside that task.
     */
    private static final String TAG = "ContentValues";

    /**
     * The cart form and the spinner are switched together by showprogress and hideprogress, so
     * only one of them is visible at a time.
     */
    RelativeLayout form_cart;
    ProgressBar cart_progress;

    ListView listView;
    CustomItemCardAdapter custom_item_card_adapter;
    /**
     * footerView is the loading row shown during the fetch. removefooter swaps it for totalfooter
     * when a page of items arrived, or for footer_continue_shopping when the cart came back empty.
     */
    View footerView,footer_continue_shopping,totalfooter;

    /**
     * Only onCreate reads loading and loadingMore, as the guard before starting the loader thread.
     * returnRes clears loading again once items are on screen.
     */
    boolean loading = false;
    boolean loadingMore = true;
    /**
     * Offset sent to the server as "offset"; it starts at 0 and goes up by 10 after each non-empty
     * page. removefooter also treats a nonzero value as "the cart has items".
     */
    int line_no = 0;
    /**
     * onPostExecute points this field at a fresh list for each reply. The adapter keeps the list
     * it was built with in onCreate, so returnRes's add() calls copy each item once rather than
     * adding it to a list the adapter already holds.
     */
    ArrayList<ModelMyCart> itemcarditem = new ArrayList<>();
    /**
     * Written on a background thread just before maketoast is posted; maketoast reads it only when
     * it runs, so the text shown is whatever was stored last.
     */
    String message_to_show = "";
    private boolean updatedata = true;

    /**
     * The footer* fields hold the sums last computed by updatetotalfooter. last_footerfinaltotal
     * remembers the final total the tax breakdown rows were built for, so those rows are rebuilt
     * only when that total changes.
     */
    double footersubtotal = 0,footertax = 0,footerdiscount = 0,footershipping = 0,footerfinaltotal = 0,last_footerfinaltotal = 0;

    /**
     * Stays hidden until a successful cart reply; removefooter hides it again whenever the cart
     * turns out empty.
     */
    TextView tvproceedtocheckout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_mycart);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The local cart table is cleared before the fetch, so after onPostExecute it holds
        // exactly the lines the server returned.
        DataHandlerCart dataHandlerCart = new DataHandlerCart(this);
        dataHandlerCart.open();
        dataHandlerCart.delete_all();
        dataHandlerCart.close();

        form_cart = (RelativeLayout) findViewById(R.id.form_cart);
        cart_progress = (ProgressBar) findViewById(R.id.cart_progress);

        listView = (ListView) findViewById(R.id.list_mycart);
        // The three footers are inflated with no parent because the ListView attaches them itself
        // through addFooterView and removeFooterView.
        footerView = ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.item_footer_loading, null, false);
        totalfooter = ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.item_footer_mycart, null, false);
        footer_continue_shopping = ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.item_footer_continue_shopping, null, false);

        tvproceedtocheckout = (TextView) findViewById(R.id.tvproceedtocheckout);

        // Recreates the list and resets the load state on each onCreate, so a relaunched MyCart,
        // as started after a removal, starts again from offset 0.
        itemcarditem = new ArrayList<>();
        custom_item_card_adapter = new CustomItemCardAdapter(MyCart.this, itemcarditem);
        loadingMore = true;
        updatedata = true;
        loading = false;
        line_no = 0;
        // The loading footer is shown from the start and stays until removefooter swaps it for one
        // of the other two footers.
        listView.addFooterView(footerView);
        listView.setAdapter(custom_item_card_adapter);
        tvproceedtocheckout.setVisibility(View.GONE);

        // With the values just set this check always passes, so exactly one fetch starts. loading
        // is set before start() so the guard would block a second start.
        if (!loading && loadingMore) {
            Thread thread = new Thread(null, loadMoreListItems);
            loading = true;
            thread.start();
        }

        tvproceedtocheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty user id counts as logged in. Offline, the click does nothing.
                // Online, the current footer total is stored as a string for checkout (for example
                // 354.0 becomes "354.0") and this screen closes.
                if(!Utility.checknull(Utility.getuserid(MyCart.this)).equalsIgnoreCase("")){
                    if (new ConnectionStatus(MyCart.this).isconnected()) {
                        Utility.setorderfinalamount(MyCart.this,String.valueOf(footerfinaltotal));
                        startActivity(new Intent(MyCart.this,DeliveryAddressActivity.class));
                        finish();
                    }
                }else{
                    // Guests are sent to the login screen after "MyCart" is recorded through
                    // Utility.setonsuccess; this screen then finishes.
                    Utility.setonsuccess(MyCart.this,"MyCart");
                    startActivity(new Intent(MyCart.this,LoginActivity.class));
                    finish();
                }
            }
        });

        // The button lives in the continue-shopping footer, which is shown only for an empty cart.
        // It opens MainActivity without finishing this screen.
        TextView tvcontinueshopping = (TextView) footer_continue_shopping.findViewById(R.id.bcontinue);
        tvcontinueshopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyCart.this, MainActivity.class));
            }
        });

    }

    /**
     * Recomputes the footer from the totals stored on every adapter item. tax and taxtotal are
     * parallel lists that map each distinct rate string to the tax summed for it: items taxed 9
     * and 27 at "18.0" plus 2 at "5.0" give ["18.0","5.0"] and [36, 2].
     */
    private void updatetotalfooter(){
        ArrayList<String> tax = new ArrayList<>();
        ArrayList<Double> taxtotal = new ArrayList<>();
        TextView tvfootersubtotal = (TextView) totalfooter.findViewById(R.id.tvfootersubtotal);
        TextView tvfootertax =  (TextView) totalfooter.findViewById(R.id.tvfootertax);
        TextView tvfooterdiscount =  (TextView) totalfooter.findViewById(R.id.tvfooterdiscount);
        TextView tvfootershipping =  (TextView) totalfooter.findViewById(R.id.tvfootershipping);
        TextView tvfooterfinaltotal =  (TextView) totalfooter.findViewById(R.id.tvfooterfinaltotal);

        LinearLayout kkdiscount = (LinearLayout) totalfooter.findViewById(R.id.kkdiscount);

        // Shipping is summed but its row stays hidden; it is hidden here and again at the end of
        // the method.
        tvfootershipping.setVisibility(View.GONE);

        // Every sum is reset before the loop so that repeated calls, one per bound row, do not
        // keep adding to old values.
        footersubtotal = 0;footertax = 0;footerdiscount = 0;footershipping = 0;footerfinaltotal = 0;
        // The footer sums the totals that updatecartdata stored on each item; returnRes prices
        // every item as it loads, so rows the list has not bound yet count too.
        for(int i=0;i < custom_item_card_adapter.getCount();i++){
            ModelMyCart modelMyCart = custom_item_card_adapter.getItem(i);
            if(modelMyCart != null){
                footersubtotal = footersubtotal + modelMyCart.subtotal;
                footertax = footertax + modelMyCart.taxtotal;
                footerdiscount = footerdiscount + modelMyCart.discounttotal;
                footershipping = footershipping + modelMyCart.shippingchargetotal;
                footerfinaltotal = footerfinaltotal + modelMyCart.finalsubtotal;
                // Rates are grouped by exact string equality, so "18" and "18.0" would form two
                // separate groups.
                if(!tax.contains(modelMyCart.tax)){
                    tax.add(modelMyCart.tax);
                    taxtotal.add(modelMyCart.taxtotal);
                }else{
                    double totaltax = taxtotal.get(tax.indexOf(modelMyCart.tax));
                    taxtotal.set(tax.indexOf(modelMyCart.tax),(totaltax + modelMyCart.taxtotal));
                }
            }
        }
        // The breakdown is rebuilt only when the final total differs from the last one built.
        // Because last_footerfinaltotal starts at 0, the first call with a nonzero total always
        // builds it, and a total of exactly 0 never does.
        if(last_footerfinaltotal != footerfinaltotal) {
            last_footerfinaltotal = footerfinaltotal;

            // Old breakdown rows are removed first so a rebuild does not stack new rows under the
            // previous ones.
            kkdiscount.removeAllViews();

            Log.d(TAG, "updatetotalfooter: Utility.getuserstateid(MyCart.this) " + Utility.getuserstateid(MyCart.this));
            if(Utility.getuserstateid(MyCart.this).equalsIgnoreCase("1492")) {
                for (int i = 0; i < tax.size(); i++) {

                    LayoutInflater inflater =
                            (LayoutInflater) MyCart.this
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View singleRow =
                            inflater
                                    .inflate(R.layout.sample_tax_line_white, null, false);
                    TextView kktax = (TextView) singleRow.findViewById(R.id.tvx);
                    TextView kktaxvalue = (TextView) singleRow.findViewById(R.id.tvy);

                    // parseDouble needs each grouped rate string to be numeric; a non-numeric rate
                    // throws here.
                    kktax.setText("CGST@" + Double.parseDouble(tax.get(i)) / 2 + "%");
                    kktaxvalue.setText(getString(R.string.Rs) + " " + String.format("%.2f", (taxtotal.get(i) / 2)));
                    kkdiscount.addView(singleRow);

                    LayoutInflater inflater2 =
                            (LayoutInflater) MyCart.this
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View singleRow2 =
                            inflater2
                                    .inflate(R.layout.sample_tax_line_white, null, false);

                    TextView kktax2 = (TextView) singleRow2.findViewById(R.id.tvx);
                    TextView kktaxvalue2 = (TextView) singleRow2.findViewById(R.id.tvy);

                    kktax2.setText("SGST@" + Double.parseDouble(tax.get(i)) / 2 + "%");
                    kktaxvalue2.setText(getString(R.string.Rs) + " " + String.format("%.2f", (taxtotal.get(i) / 2)));
                    kkdiscount.addView(singleRow2);

                    Log.d(TAG, "CGST@" + Double.parseDouble(tax.get(i)) / 2 + "% : " + (taxtotal.get(i) / 2));
                    Log.d(TAG, "SGST@" + Double.parseDouble(tax.get(i)) / 2 + "% : " + (taxtotal.get(i) / 2));
                }
            }else{
                for (int i = 0; i < tax.size(); i++) {

                    LayoutInflater inflater =
                            (LayoutInflater) MyCart.this
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View singleRow =
                            inflater
                                    .inflate(R.layout.sample_tax_line_white, null, false);
                    TextView kktax = (TextView) singleRow.findViewById(R.id.tvx);
                    TextView kktaxvalue = (TextView) singleRow.findViewById(R.id.tvy);

                    kktax.setText("IGST@" + Double.parseDouble(tax.get(i)) + "%");
                    kktaxvalue.setText(getString(R.string.Rs) + " " + String.format("%.2f", (taxtotal.get(i))));
                    kkdiscount.addView(singleRow);
                    Log.d(TAG, "IGST@" + Double.parseDouble(tax.get(i)) + "% : " + (taxtotal.get(i)));
                }
            }
            tvfootersubtotal.setText(getString(R.string.Rs) + " " + String.format("%.2f", (footersubtotal)));
            tvfootertax.setText(getString(R.string.Rs) + " " + String.format("%.2f", footertax));
            tvfooterdiscount.setText(getString(R.string.Rs) + " " + String.format("%.2f", footerdiscount));
            tvfootershipping.setText(getString(R.string.Rs) + " " + String.format("%.2f", footershipping));

            tvfooterfinaltotal.setText(getString(R.string.Rs) + " " + String.format("%.2f", footerfinaltotal));
        }
        // The summary texts are set on every call, even when the breakdown is left alone, so the
        // totals always match the current items.
        tvfootersubtotal.setText(getString(R.string.Rs) + " " + String.format("%.2f", (footersubtotal)));
        tvfootertax.setText(getString(R.string.Rs) + " " + String.format("%.2f", footertax));
        tvfooterdiscount.setText(getString(R.string.Rs) + " " + String.format("%.2f", footerdiscount));
        tvfootershipping.setText(getString(R.string.Rs) + " " + String.format("%.2f", footershipping));

        tvfooterfinaltotal.setText(getString(R.string.Rs) + " " + String.format("%.2f", footerfinaltotal));

        tvfootershipping.setVisibility(View.GONE);
    }
    /**
     * Writes one item's prices into the given row view and stores the item's totals on the model,
     * then refreshes the footer. It is called from getView, from returnRes on a spare row, and
     * from UpdateToCart after a quantity change. Because of that, the footer is recomputed once
     * per bound row.
     */
    public void updatecartdata(ModelMyCart modelMyCart,View v) {
        TextView tvproductname = (TextView) v.findViewById(R.id.tvproductname);
        TextView tvatt = (TextView) v.findViewById(R.id.tvatt);
        TextView tvpackingdetail = (TextView) v.findViewById(R.id.tvpackingdetail);
        TextView tvprice = (TextView) v.findViewById(R.id.tvprice);
        TextView tvdiscount = (TextView) v.findViewById(R.id.tvdiscount);
        TextView tvdiscountprice = (TextView) v.findViewById(R.id.tvdiscountprice);
        TextView tvshipping = (TextView) v.findViewById(R.id.tvshipping);
        TextView tvshipping_charge = (TextView) v.findViewById(R.id.tvshipping_charge);
        TextView tvquantity = (TextView) v.findViewById(R.id.tvquantity);
        TextView tvlinetotal = (TextView) v.findViewById(R.id.tvlinetotal);

        // Every amount arrives on the model as a string and is turned into a double through
        // Utility.getdoble before any arithmetic.
        double
                tax = Utility.getdoble(modelMyCart.tax),
                disc = Utility.getdoble(modelMyCart.discount_value),
                qty = Utility.getdoble(modelMyCart.cart_product_qty),
                shipval = Utility.getdoble(modelMyCart.shipping_value),
                shipmulval = Utility.getdoble(modelMyCart.shipping_multiply_value),
                price = Utility.getdoble(modelMyCart.product_perticular_price);

        String name = modelMyCart.product_title,discount_type = modelMyCart.discount_type,
                shipping_type = modelMyCart.shipping_type;

        tvproductname.setText(name);
        tvatt.setText(modelMyCart.att);
        // att holds "name:value" pairs joined by ", " from onPostExecute; an empty string hides
        // the attribute line.
        if (modelMyCart.att.equalsIgnoreCase(""))
            tvatt.setVisibility(View.GONE);
        else
            tvatt.setVisibility(View.VISIBLE);

        tvpackingdetail.setText(modelMyCart.measurement_list);

        double finalprice = price;

        // The first price shown is the unit price with tax applied. When a discount applies, this
        // price is struck through and a second, discounted price is shown.
        finalprice = Utility.applytax(finalprice,tax);

        tvprice.setText(getString(R.string.Rs) + " " + String.format("%.2f", finalprice));

        // Only "Fix" and "Percent", in any letter case, count as discounts; any other type hides
        // both discount views.
        if(discount_type.equalsIgnoreCase("Fix") || discount_type.equalsIgnoreCase("Percent")){
            tvprice.setPaintFlags(tvprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvdiscount.setVisibility(View.VISIBLE);
            tvdiscountprice.setVisibility(View.VISIBLE);
            if(discount_type.equalsIgnoreCase("Fix"))
                tvdiscount.setText("Flat Discount Rs. " + disc);
            else
                tvdiscount.setText("Discount " + disc + "%");
            
            // The discount is applied to the pre-tax price and tax is applied afterwards, so the
            // tax is charged on the discounted amount.
            finalprice = Utility.applydiscount(price,discount_type,disc);
            
            finalprice = Utility.applytax(finalprice,tax);
            tvdiscountprice.setText(getString(R.string.Rs) + " " + String.format("%.2f", finalprice));
        }else {
            tvdiscount.setVisibility(View.GONE);
            tvdiscountprice.setVisibility(View.GONE);
        }

        // The quantity text uses the integer part of qty, so "2.0" is shown as 2.
        tvquantity.setText("" + (int)qty);
        // The line total is the unit price times qty; for example 118 × 3 = 354.
        // totalbeforeshipping keeps that value because finalprice is overwritten with shipping
        // added below.
        finalprice = finalprice * qty;
        double totalbeforeshipping = finalprice;

        if(shipping_type.equalsIgnoreCase("Fix") || shipping_type.equalsIgnoreCase("Percent")){
            tvshipping_charge.setVisibility(View.VISIBLE);
            tvshipping.setVisibility(View.VISIBLE);

            // The charge shown comes from the line total before shipping, the type, value,
            // multiply type, multiply value and quantity, which are the same inputs used for the
            // stored shipping total.
            tvshipping_charge.setText(getString(R.string.Rs) + " " + String.format("%.2f", Utility.getshipping(finalprice,shipping_type,shipval,modelMyCart.shipping_multiply_type, shipmulval,qty)));

            finalprice = Utility.applyshipping(finalprice,shipping_type,shipval,modelMyCart.shipping_multiply_type, shipmulval,qty);
        }else {
            tvshipping.setVisibility(View.GONE);
            tvshipping_charge.setVisibility(View.GONE);
        }

        tvlinetotal.setText(getString(R.string.Rs) + " " + String.format("%.2f", finalprice));
        
        // The stored totals start from the untaxed unit price; for example qty 2 at price 50 gives
        // subtotal 100. Tax is then taken on the subtotal minus the discount, the same amount
        // stored as discounttotal.
        modelMyCart.subtotal = qty * price;
        modelMyCart.taxtotal = Utility.gettax((modelMyCart.subtotal - Utility.getdiscount(modelMyCart.subtotal,discount_type,disc,qty)),tax);
        modelMyCart.discounttotal = Utility.getdiscount(modelMyCart.subtotal,discount_type,disc,qty);
        // shippingchargetotal is assigned only when shipping applies; otherwise the model keeps
        // whatever value it already had.
        if(shipping_type.equalsIgnoreCase("Fix") || shipping_type.equalsIgnoreCase("Percent"))
            modelMyCart.shippingchargetotal = Utility.getshipping(totalbeforeshipping,shipping_type,shipval,modelMyCart.shipping_multiply_type, shipmulval,qty);
        modelMyCart.finalsubtotal =  finalprice;

        // Each call refreshes the footer, so every row priced updates the summed totals right
        // away.
        updatetotalfooter();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        // Every UI runnable checks this flag, so results that arrive after the screen is destroyed
        // skip their UI work. In this class, only onCreate sets it to true.
        updatedata = false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Up navigation always opens MainActivity and closes the cart, whatever screen
                // came before.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and MainActivity is then started, so Back
        // always leads there.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Runs on the plain thread started in onCreate. If there is no connection, no request is made
     * and the loading footer stays in place.
     */
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {

            ConnectionStatus connectionStatus = new ConnectionStatus(MyCart.this);
            if (connectionStatus.isconnected()) {
                new GetCartList().execute("https://shop.example/webservice/category/getCartList");
            }
        }
    };

    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            // The adapter add() calls plus notifyDataSetChanged make the list bind rows, and
            // binding each row recomputes the totals footer. Every item is also priced here on a
            // spare row, so the footer counts the rows the list has not bound yet too.
            if (updatedata) {
                // An empty page adds nothing, but the adapter is still notified and loading is
                // cleared.
                if (itemcarditem != null && itemcarditem.size() > 0) {
                    for (int i = 0; i < itemcarditem.size(); i++)
                        custom_item_card_adapter.add(itemcarditem.get(i));
                    // The spare row is inflated without being attached; it exists only so
                    // updatecartdata has views to write into while it stores totals on every item.
                    View row = LayoutInflater.from(MyCart.this).inflate(R.layout.item_mycart, listView, false);
                    for (int i = 0; i < itemcarditem.size(); i++)
                        updatecartdata(itemcarditem.get(i), row);
                }
                custom_item_card_adapter.notifyDataSetChanged();
                loading = false;
            }
        }
    };

    /**
     * Replaces the loading footer with the totals footer when line_no is nonzero, or with the
     * continue-shopping footer and a hidden checkout button when it is zero.
     */
    private Runnable removefooter = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                listView.removeFooterView(footerView);
                if(line_no != 0){
                    listView.addFooterView(totalfooter);
                }else{
                    listView.addFooterView(footer_continue_shopping);

                    tvproceedtocheckout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Hides the cart form and shows the spinner while a quantity change or removal is in flight;
     * the task's hideprogress undoes it.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                form_cart.setVisibility(View.GONE);
                cart_progress.setVisibility(View.VISIBLE);
            }
        }
    };

    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                form_cart.setVisibility(View.VISIBLE);
                cart_progress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows whatever message_to_show holds when it runs, for as long as the screen has not been
     * destroyed.
     */
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            if (updatedata)
                Toast.makeText(MyCart.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Fetches one page of cart lines, using line_no as the offset. A successful reply is parsed
     * into ModelMyCart items, mirrored into the local cart table as product id and quantity, and
     * shown through returnRes and removefooter.
     */
    private class GetCartList extends AsyncTask<String, Void, String> {

        private final String TAG = GetCartList.class.getSimpleName();
        /**
         * Stays empty unless the server answers with HTTP 200.
         */
        private String result = "";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... urls) {
            try {

                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);
                JSONObject postDataParams = new JSONObject();
                // Logged-in users are identified by user_id and guests by device_id; the other two
                // tasks send the same identity.
                if (!Utility.getuserid(MyCart.this).equalsIgnoreCase(""))
                    postDataParams.put("user_id", Utility.getuserid(MyCart.this));
                else
                    postDataParams.put("device_id", Utility.getDeviceId(MyCart.this));
                // line_no is 0 on the first call, so the first request asks for lines from the
                // start.
                postDataParams.put("offset", line_no);
                postDataParams.put("type_id", Utility.getusertypeId(MyCart.this));

                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 8 seconds; an expired timeout throws and is handled by the
                // catch below.
                conn.setReadTimeout(8000 /* milliseconds */);
                conn.setConnectTimeout(8000 /* milliseconds */);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The JSON parameters are turned into a form body by Utility.getPostDataString,
                // matching the form content type set above.
                writer.write(Utility.getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the joined reply has no newlines; the JSON
                    // parse does not need them.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                    bufferedReader.close();
                    conn.disconnect();

                } else {
                    // A failed response leaves result empty, so onPostExecute leaves the footer and
                    // the message to this branch.
                    loadingMore = false;
                    runOnUiThread(removefooter);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch (Exception e) {
                // Any failure, from a bad URL or I/O error to a timeout, ends the load, removes
                // the loading footer and queues a message.
                e.printStackTrace();
                loadingMore = false;
                runOnUiThread(removefooter);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }

            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {

            result = result.trim();
            Log.d(TAG, "onPostExecute mycart: " + result);
            if (result.isEmpty()) return; // doInBackground already showed the failure
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Only status "1" is treated as success; any other status ends the load with no
                // items.
                if (jsonObject.optString("status").equalsIgnoreCase("1")) {
                    // If cart_details is missing, optJSONArray gives null and the length check
                    // throws, which lands in the catch below.
                    JSONArray jsonArray = jsonObject.optJSONArray("cart_details");

                    DataHandlerCart dataHandlerCart = new DataHandlerCart(MyCart.this);
                    dataHandlerCart.open();
                    itemcarditem = new ArrayList<>();
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject objects = jsonArray.optJSONObject(i);
                            Log.d(TAG, "post: " + objects);

                            String cart_id = objects.optString("cart_id");
                            String cart_product_qty = objects.optString("cart_product_qty");
                            String cart_product_id = objects.optString("cart_product_id");
                            String cart_sub_total = objects.optString("cart_sub_total");
                            String product_title = objects.optString("product_title");
                            String product_sale_price = objects.optString("product_sale_price");
                            String product_description = objects.optString("product_description");
                            String product_hsn_code = objects.optString("product_hsn_code");
                            String product_discount_id = objects.optString("product_discount_id");
                            String expiry_date = objects.optString("expiry_date");
                            String product_tax_type = objects.optString("product_tax_type");
                            String tax_value = objects.optString("tax_value");
                            String shipping_name = objects.optString("shipping_name");
                            Double shipping_value = Utility.getdoble(objects.optString("shipping_value"));
                            String shipping_type = objects.optString("shipping_type");
                            String shipping_multiply_type = objects.optString("shipping_multiply_type");
                            String shipping_multiply_value = objects.optString("shipping_multiply_value");
                            String shipping_tax_value = objects.optString("shipping_tax_value");
                            String brand_name = objects.optString("brand_name");
                            Double product_perticular_price = Utility.getdoble(objects.optString("product_perticular_price"));
                            String product_pricing_id = objects.optString("product_pricing_id");
                            String hsn_tax_value = objects.optString("hsn_tax_value");
                            String discount_name = objects.optString("discount_name");
                            String discount_type = objects.optString("discount_type");
                            String discount_value = objects.optString("discount_value");
                            String measurement_list = objects.optString("measurement_list");
                            String product_thumb_img = objects.optString("product_thumb_img");

                            String attributes_list = objects.optString("attributes_list");
                            // attributes_list must itself be a JSON array string. Two entries
                            // Color/Red and Size/M give "Color:Red, Size:M, ", and the substring
                            // drops the trailing ", ". A parse failure or a missing key abandons
                            // the whole page through the outer catch.
                            JSONArray jsonArray2 = new JSONArray(attributes_list);
                            String att = "";
                            if (jsonArray2.length() > 0) {
                                for (int j = 0; j < jsonArray2.length(); j++) {
                                    JSONObject attribute = jsonArray2.getJSONObject(j);
                                    String attributes_name = attribute.getString("attributes_name");
                                    String attributes_id = attribute.getString("attributes_id");
                                    String attributes_value_id = attribute.getString("attributes_value_id");
                                    String attributes_value = attribute.getString("attributes_value");
                                    String attributes_price = attribute.getString("attributes_price");
                                    att = att + attributes_name + ":" + attributes_value + ", ";
                                }
                                att = att.substring(0, att.length() - 2);
                            }
                            // A non-empty tax_value takes precedence over the HSN rate.
                            if(!Utility.checknull(tax_value).equalsIgnoreCase(""))
                                hsn_tax_value = tax_value;

                            // When product_tax_type is "0", the price is treated as tax-inclusive
                            // and reduced to its pre-tax value: 118 at rate 18 becomes 118 × 100 /
                            // 118 = 100. This keeps the later applytax from adding tax twice.
                            Double taxrate = Utility.getdoble(hsn_tax_value);
                            if(product_tax_type.equalsIgnoreCase("0"))
                                product_perticular_price = (product_perticular_price * 100) /(taxrate + 100);

                            // Each line is written to the local cart table as product id and
                            // quantity, rebuilding it after onCreate cleared it.
                            dataHandlerCart.insertData(cart_product_id, cart_product_qty);

                            discount_name = Utility.checknull(discount_name);
                            discount_type = Utility.checknull(discount_type);
                            discount_value = Utility.checknull(discount_value);

                            // The rate is passed as String.valueOf(taxrate), so a rate of 18 is
                            // stored in the model as "18.0".
                            itemcarditem.add(new ModelMyCart(cart_id, cart_product_qty, cart_product_id, cart_sub_total, product_title,
                                    product_sale_price, product_description, product_hsn_code, product_discount_id, expiry_date,
                                    shipping_name, String.valueOf(shipping_value), shipping_type, shipping_multiply_type, shipping_multiply_value,
                                    shipping_tax_value, brand_name, String.valueOf(product_perticular_price), product_pricing_id, discount_name,
                                    discount_type, discount_value, measurement_list, product_thumb_img,String.valueOf(taxrate),att));

                        }
                        dataHandlerCart.close();
                        // onPostExecute already runs on the UI thread, so runOnUiThread runs
                        // returnRes at once, before line_no is raised. removefooter, run below
                        // after the increment, therefore sees line_no of 10 and shows the totals
                        // footer.
                        runOnUiThread(returnRes);
                        line_no = line_no + 10;
                        // loadingMore ends up false on every path; only onCreate reads it.
                        loadingMore = true;

                        tvproceedtocheckout.setVisibility(View.VISIBLE);

                        loadingMore = false;
                        runOnUiThread(removefooter);
                    } else {
                        // An empty array leaves line_no unchanged, so on the first load
                        // removefooter shows the continue-shopping footer.
                        dataHandlerCart.close();
                        loadingMore = false;
                        runOnUiThread(removefooter);
                    }
                } else {
                    // On a first load, removefooter runs right after this with line_no still 0, so
                    // it hides the checkout button again and shows the continue-shopping footer.
                    tvproceedtocheckout.setVisibility(View.VISIBLE);

                    loadingMore = false;
                    runOnUiThread(removefooter);
                }
            } catch (Exception e) {
                // A parse failure leaves whatever rows were already shown; it only swaps the
                // footer and shows a toast.
                loadingMore = false;
                runOnUiThread(removefooter);
                Utility.maketoast(MyCart.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds each cart row and wires its plus, minus and remove buttons. Every bind goes through
     * updatecartdata, so each bind also refreshes the totals footer.
     */
    private class CustomItemCardAdapter extends ArrayAdapter<ModelMyCart> {

        Context context;

        CustomItemCardAdapter(Context context, ArrayList<ModelMyCart> values) {
            super(context, 0, values);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final ModelMyCart itemCard = getItem(position);

            // Recycled rows are reused; only a missing view is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mycart, parent, false);
            }

            // Kept final so that UpdateToCart can write the repriced values into this same row
            // view after the server replies.
            final View finalConvertView = convertView;
            RelativeLayout llremove = (RelativeLayout) convertView.findViewById(R.id.llremove);
            ImageButton ibminus = (ImageButton) convertView.findViewById(R.id.ibminus);
            ImageButton ibplus = (ImageButton) convertView.findViewById(R.id.ibplus);
            ImageView ivproductimg = (ImageView) convertView.findViewById(R.id.ivproductimg);

            if (itemCard != null) {
                // The product image loads with the app logo as both placeholder and error image.
                Glide.with(context).load(itemCard.product_thumb_img)
                        .placeholder(R.drawable.app_logo).error(R.drawable.app_logo)
                        .into(ivproductimg);

                updatecartdata(itemCard,convertView);

                ibminus.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        int quantity;
                        // Quantities are changed only after the server confirms; the model keeps
                        // its old value until UpdateToCart succeeds. A quantity of 1 is not
                        // lowered and shows a toast instead.
                        quantity = Integer.parseInt(itemCard.cart_product_qty);

                        Log.d(TAG, "onClick: " + quantity);
                        if(quantity > 1){
                            quantity = quantity - 1;
                            new UpdateToCart(quantity, itemCard, finalConvertView).execute("https://shop.example/webservice/category/updateCartQty");
                        }else
                            Toast.makeText(MyCart.this,"Order Quantity can't be less then 1",Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "onClick: " + quantity);
                    }
                });

                ibplus.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        int quantity;
                        quantity = Integer.parseInt(itemCard.cart_product_qty);

                        Log.d(TAG, "onClick: " + quantity);
                        // The increase stops at 100: going from 99 to 100 is sent, but at 100 a
                        // click does nothing.
                        if(quantity < 100) {
                            quantity = quantity + 1;
                            new UpdateToCart(quantity, itemCard, finalConvertView).execute("https://shop.example/webservice/category/updateCartQty");
                        }
                        Log.d(TAG, "onClick: " + quantity);
                    }
                });

                llremove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal asks for confirmation first. If "Yes" is chosen while offline,
                        // no request is sent and the dialog simply closes.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyCart.this);
                        alertDialog.setTitle("Please confirm");
                        alertDialog.setMessage("Do want to remove this item from cart ?");
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ConnectionStatus connectionStatus = new ConnectionStatus(MyCart.this);
                                if (connectionStatus.isconnected()) {
                                    new RemoveToCart(itemCard).execute("https://shop.example/webservice/category/deleteCart");
                                }
                                dialog.cancel();
                            }
                        });
                        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Sends a new quantity for one cart line. On status "1" it updates the local table, then
     * either reprices the row or relaunches the screen. Status "2" shows a not-enough-stock
     * dialog.
     */
    private class UpdateToCart extends AsyncTask<String, Void, String> {
        private final String TAG = UpdateToCart.class.getSimpleName();
        private String result = "";
        private ModelMyCart itemCard;
        int new_product_quantity;
        View convertView;

        /**
         * Holds the model and the row view captured when the button was clicked, plus the quantity
         * to request.
         */
        UpdateToCart(int quantity, ModelMyCart itemCard, View v) {
            new_product_quantity = quantity;
            this.itemCard = itemCard;
            convertView = v;
        }

        /**
         * onPreExecute runs on the UI thread, so the spinner is shown before the request starts.
         */
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        protected String doInBackground(String... urls) {
            try {

                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);
                JSONObject postDataParams = new JSONObject();
                if (!Utility.getuserid(MyCart.this).equalsIgnoreCase(""))
                    postDataParams.put("user_id", Utility.getuserid(MyCart.this));
                else
                    postDataParams.put("device_id", Utility.getDeviceId(MyCart.this));
                postDataParams.put("product_id", itemCard.cart_product_id);
                // Sends the requested quantity, not a change, so the server receives the absolute
                // new value.
                postDataParams.put("cart_product_qty", new_product_quantity);
                postDataParams.put("cart_id", itemCard.cart_id);

                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000 /* milliseconds */);
                conn.setConnectTimeout(8000 /* milliseconds */);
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

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                    bufferedReader.close();
                    conn.disconnect();

                } else {
                    // On failure result stays empty, so the JSON parse in onPostExecute throws and
                    // its catch shows a second message after this one.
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

            result = result.trim();
            Log.d(TAG, "onPostExecute: " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.optString("status");

                if (status.equalsIgnoreCase("1")) {

                    DataHandlerCart dataHandlerCart = new DataHandlerCart(MyCart.this);
                    dataHandlerCart.open();

                    // The model and the row change only when the local table update reports
                    // success.
                    if (dataHandlerCart.updatedataAccProductid(itemCard.cart_product_id, String.valueOf(new_product_quantity))) {
                        // A quantity of 0 relaunches MyCart, which clears the table and fetches
                        // the cart again; the plus and minus buttons never request 0.
                        if(new_product_quantity == 0) {
                            Toast.makeText(MyCart.this, "Item Removed Successfully", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(MyCart.this, MyCart.class));
                            finish();
                        }else {
                            Toast.makeText(MyCart.this, "cart updated", Toast.LENGTH_SHORT).show();
                            // The model's quantity is updated before repricing so that
                            // updatecartdata uses the new value for the row and the footer.
                            itemCard.cart_product_qty = String.valueOf(new_product_quantity);

                            updatecartdata(itemCard,convertView);
                        }
                    } else {
                        Toast.makeText(MyCart.this, "Alex here", Toast.LENGTH_SHORT).show();
                    }
                    dataHandlerCart.close();
                } else if(status.equalsIgnoreCase("2")){
                    AlertDialog.Builder alert = new AlertDialog.Builder(MyCart.this);
                    alert.setCancelable(true);
                    alert.setTitle("Sorry");
                    alert.setMessage("We are unable to supply that much of quantity right now.. :(");

                    alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }else {
                    Utility.maketoast(MyCart.this, "Something went wrong.");
                }
            } catch (Exception e) {
                Utility.maketoast(MyCart.this, "Oops! something went wrong");
                e.printStackTrace();
            }

            // Runs on every path, so the form comes back whether the update succeeded or failed.
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Deletes one cart line on the server. On status "1" it removes the local row and relaunches
     * MyCart, so the list and footer are rebuilt from a fresh fetch.
     */
    private class RemoveToCart extends AsyncTask<String, Void, String> {
        private final String TAG = RemoveToCart.class.getSimpleName();
        private String result = "";
        private ModelMyCart itemCard;

        RemoveToCart(ModelMyCart itemCard) {
            this.itemCard = itemCard;
        }

        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        protected String doInBackground(String... urls) {
            try {

                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);
                JSONObject postDataParams = new JSONObject();
                if (!Utility.getuserid(MyCart.this).equalsIgnoreCase(""))
                    postDataParams.put("user_id", Utility.getuserid(MyCart.this));
                else
                    postDataParams.put("device_id", Utility.getDeviceId(MyCart.this));
                postDataParams.put("product_id", itemCard.cart_product_id);
                // Both product_id and cart_id are sent to name the line to delete.
                postDataParams.put("cart_id", itemCard.cart_id);

                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000 /* milliseconds */);
                conn.setConnectTimeout(8000 /* milliseconds */);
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

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                    bufferedReader.close();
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

            result = result.trim();
            Log.d(TAG, "onPostExecute: " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.optString("status");

                if (status.equalsIgnoreCase("1")) {

                    DataHandlerCart dataHandlerCart = new DataHandlerCart(MyCart.this);
                    dataHandlerCart.open();

                    // If the local delete reports failure, the screen is not relaunched; the
                    // removed item stays on screen until the next load.
                    if (dataHandlerCart.deleteRow(itemCard.cart_product_id)) {
                        Toast.makeText(MyCart.this, "Item Removed Successfully", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(MyCart.this, MyCart.class));
                        finish();

                    }
                    dataHandlerCart.close();
                } else {
                    Utility.maketoast(MyCart.this, "Something went wrong.");
                }
            } catch (Exception e) {
                Utility.maketoast(MyCart.this, "Oops! something went wrong");
                e.printStackTrace();
            }

            // The spinner is always hidden at the end, including after a relaunch has been
            // started.
            runOnUiThread(hideprogress);
        }
    }
}
