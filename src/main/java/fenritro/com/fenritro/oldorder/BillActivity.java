/*
 * Shows the bill for one past order. It reads the order ids from the launching intent and posts
 * them with the user id to a web service. The reply fills a list header with company and customer
 * details and the list with one row per ordered product. Loading starts in onCreate only when
 * ConnectionStatus reports a connection: a plain Thread starts GetOrderDetail, whose onPostExecute
 * parses the JSON and hands the rows to the adapter through the returnRes runnable. Each row bind
 * calls updatecartdata, which prices the line and stores its totals on the ItemCard;
 * updatetotalfooter then re-sums every adapter item into the footer. The shared flags loading,
 * loadingMore and updatedata and the line_no offset control the footer swap and stop view updates
 * after onDestroy.
 */
package fenritro.com.fenritro.oldorder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillActivity extends AppCompatActivity {

    private static final String TAG = BillActivity.class.getSimpleName();
    /**
     * footerView is the loading row shown while a request runs. totalfooter holds the summed bill
     * and tax lines. failedfooter is the other footer that removefooter can pick, when failed is
     * set. header carries the company and customer block above the rows.
     */
    View totalfooter,footerView,header,failedfooter;
    /**
     * Text for the maketoast runnable. It must be assigned before maketoast is handed to
     * runOnUiThread, because the runnable reads this field when it runs rather than capturing a
     * value.
     */
    String message_to_show="";
    RelativeLayout progress,bill_form;
    CustomItemCardAdapter custom_item_card_adapter;
    ListView listView,listbillitem;
    /**
     * Sent as "offset" in each request. It grows by 10 after a non-empty page, so 0 becomes 10.
     * removefooter adds a totals or failed footer only once this is non-zero, that is, after a
     * page of products has arrived.
     */
    int line_no = 0;
    /**
     * loading marks a fetch in flight until returnRes clears it. loadingMore is cleared on every
     * end and failure path. updatedata is cleared in onDestroy so returnRes and removefooter stop
     * touching views. failed chooses the failed footer over the totals footer.
     */
    boolean loading = false, loadingMore = true,updatedata=true,failed = false;
    ArrayList<ItemCard> itemcarditem = new ArrayList<>();
    TextView tvcompany_name,tvcompany_gst,tvcompany_licence_no,tvcompany_address,tvcompany_city_pin,
            tvcompany_contact,tvcompany_mail,tvcustomername,tvcustomeraddress,tvcustomerphone,tvshopstablishmentid,tvgstno,
            tvorderno,tvorderdate,tvstatus;
    /**
     * Running sums rebuilt from zero on each updatetotalfooter call. last_footerfinaltotal keeps
     * the final total last drawn, so the tax lines and labels are rebuilt only when that total
     * changes.
     */
    double footersubtotal = 0,footertax = 0,footerdiscount = 0,footershipping = 0,footerfinaltotal = 0,last_footerfinaltotal=0;
    /**
     * Copied from the launching intent's extras in onCreate. selected_order is sent as order_id,
     * while selected_unic_id and selected_order_date only feed the order number and date labels.
     */
    String selected_order = "";
    String billing_id = "";
    String selected_order_date = "";
    String selected_unic_id = "";

    /**
     * Company fields overwritten by each element of company_details in onPostExecute, so with
     * several elements the last one is what the header shows.
     */
    String id= "",
            company_id= "",
            company_name= "",
            company_type_id= "",
            company_person= "",
            company_gstnin= "",
            company_licence= "",
            company_email= "",
            company_contact_no= "",
            company_address= "",
            company_country= "",
            company_state= "",
            company_city= "",
            company_postal_code= "",
            company_default_status= "",
            company_status= "",
            company_created_date= "",
            company_update_date= "",
            created_by= "",
            update_by= "";

    /**
     * Customer address fields filled the same way from user_address. state_id decides in
     * updatetotalfooter whether tax lines are split into halves or shown at the full rate. Until a
     * response sets it, it stays empty, which gives the full-rate lines.
     */
    String user_address_id = "",
            user_address_name = "",
            user_address_phone = "",
            user_address_mobile = "",
            user_address_1 = "",
            user_address_2 = "",
            user_address_city = "",
            user_address_postalcode = "",
            user_address_default = "",
            country_name = "",
            state_name = "",
            state_id = "";
    /**
     * Reads the four intent extras, inflates the footers and header, and binds the header labels.
     * Only when a connection is reported does it install a fresh adapter with the loading footer
     * and start the first fetch. With no connection, no request is made and the list stays without
     * rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        // The null check covers only getIntent(); the extras bundle is dereferenced directly, so
        // the launcher must pass a bundle. A key missing from it leaves the matching field null.
        selected_order  = getIntent() != null ? getIntent().getExtras().getString("order_id"):"NA";
        billing_id        = getIntent() != null ? getIntent().getExtras().getString("billing_address_id"):"NA";
        selected_order_date  = getIntent() != null ? getIntent().getExtras().getString("order_date_time"):"NA";
        selected_unic_id       = getIntent() != null ? getIntent().getExtras().getString("unic_order_id"):"NA";

        listView = ((ListView) findViewById(R.id.listbillitem));
        // Inflated with a null parent so they can be attached later as the list header or footers.
        // The header is added before setAdapter, which ListView requires on older platform levels.
        footerView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_footer_loading, null, false);
        totalfooter = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_footer_bill, null, false);
        failedfooter = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_footer_failed, null, false);
        header= ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.item_bill_header, null, false);
        listView.addHeaderView(header);
        tvcompany_name = (findViewById(R.id.tvcompany_name));
        tvcompany_gst  = (findViewById(R.id.tvcompany_gst));
        tvcompany_licence_no  = (findViewById(R.id.tvcompany_licence_no));
        tvcompany_address  = (findViewById(R.id.tvcompany_address));
        tvcompany_city_pin  = (findViewById(R.id.tvcompany_city_pin));
        tvcompany_contact  = (findViewById(R.id.tvcompany_contact));
        tvcompany_mail  = (findViewById(R.id.tvcompany_mail));
        progress = (RelativeLayout)findViewById(R.id.progress);
        bill_form = (RelativeLayout)findViewById(R.id.bill_form);
        tvcustomername = (findViewById(R.id.tvcustomername));
        tvcustomeraddress = (findViewById(R.id.tvcustomeraddress));
        tvcustomerphone = (findViewById(R.id.tvcustomerphone));
        tvorderno = (findViewById(R.id.tvorderno));
        tvgstno = (findViewById(R.id.tvgstno));
        tvshopstablishmentid = (findViewById(R.id.tvshopstablishmentid));
        tvorderdate = (findViewById(R.id.tvorderdate));
        tvstatus = (findViewById(R.id.tvstatus));

        // Uses the same id as listView, so both fields refer to one ListView.
        listbillitem = (findViewById(R.id.listbillitem));


        if(new ConnectionStatus(BillActivity.this).isconnected()){


            // Resets the list data and paging state so the first request asks for offset 0. The
            // loading footer is added before setAdapter so it shows while the request runs.
            itemcarditem = new ArrayList<>();
            custom_item_card_adapter = new CustomItemCardAdapter(BillActivity.this, itemcarditem);
            loadingMore = true;
            updatedata=true;
            loading = false;
            line_no = 0;
            listView.addFooterView(footerView);
            listView.setAdapter(custom_item_card_adapter);

            // loading is set true here and cleared by returnRes once rows reach the adapter.
            if (!loading && loadingMore) {
                Thread thread = new Thread(null, loadMoreListItems);
                loading = true;
                thread.start();
            }

        }
    }
    /**
     * Runs on the worker thread started in onCreate. It checks the connection again and starts
     * GetOrderDetail with the order-products endpoint that doInBackground posts to.
     */
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {
            if(new ConnectionStatus(BillActivity.this).isconnected()){
                new GetOrderDetail().execute("https://api.example/webservice/category/showOredreProductsList");
            }
        }
    };
    /**
     * Copies the freshly parsed itemcarditem rows into the adapter one by one, then notifies the
     * list so getView runs and updatecartdata prices each row. After onDestroy it does nothing, so
     * loading stays set.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            if(updatedata){
                // A null or empty list adds nothing, but the notify and the loading reset still
                // happen.
                if (itemcarditem != null && itemcarditem.size() > 0) {
                    for(int m=0;m<itemcarditem.size();m++){
                        custom_item_card_adapter.add(itemcarditem.get(m));
                    }
                }
                custom_item_card_adapter.notifyDataSetChanged();
                loading = false;

            }
        }
    };
    /**
     * Drops the loading row. Once at least one page has come back (line_no non-zero), it adds the
     * failed or the totals footer. A failure on the first request therefore leaves the list with
     * no footer at all.
     */
    private Runnable removefooter = new Runnable() {

        @Override
        public void run() {
            if(updatedata){
                listView.removeFooterView(footerView);
                if(line_no != 0){
                    if(failed){
                        listView.addFooterView(failedfooter);
                    } else {
                        listView.addFooterView(totalfooter);
                    }

                }
            }
        }
    };
    /**
     * Progress toggles wrapped as runnables so doInBackground can hand them to runOnUiThread.
     */
    private Runnable showprogress = new Runnable() {

        @Override
        public void run() {
            progress.setVisibility(View.VISIBLE);
        }
    };
    /**
     * INVISIBLE hides the overlay but keeps its layout space, unlike GONE.
     */
    private Runnable hideprogress = new Runnable() {

        @Override
        public void run() {
            progress.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Shows whatever message_to_show holds at run time as a long toast.
     */
    private Runnable maketoast = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(BillActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Called from the adapter's getView for each bound row. It fills the row's text views,
     * computes the displayed unit price and line total, and writes subtotal, taxtotal,
     * discounttotal, shippingchargetotal and finalsubtotal onto the ItemCard. It then recomputes
     * the footer from all adapter items. Numeric fields arrive as strings and go through
     * Utility.getdoble before any arithmetic.
     */
    public void updatecartdata(ItemCard itemCard, View cv) {

        TextView tvproductname,
                tvprice,
                tvdiscountprice,
                tvquantity,
                tvlinetotal,
                tvattr,
                tvdiscountgst;

        tvproductname       = (TextView) (cv.findViewById(R.id.tvproductname));
        tvattr               = (TextView) (cv.findViewById(R.id.tvatt));
        tvdiscountgst       = (TextView) (cv.findViewById(R.id.tvdiscountgst));
        tvprice              = (TextView) (cv.findViewById(R.id.tvprice));
        tvdiscountprice      = (TextView) (cv.findViewById(R.id.tvdiscountprice));
        tvquantity           = (TextView) (cv.findViewById(R.id.tvquantity));
        tvlinetotal          = (TextView) (cv.findViewById(R.id.tvlinetotal));

        String final_tax_value           = itemCard.tax_value;
        String discount_value            = itemCard.discount_value;
        String cart_product_qty          = itemCard.cart_product_qty;
        String shipping_value            = itemCard.shipping_value;
        String multiply_value            = itemCard.multiply_value;
        String main_price                = itemCard.main_price;
        String discount_type             = itemCard.discount_type;

        tvproductname.setText(itemCard.product_title);
        tvattr.setText(itemCard.att);
        // The attribute line is hidden when the joined attribute string is empty, which is the
        // case when product_attributes had no entries.
        tvattr.setVisibility(itemCard.att.equalsIgnoreCase("")?View.GONE:View.VISIBLE);

        double d_final_tax_value          =  Utility.getdoble(final_tax_value);
        double d_discount_value           =  Utility.getdoble(discount_value);
        double d_cart_product_qty         =  Utility.getdoble(cart_product_qty);
        double d_shipping_value           =  Utility.getdoble(shipping_value);
        double d_multiply_value           =  Utility.getdoble(multiply_value);
        double d_main_price               =  Utility.getdoble(main_price);
        // d_price is the untaxed unit price. The first price shown is Utility.applytax of it with
        // the row's tax rate, formatted to two decimals.
        double d_price                    =  d_main_price;
        double d_price_after_tax          = Utility.applytax(d_price,d_final_tax_value);

        tvprice.setText(getString(R.string.Rs)+" "+String.format( "%.2f", d_price_after_tax ));
        String discount_text = "";

        // Only the discount types Fix and Percent, in any case, count as a discount: the taxed
        // price is struck through and a second price is shown, discounted first and then taxed.
        // Any other type hides the second price and leaves discount_text empty.
        if(discount_type.equalsIgnoreCase( "Fix" ) || discount_type.equalsIgnoreCase( "Percent" )){
            tvprice.setPaintFlags(tvprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvdiscountprice.setVisibility(View.VISIBLE);

            discount_text = discount_type.equalsIgnoreCase( "Fix" )
                    ? "Flat Discount"+" Rs. "+d_discount_value
                    : "Discount"+" "+d_discount_value+"%";

            // The discount is applied to the untaxed price before tax. d_price_after_tax now holds
            // the discounted figure, so the line total below uses it.
            d_price_after_tax = Utility.applytax(Utility.applydiscount(d_price,discount_type,d_discount_value),d_final_tax_value);
            tvdiscountprice.setText(getString(R.string.Rs)+" "+String.format( "%.2f", d_price_after_tax ));
            // Example: a Percent discount of 10 gives "Disc: 10.0%, ", and with a tax_value of
            // "18" the label reads "Disc: 10.0%, Tax: 18%". The double prints with ".0", while the
            // tax rate is printed as the raw string.
            discount_text = discount_type.equalsIgnoreCase( "Fix" ) ?
                    "Disc: "+getString(R.string.Rs)+" "+d_discount_value+", "
                    :"Disc: "+d_discount_value+"%, ";
        } else {
            tvdiscountprice.setVisibility(View.GONE);
        }
        tvdiscountgst.setText(discount_text+"Tax: "+itemCard.tax_value+"%");

        // The quantity is shown truncated to an int, so 2.9 shows as 2, while the totals below
        // still multiply by the full double.
        tvquantity.setText(""+(int) d_cart_product_qty);
        // Per-unit price after discount and tax, times quantity. With no discount this is the
        // taxed list price times quantity.
        double d_line_total = d_price_after_tax*d_cart_product_qty;
        double d_final_line_total = d_line_total;

        // lines with a shipping charge show no line total
        if (itemCard.shipping_type.equalsIgnoreCase( "Fix" ) || itemCard.shipping_type.equalsIgnoreCase( "Percent" )) {
            d_final_line_total = 0;
        }
        tvlinetotal.setText(getString(R.string.Rs)+" "+String.format( "%.2f", d_final_line_total ));
        // Totals kept on the card for the footer: subtotal is quantity times untaxed unit price,
        // discounttotal is Utility.getdiscount over that subtotal, and taxtotal is Utility.gettax
        // on the subtotal minus that discount.
        itemCard.subtotal = d_cart_product_qty*d_main_price;
        itemCard.taxtotal = Utility.gettax(itemCard.subtotal- Utility.getdiscount(itemCard.subtotal,itemCard.discount_type,d_discount_value,d_cart_product_qty),d_final_tax_value);
        itemCard.discounttotal = Utility.getdiscount(itemCard.subtotal,itemCard.discount_type,d_discount_value,d_cart_product_qty);
        // shippingchargetotal is set only for Fix or Percent shipping and otherwise keeps its
        // previous value, which is 0 for a fresh card. Rows built in onPostExecute pass an empty
        // shipping type, so they take neither shipping branch.
        if (itemCard.shipping_type.equalsIgnoreCase( "Fix" ) || itemCard.shipping_type.equalsIgnoreCase( "Percent" )) {
            itemCard.shippingchargetotal = Utility.getshipping(d_line_total,itemCard.shipping_type,d_shipping_value,itemCard.multiply_type,d_multiply_value,d_cart_product_qty);
        }
        // finalsubtotal is the line total as shown, so it is what the footer's final total sums.
        itemCard.finalsubtotal = d_final_line_total;
        // The footer is recalculated on every row bind, so it reflects the cards bound so far.
        // Cards not yet bound add their initial zeros.
        updatetotalfooter();

    }

    /**
     * Sums the per-card totals over every adapter item and groups tax amounts by the raw tax_value
     * string. It rebuilds the tax lines and total labels inside totalfooter only when the final
     * total differs from the last one drawn.
     */
    private void updatetotalfooter() {


        // Parallel lists: cgst holds each distinct tax_value string in first-seen order and cgstv
        // the summed taxtotal at the same index. Example: rates "5", "18", "5" with taxes 10, 36,
        // 4 give ["5","18"] and [14.0, 36.0]. Matching is by string equality, so "5" and "5.0"
        // would form two groups.
        ArrayList<String> cgst = new ArrayList<>();
        ArrayList<Double> cgstv = new ArrayList<>();


        TextView tvfootersubtotal = totalfooter.findViewById(R.id.tvfootersubtotal);
        TextView tvfooterdiscount = totalfooter.findViewById(R.id.tvfooterdiscount);
        TextView tvfootershipping = totalfooter.findViewById(R.id.tvfootershipping);
        TextView tvfooterfinaltotal = totalfooter.findViewById(R.id.tvfooterfinaltotal);
        LinearLayout kktax = totalfooter.findViewById(R.id.kkdiscount);
        // The shipping row stays hidden whatever the sums are; it is set GONE here and again at
        // the end of the method.
        tvfootershipping.setVisibility(View.GONE);
        // Sums restart from zero because every call walks the whole adapter; adding onto the old
        // values would count each card again.
        footerfinaltotal=0;
        footershipping=0;
        footerdiscount=0;
        footertax=0;
        footersubtotal=0;
        for(int i=0;i<custom_item_card_adapter.getCount();i++){
            ItemCard itemCard = custom_item_card_adapter.getItem(i);
            if (itemCard != null) {
                footersubtotal=footersubtotal+itemCard.subtotal;
                footertax=footertax+itemCard.taxtotal;
                footerdiscount=footerdiscount+itemCard.discounttotal;
                footershipping=footershipping+itemCard.shippingchargetotal;
                footerfinaltotal=footerfinaltotal+itemCard.finalsubtotal;
                if(!cgst.contains(itemCard.tax_value)){
                    cgst.add(itemCard.tax_value);
                    cgstv.add (itemCard.taxtotal);
                } else {
                    double cgstttl = cgstv.get (cgst.indexOf(itemCard.tax_value));
                    cgstv.set(cgst.indexOf(itemCard.tax_value),cgstttl+itemCard.taxtotal);
                }

            }
        }



        // Rebuild only when the final total has changed, so repeated binds with the same total
        // keep the existing tax views. last_footerfinaltotal starts at 0, so a bill whose final
        // total sums to 0 leaves the labels as inflated.
        if(last_footerfinaltotal != footerfinaltotal){
            last_footerfinaltotal = footerfinaltotal;
            // Old tax lines are cleared first so repeated rebuilds do not stack duplicate lines.
            kktax.removeAllViews();


            // for this state id the tax is split into CGST and SGST halves
            if(state_id.equalsIgnoreCase( "1492" )){
                for(int k=0;k<cgst.size();k++){
                    View tax = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.sample_tax_line, null, false);
                    TextView tvx = tax.findViewById(R.id.tvx);
                    TextView tvy = tax.findViewById(R.id.tvy);
                    tvx.setText("CGST@"+String.format("%.2f", Utility.getdoble( cgst.get(k) )/2)+"%");
                    tvy.setText(getString(R.string.Rs)+" "+String.format("%.2f", cgstv.get(k)/2));
                    kktax.addView(tax);

                    View sgsttax = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.sample_tax_line, null, false);
                    TextView lblsgst = sgsttax.findViewById(R.id.tvx);
                    TextView tvsgst = sgsttax.findViewById(R.id.tvy);
                    lblsgst.setText("SGST@"+String.format("%.2f", Utility.getdoble( cgst.get(k) )/2)+"%");
                    tvsgst.setText(getString(R.string.Rs)+" "+String.format("%.2f", cgstv.get(k)/2));
                    kktax.addView(sgsttax);
                }
            }  else {
                for(int k=0;k<cgst.size();k++){
                    View tax = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.sample_tax_line, null, false);
                    TextView tvx = tax.findViewById(R.id.tvx);
                    TextView tvy = tax.findViewById(R.id.tvy);
                    tvx.setText("IGST@"+String.format("%.2f", Utility.getdoble( cgst.get(k) ))+"%");
                    tvy.setText(getString(R.string.Rs)+" "+String.format("%.2f", cgstv.get(k)));
                    kktax.addView(tax);
                }
            }

            // Money is formatted to two decimals with String.format, which uses the default
            // locale's decimal separator.
            tvfootersubtotal.setText(getString(R.string.Rs)+" "+String.format( "%.2f", footersubtotal ));
            tvfooterdiscount.setText(getString(R.string.Rs)+" "+String.format( "%.2f", footerdiscount ));
            tvfootershipping.setText(getString(R.string.Rs)+" "+String.format( "%.2f", footershipping ));
            tvfooterfinaltotal.setText(getString(R.string.Rs)+" "+String.format( "%.2f", footerfinaltotal ));
        }
        tvfootershipping.setVisibility(View.GONE);
    }

    /**
     * Fetches one page of the order. doInBackground posts user_id, order_id and offset as form
     * data and returns the raw body; onPostExecute parses it into header text and ItemCard rows. A
     * failed request stops loading, swaps the footer, hides progress and toasts a message, then
     * returns an empty string so onPostExecute returns at once.
     */
    private class GetOrderDetail extends AsyncTask<String, Void, String> {

        private final String TAG = GetOrderDetail.class.getSimpleName();
        /**
         * Stays empty unless a 200 response is read, which is how onPostExecute tells a failed
         * request apart.
         */
        private String result = "";

        @Override
        protected void onPreExecute() {

            // Handed to runOnUiThread because this task is started from the worker thread in
            // loadMoreListItems, and onPreExecute runs on the thread that calls execute.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {

            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url "+urls[0]);
                // The JSON object only collects the parameters. Utility.getPostDataString turns it
                // into the body written below, which matches the form-urlencoded content type.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", Utility.getuserid(BillActivity.this));
                jsonObject.put("order_id", selected_order);
                jsonObject.put("offset", line_no);

                Log.d(TAG, jsonObject.toString());

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Eight-second limits for connecting and for each read. Exceeding either throws
                // into the catch, which shows the server-not-responding toast.
                con.setReadTimeout(8000);
                con.setConnectTimeout(8000);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                // The body must be written and the stream closed before getResponseCode, which
                // sends the request and waits for the status.
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(jsonObject));

                writer.flush();
                writer.close();
                os.close();
                int responseCode = con.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));

                // Only HTTP 200 is read. Any other code leaves result empty and reports a
                // connection problem.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Lines are appended without separators, joining the body into one string;
                    // JSON parsing does not depend on the line breaks.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    br.close();
                    con.disconnect();

                } else {
                    // message_to_show is assigned before maketoast is handed over, so the toast
                    // shows this text.
                    loadingMore = false;
                    runOnUiThread(removefooter);
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch(Exception e){
                e.printStackTrace();
                loadingMore = false;
                runOnUiThread(removefooter);
                runOnUiThread(hideprogress);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            // Returns the collected body, or the empty initial value after any failure.
            return String.valueOf(result);
        }

        /**
         * A status of "1" fills the company block, the customer block and the product rows. Any
         * other status, or an empty product list, shows a dialog whose button closes the activity.
         * A parse error shows a toast and stops loading.
         */
        @Override
        protected void onPostExecute(String result){
            // An empty result means doInBackground has already reported the failure, so nothing
            // more is done here.
            if (result.isEmpty()) return;
            result = result.trim();
            Log.d(TAG, "onPostExecute: "+result);
            try {
                JSONObject obj  = new JSONObject(result);
                String status   = obj.optString("status");
                if(status.equalsIgnoreCase("1")){

                    // optJSONArray returns null for a missing key. The length call would then
                    // throw into the catch below, giving the generic error toast.
                    JSONArray jsonarray_company
                            = obj.optJSONArray("company_details");
                    if (jsonarray_company.length() > 0) {
                        // Every element overwrites the same fields, so the labels show the last
                        // element of company_details.
                        for(int m=0;m<jsonarray_company.length();m++){
                            JSONObject jsonobj_company = jsonarray_company.optJSONObject(m);

                            // it will get all values of JSONObject in string form
                             id = jsonobj_company.optString("id");
                             company_id = jsonobj_company.optString("company_id");
                             company_name = jsonobj_company.optString("company_name");
                             company_type_id = jsonobj_company.optString("company_type_id");
                             company_person = jsonobj_company.optString("company_person");
                             company_gstnin = jsonobj_company.optString("company_gstnin");
                             company_licence = jsonobj_company.optString("company_licence");
                             company_email = jsonobj_company.optString("company_email");
                             company_contact_no = jsonobj_company.optString("company_contact_no");
                             company_address = jsonobj_company.optString("company_address");
                             company_country = jsonobj_company.optString("company_country");
                             company_state = jsonobj_company.optString("company_state");
                             company_city = jsonobj_company.optString("company_city");
                             company_postal_code = jsonobj_company.optString("company_postal_code");
                             company_default_status = jsonobj_company.optString("company_default_status");
                             company_status = jsonobj_company.optString("company_status");
                             company_created_date = jsonobj_company.optString("company_created_date");
                             company_update_date = jsonobj_company.optString("company_update_date");
                             created_by = jsonobj_company.optString("created_by");
                             update_by = jsonobj_company.optString("update_by");
                        }

                        tvcompany_name.setText(company_name);
                        tvcompany_gst.setText("GST "+company_gstnin);
                        tvcompany_licence_no.setText("Lic "+company_licence);
                        tvcompany_address.setText(company_address+", "+company_city);
                        tvcompany_city_pin.setText(company_state+"-"+company_postal_code );
                        tvcompany_contact.setText(company_contact_no);
                        tvcompany_mail.setText(company_email);

                    }

                    JSONArray jsonarray_user = obj.optJSONArray("user_address");
                    // Besides the customer labels, this block sets the order id, date and status
                    // labels and the user's GSTIN and shop establishment id read through Utility.
                    // The id and date labels are filled but set GONE.
                    if (jsonarray_user.length() > 0) {
                        for(int m=0;m<jsonarray_user.length();m++){
                            JSONObject jsonobj_user = jsonarray_user.optJSONObject(m);

                            // it will get all values of JSONObject in string form
                            user_address_id = jsonobj_user.optString("user_address_id");
                            user_address_name = jsonobj_user.optString("user_address_name");
                            user_address_phone = jsonobj_user.optString("user_address_phone");
                            user_address_mobile = jsonobj_user.optString("user_address_mobile");
                            user_address_1 = jsonobj_user.optString("user_address_1");
                            user_address_2 = jsonobj_user.optString("user_address_2");
                            user_address_city = jsonobj_user.optString("user_address_city");
                            user_address_postalcode = jsonobj_user.optString("user_address_postalcode");
                            user_address_default = jsonobj_user.optString("user_address_default");
                            country_name = jsonobj_user.optString("country_name");
                            state_name = jsonobj_user.optString("state_name");
                            // state_id is read here, before returnRes hands the product rows to
                            // the adapter, so updatetotalfooter sees it when choosing split or
                            // full-rate tax lines.
                            state_id = jsonobj_user.optString("user_address_state_id");

                        }

                        tvcustomername.setText(user_address_name);
                        tvcustomeraddress.setText(user_address_1+",\n"+user_address_2+",\n"+
                                user_address_city+", "+state_name+", "+country_name+" - "+user_address_postalcode);
                        tvcustomerphone.setText("Mo: "+user_address_mobile);

                        tvorderno.setText("Order Id: "+selected_unic_id);
                        tvorderno.setVisibility(View.GONE);
                        tvorderdate.setText("Date : "+selected_order_date);
                        tvorderdate.setVisibility(View.GONE);
                        // The status text and its colour are fixed here, not read from the
                        // response.
                        tvstatus.setText("Status: "+"Paid");
                        tvstatus.setTextColor(ContextCompat.getColor(BillActivity.this, R.color.green));
                        tvshopstablishmentid.setText("S. Id: "+Utility.getusershopestablishmentid(BillActivity.this));
                        tvgstno.setText("GSTIN: "+Utility.getusergstn(BillActivity.this));

                        // Each label is hidden when Utility.checknull of the stored value equals
                        // the empty string.
                        tvgstno.setVisibility(Utility.checknull(Utility.getusergstn(BillActivity.this)).equalsIgnoreCase("")?View.GONE:View.VISIBLE);
                        tvshopstablishmentid.setVisibility(Utility.checknull(Utility.getusershopestablishmentid(BillActivity.this)).equalsIgnoreCase("")?View.GONE:View.VISIBLE);

                    }
                    JSONArray jsonarray_products_list
                            = obj.optJSONArray("order_product_list");

                    // A new list replaces the previous page's rows. returnRes appends this list to
                    // the adapter, so the adapter keeps every page while itemcarditem holds only
                    // the latest.
                    itemcarditem = new ArrayList<>();
                    if (jsonarray_products_list.length() > 0) {

                        for(int m=0;m<jsonarray_products_list.length();m++){
                            JSONObject jsonobj_products_list = jsonarray_products_list.optJSONObject(m);
                            Log.d(TAG, "post: "+jsonobj_products_list);
                            // it will get all values of JSONObject in string form
                            String id = jsonobj_products_list.optString("id");
                            String sale_product_id = jsonobj_products_list.optString("sale_product_id");
                            String sale_id = jsonobj_products_list.optString("sale_id");
                            String sale_uid = jsonobj_products_list.optString("sale_uid");
                            String product_id = jsonobj_products_list.optString("product_id");
                            String product_title = jsonobj_products_list.optString("product_title");
                            String product_thumb_img = jsonobj_products_list.optString("product_thumb_img");
                            String product_tax_type = jsonobj_products_list.optString("product_tax_type");
                            String product_tax_id = jsonobj_products_list.optString("product_tax_id");
                            String product_tax_name = jsonobj_products_list.optString("product_tax_name");
                            String product_tax_value = jsonobj_products_list.optString("product_tax_value");
                            String product_discount_id = jsonobj_products_list.optString("product_discount_id");
                            String product_discount_name = jsonobj_products_list.optString("product_discount_name");
                            String product_discount_type = jsonobj_products_list.optString("product_discount_type");
                            String product_discount_value = jsonobj_products_list.optString("product_discount_value");
                            String product_discount_amount = jsonobj_products_list.optString("product_discount_amount");
                            String product_discount_start_date = jsonobj_products_list.optString("product_discount_start_date");
                            String product_discount_end_date = jsonobj_products_list.optString("product_discount_end_date");
                            String product_org_sale_price = jsonobj_products_list.optString("product_org_sale_price");
                            String product_price_nt = jsonobj_products_list.optString("product_price_nt");
                            String product_tax_amount = jsonobj_products_list.optString("product_tax_amount");
                            String product_price = jsonobj_products_list.optString("product_price");
                            String product_qty = jsonobj_products_list.optString("product_qty");
                            String product_sub_total = jsonobj_products_list.optString("product_sub_total");
                            String product_sub_total_nt = jsonobj_products_list.optString("product_sub_total_nt");
                            String product_cgst_tax_value = jsonobj_products_list.optString("product_cgst_tax_value");
                            String product_cgst_tax_amount = jsonobj_products_list.optString("product_cgst_tax_amount");
                            String product_sgst_tax_value = jsonobj_products_list.optString("product_sgst_tax_value");
                            String product_sgst_tax_amount = jsonobj_products_list.optString("product_sgst_tax_amount");
                            String product_igst_tax_value = jsonobj_products_list.optString("product_igst_tax_value");
                            String product_igst_tax_amount = jsonobj_products_list.optString("product_igst_tax_amount");
                            String created_date = jsonobj_products_list.optString("created_date");
                            String sync_date_time = jsonobj_products_list.optString("sync_date_time");
                            // product_attributes is read as a string and parsed again as a JSON
                            // array. A missing key gives an empty string from optString, which
                            // fails to parse and lands in the catch.
                            JSONArray product_attributes = new JSONArray( jsonobj_products_list.optString("product_attributes"));
                            String attr = "";
                            if(product_attributes.length() > 0) {

                                // getString throws for a missing key, unlike the opt calls above,
                                // so each attribute object must carry all five keys or the whole
                                // response goes to the catch.
                                for (int i = 0; i < product_attributes.length(); i++) {
                                    JSONObject row = product_attributes.getJSONObject(i);
                                    String attributes_name = row.getString("attributes_name");
                                    String attributes_id = row.getString("attributes_id");
                                    String attributes_value_id = row.getString("attributes_value_id");
                                    String attributes_value = row.getString("attributes_value");
                                    String attributes_price = row.getString("attributes_price");
                                    attr = attr+attributes_name+":"+attributes_value+", ";
                                }
                                // Drops the trailing comma and space: two attributes build
                                // "Color:Red, Size:M, ", which becomes "Color:Red, Size:M".
                                attr = attr.substring( 0,attr.length()-2 );
                            }

                            Log.d(TAG, "product_org_sale_price: "+product_org_sale_price);
                            Log.d(TAG, "product_price_nt: "+product_price_nt);
                            Log.d(TAG, "product_price: "+product_price);

                            // Arguments are positional. product_price becomes main_price, which
                            // updatecartdata prices from, and product_qty becomes the quantity.
                            // Discount type and value and tax value keep their meaning, and every
                            // shipping and multiply field is passed empty.
                            itemcarditem.add(new ItemCard(
                                    sale_uid,
                                    product_id,
                                    product_title,
                                    "",
                                    product_thumb_img,
                                    "",
                                    product_price,
                                    product_price_nt,
                                    product_sub_total,
                                    product_discount_value,
                                    product_discount_name,
                                    product_discount_type,
                                    product_tax_name,
                                    product_tax_value,
                                    product_qty,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    attr
                            ));


                        }
                        // Rows are handed to returnRes first. The offset then moves on by the page
                        // size of 10, loadingMore ends false so no further page is requested, and
                        // the footer and progress are updated.
                        runOnUiThread(returnRes);
                        // For example, 0 becomes 10, which makes removefooter add the totals
                        // footer instead of leaving the list without one.
                        line_no = line_no+10;
                        loadingMore = true;
                        loadingMore = false;
                        runOnUiThread(removefooter);
                        runOnUiThread(hideprogress);
                    } else {
                        // An empty product list ends loading and shows a cancelable dialog; its Ok
                        // button closes the activity.
                        loadingMore = false;
                        runOnUiThread(removefooter);
                        new AlertDialog.Builder(BillActivity.this)
                                .setMessage("No product found in this order")
                                .setCancelable(true)
                                .setNeutralButton(
                                        "Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    final DialogInterface dialog,
                                                    final int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        }
                                ).create().show();
                    }
                }else {
                    // A status other than "1" takes the same dialog path as an empty product list.
                    loadingMore = false;
                    runOnUiThread(removefooter);
                    new AlertDialog.Builder(BillActivity.this)
                            .setMessage("No product found in this order")
                            .setCancelable(true)
                            .setNeutralButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    }
                            ).create().show();
                }
            } catch (Exception e) {
                // Any JSON or parsing failure, including missing arrays or attribute keys, stops
                // loading and shows a generic toast through Utility.maketoast.
                loadingMore = false;
                runOnUiThread(removefooter);
                runOnUiThread(hideprogress);
                Utility.maketoast(BillActivity.this,"Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }
    /**
     * Backed by the list passed in. With a resource id of 0, getView inflates its own item_bill
     * row rather than using ArrayAdapter's default text views.
     */
    private class CustomItemCardAdapter extends ArrayAdapter<ItemCard> {

        CustomItemCardAdapter(@NonNull Context context, @NonNull ArrayList<ItemCard> feed) {
            super(context, 0, feed);
        }

        @NonNull
        @Override
        public View getView(int position, View cv, @NonNull ViewGroup parent) {

            ItemCard itemCard = getItem(position);

            // this condition Checks if an existing view is being reused, otherwise inflate the view
            if (cv == null) {
                cv = LayoutInflater.from(getContext()).inflate(R.layout.item_bill, parent, false);
            }

            // Each bind re-runs the pricing and the footer update, which keeps the footer totals
            // in step with the rows that have been shown.
            if(itemCard!=null){
                updatecartdata(itemCard, cv);
            }

            return cv;
        }
    }

    /**
     * Clearing updatedata makes a late returnRes or removefooter skip its view work after the
     * activity is gone. The network task is not cancelled here.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        updatedata = false;
    }

    /**
     * One bill line: string fields as received from the server, plus double totals that
     * updatecartdata fills and updatetotalfooter sums.
     */
    class ItemCard{
        String cart_id,
                cart_product_id,
                product_title,
                product_formula,
                product_thumb_img,
                cart_category_id,
                main_price,
                cart_final_price,
                cart_sub_total,
                discount_value,
                discount_name,
                discount_type,
                tax_name,
                tax_value,
                cart_product_qty,
                shipping_name,
                shipping_type,
                shipping_value,
                multiply_type,
                multiply_value,
                att;
        /**
         * These start at 0 and only hold real values after the card has been bound at least once.
         */
        double subtotal = 0,
                taxtotal = 0,
                discounttotal = 0,
                shippingchargetotal = 0,
                finalsubtotal = 0;
        /**
         * Stores all 21 strings positionally, so callers must pass them in exactly this order; no
         * parsing happens here. att, discount_type and shipping_type must be non-null, because
         * updatecartdata calls equalsIgnoreCase on them.
         */
        ItemCard(String cart_id, String cart_product_id, String product_title, String product_formula, String product_thumb_img, String cart_category_id, String main_price, String cart_final_price, String cart_sub_total, String discount_value, String discount_name, String discount_type, String tax_name, String tax_value, String cart_product_qty, String shipping_name, String shipping_type, String shipping_value, String multiply_type, String multiply_value, String att) {
            this.cart_id = cart_id;
            this.cart_product_id = cart_product_id;
            this.product_title = product_title;
            this.product_formula = product_formula;
            this.product_thumb_img = product_thumb_img;
            this.cart_category_id = cart_category_id;
            this.main_price = main_price;
            this.cart_final_price = cart_final_price;
            this.cart_sub_total = cart_sub_total;
            this.discount_value = discount_value;
            this.discount_name = discount_name;
            this.discount_type = discount_type;
            this.tax_name = tax_name;
            this.tax_value = tax_value;
            this.cart_product_qty = cart_product_qty;
            this.shipping_name = shipping_name;
            this.shipping_type = shipping_type;
            this.shipping_value = shipping_value;
            this.multiply_type = multiply_type;
            this.multiply_value = multiply_value;
            this.att =att;
        }
    }

}
