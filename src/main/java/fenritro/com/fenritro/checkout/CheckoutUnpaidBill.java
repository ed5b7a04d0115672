/*
 * onCreate builds the list with a footer, labels Pay from Utility.getorderfinalamount and, when
 * online, runs GetBill, which posts the cart and address requests in one background step. Its
 * onPostExecute turns cart_details into UnPaidOrderItem lines, prices each with priceline, sums
 * them with updatetotalfooter and fills in the address whose id equals billing_address_id. Pay
 * hands the stored amount to the gateway; on success PlaceOrder posts it with the transaction id
 * and opens PaymentStatus. The Runnables and message_to_show carry progress and toast changes to
 * the UI thread.
 */
package fenritro.com.fenritro.checkout;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.payumoney.core.PayUmoneyGateway;
import com.payumoney.core.response.ConnectionError;

import java.util.ArrayList;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.PaymentStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.UnPaidOrderItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart as the unpaid bill: its lines (getCartList) with the same totals as MyCart, the
 * delivery address "billing_address_id" (showUserAddressList) and Pay, which pays
 * Utility.getorderfinalamount through the payment gateway. Paid: the order is placed (placeOrder)
 * and PaymentStatus shows success; not paid: PaymentStatus shows the gateway's error.
 */
public class CheckoutUnpaidBill extends AppCompatActivity {
    private static final String TAG = "CheckoutUnpaidBill";
    ListView listunpaiditem;
    View totalfooter;
    TextView tvbillname, tvbilladdress, tvbillphone;
    ProgressBar unpaid_bill_progress;
    LinearLayout unpaid_bill_form;
    /**
     * message_to_show is written by post on a worker thread and read by maketoast on the UI
     * thread. billing_address_id comes from the intent and picks both the address shown and the
     * one sent with the order.
     */
    String message_to_show = "", billing_address_id = "";
    /**
     * Backing list of adapter; GetBill's onPostExecute clears and refills it, then notifies the
     * adapter.
     */
    ArrayList<UnPaidOrderItem> itemcarditem = new ArrayList<>();
    ArrayAdapter<UnPaidOrderItem> adapter;

    /**
     * Posted with runOnUiThread; when called from onPreExecute or onPostExecute, already on the UI
     * thread, they run at once.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            unpaid_bill_progress.setVisibility(View.VISIBLE);
            unpaid_bill_form.setVisibility(View.GONE);
        }
    };
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            unpaid_bill_progress.setVisibility(View.GONE);
            unpaid_bill_form.setVisibility(View.VISIBLE);
        }
    };
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(CheckoutUnpaidBill.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_unpaid_bill);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Bundle extras = getIntent().getExtras();
        billing_address_id = extras != null ? Utility.checknull(extras.getString("billing_address_id")) : "";

        tvbillname = (TextView) findViewById(R.id.tvbillname);
        tvbilladdress = (TextView) findViewById(R.id.tvbilladdress);
        tvbillphone = (TextView) findViewById(R.id.tvbillphone);
        unpaid_bill_progress = (ProgressBar) findViewById(R.id.unpaid_bill_progress);
        unpaid_bill_form = (LinearLayout) findViewById(R.id.unpaid_bill_form);
        listunpaiditem = (ListView) findViewById(R.id.listunpaiditem);
        // Inflated once and added as a footer, so updatetotalfooter can rewrite its views in place
        // after each load.
        totalfooter = LayoutInflater.from(this).inflate(R.layout.item_footer_mycart, null, false);
        listunpaiditem.addFooterView(totalfooter);
        // Resource 0 is never used, because getView inflates item_bill itself; showline refills
        // recycled rows.
        adapter = new ArrayAdapter<UnPaidOrderItem>(this, 0, itemcarditem) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bill, parent, false);
                showline(getItem(position), convertView);
                return convertView;
            }
        };
        listunpaiditem.setAdapter(adapter);

        // Read once, so the label, the amount given to the gateway and the paid_amount posted to
        // placeOrder are the same string, whatever the footer later shows.
        final String amount = Utility.getorderfinalamount(this);
        Button bpay = (Button) findViewById(R.id.bpay);
        // getdoble parses the stored amount and %.2f fixes two decimals, so "1234.5" is shown as
        // 1234.50 after the currency sign.
        bpay.setText(getString(R.string.pay) + " " + getString(R.string.Rs) + " " + String.format("%.2f", Utility.getdoble(amount)));
        bpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!new ConnectionStatus(CheckoutUnpaidBill.this).isconnected())
                    return;
                // Success hands the gateway's transaction id to PlaceOrder. Failure opens
                // PaymentStatus with status "f" and the error text, and closes this screen.
                PayUmoneyGateway.startPayment(amount, new PayUmoneyGateway.PaymentListener() {
                    @Override
                    public void onPaymentSuccess(String transactionId) {
                        new PlaceOrder(transactionId, amount).execute("https://shop.example/webservice/category/placeOrder");
                    }

                    @Override
                    public void onPaymentFailure(ConnectionError error) {
                        Intent intent = new Intent(CheckoutUnpaidBill.this, PaymentStatus.class);
                        intent.putExtra("status", "f");
                        intent.putExtra(Utility.KEY_CALL_FROM, "checkout");
                        intent.putExtra("message", error.toString());
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        // Offline, no request is made, so the list, footer and address stay empty.
        if (new ConnectionStatus(this).isconnected())
            new GetBill().execute("https://shop.example/webservice/category/getCartList",
                    "https://shop.example/webservice/category/showUserAddressList");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Works out one line's totals, by the rules of MyCart.updatecartdata. */
    private void priceline(UnPaidOrderItem item) {
        double tax = Utility.getdoble(item.tax_value), disc = Utility.getdoble(item.discount_value),
                qty = Utility.getdoble(item.cart_product_qty), price = Utility.getdoble(item.main_price);
        double finalprice = isdiscounted(item) ? Utility.applytax(Utility.applydiscount(price, item.discount_type, disc), tax)
                : Utility.applytax(price, tax);
        item.cart_final_price = String.valueOf(finalprice);
        // From here finalprice is the line amount, so shipping is worked out on the multiplied
        // amount, not the unit price.
        finalprice = finalprice * qty;
        double shipval = Utility.getdoble(item.shipping_value), mulval = Utility.getdoble(item.multiply_value);
        // Any other shipping type adds no shipping to the line.
        if (item.shipping_type.equalsIgnoreCase("Fix") || item.shipping_type.equalsIgnoreCase("Percent")) {
            item.shippingchargetotal = Utility.getshipping(finalprice, item.shipping_type, shipval, item.multiply_type, mulval, qty);
            finalprice = Utility.applyshipping(finalprice, item.shipping_type, shipval, item.multiply_type, mulval, qty);
        }
        // Uses the pre-tax unit price: qty 2 at 100 gives 200, whatever the discount or shipping.
        item.subtotal = qty * price;
        item.discounttotal = Utility.getdiscount(item.subtotal, item.discount_type, disc, qty);
        item.taxtotal = Utility.gettax(item.subtotal - item.discounttotal, tax);
        item.finalsubtotal = finalprice;
    }

    private static boolean isdiscounted(UnPaidOrderItem item) {
        // Only these two types count as a discount; anything else, including "", prices the line
        // at full price.
        return item.discount_type.equalsIgnoreCase("Fix") || item.discount_type.equalsIgnoreCase("Percent");
    }

    /** Shows one line, priced by priceline. */
    private void showline(UnPaidOrderItem item, View v) {
        TextView tvprice = (TextView) v.findViewById(R.id.tvprice);
        TextView tvdiscountprice = (TextView) v.findViewById(R.id.tvdiscountprice);
        ((TextView) v.findViewById(R.id.tvproductname)).setText(item.product_title);
        ((TextView) v.findViewById(R.id.tvatt)).setText(item.att);
        // att is "" when the product has no attributes, and the row then hides that text.
        v.findViewById(R.id.tvatt).setVisibility(item.att.equals("") ? View.GONE : View.VISIBLE);
        // This price is the unit price with tax but without discount; the discounted one is
        // cart_final_price, set by priceline.
        tvprice.setText(getString(R.string.Rs) + " " + String.format("%.2f",
                Utility.applytax(Utility.getdoble(item.main_price), Utility.getdoble(item.tax_value))));
        String discount_text = "";
        if (isdiscounted(item)) {
            tvprice.setPaintFlags(tvprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvdiscountprice.setText(getString(R.string.Rs) + " " + String.format("%.2f", Utility.getdoble(item.cart_final_price)));
            discount_text = item.discount_type.equalsIgnoreCase("Fix") ? "Disc: " + getString(R.string.Rs) + " " + Utility.getdoble(item.discount_value) + ", "
                    : "Disc: " + Utility.getdoble(item.discount_value) + "%, ";
        }
        tvdiscountprice.setVisibility(isdiscounted(item) ? View.VISIBLE : View.GONE);
        ((TextView) v.findViewById(R.id.tvdiscountgst)).setText(discount_text + "Tax: " + item.tax_value + "%");
        ((TextView) v.findViewById(R.id.tvquantity)).setText("" + (int) Utility.getdoble(item.cart_product_qty));
        ((TextView) v.findViewById(R.id.tvlinetotal)).setText(getString(R.string.Rs) + " " + String.format("%.2f", item.finalsubtotal));
    }

    /** Sums the lines into the footer; tax per rate as CGST and SGST halves in state 1492, else IGST. */
    private void updatetotalfooter() {
        double subtotal = 0, taxtotal = 0, discount = 0, finaltotal = 0;
        ArrayList<String> tax = new ArrayList<>();
        ArrayList<Double> taxamount = new ArrayList<>();
        for (UnPaidOrderItem item : itemcarditem) {
            subtotal += item.subtotal;
            taxtotal += item.taxtotal;
            discount += item.discounttotal;
            finaltotal += item.finalsubtotal;
            int at = tax.indexOf(item.tax_value);
            if (at < 0) {
                tax.add(item.tax_value);
                taxamount.add(item.taxtotal);
            } else {
                taxamount.set(at, taxamount.get(at) + item.taxtotal);
            }
        }
        LinearLayout kkdiscount = (LinearLayout) totalfooter.findViewById(R.id.kkdiscount);
        // Cleared first because each load rebuilds the tax rows; without it a second load would
        // add them twice.
        kkdiscount.removeAllViews();
        boolean split = Utility.getuserstateid(this).equalsIgnoreCase("1492");
        for (int i = 0; i < tax.size(); i++) {
            double rate = Utility.getdoble(tax.get(i));
            for (String name : split ? new String[]{"CGST", "SGST"} : new String[]{"IGST"}) {
                View row = LayoutInflater.from(this).inflate(R.layout.sample_tax_line_white, kkdiscount, false);
                ((TextView) row.findViewById(R.id.tvx)).setText(name + "@" + (split ? rate / 2 : rate) + "%");
                ((TextView) row.findViewById(R.id.tvy)).setText(getString(R.string.Rs) + " " + String.format("%.2f", split ? taxamount.get(i) / 2 : taxamount.get(i)));
                kkdiscount.addView(row);
            }
        }
        ((TextView) totalfooter.findViewById(R.id.tvfootersubtotal)).setText(getString(R.string.Rs) + " " + String.format("%.2f", subtotal));
        ((TextView) totalfooter.findViewById(R.id.tvfootertax)).setText(getString(R.string.Rs) + " " + String.format("%.2f", taxtotal));
        ((TextView) totalfooter.findViewById(R.id.tvfooterdiscount)).setText(getString(R.string.Rs) + " " + String.format("%.2f", discount));
        ((TextView) totalfooter.findViewById(R.id.tvfooterfinaltotal)).setText(getString(R.string.Rs) + " " + String.format("%.2f", finaltotal));
    }

    /** Posts params to url and returns the body, or "" after a toast when the call fails. */
    private String post(String url, JSONObject params) {
        // Called on a worker thread, so the toast text is stored and shown through runOnUiThread.
        // The "" it returns on failure makes the callers' new JSONObject throw, which sends them
        // to their catch blocks.
        try {
            Log.d(TAG, "post: url " + url + " " + params);
            String body = Utility.post(url, params);
            if (body != null)
                return body;
            message_to_show = "Sorry!! connection problem..";
        } catch (Exception e) {
            e.printStackTrace();
            message_to_show = "Sorry!! sever not responding..";
        }
        runOnUiThread(maketoast);
        return "";
    }

    /** Fetches the cart lines and the user's delivery addresses. */
    private class GetBill extends AsyncTask<String, Void, String[]> {
        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(String... urls) {
            try {
                JSONObject cart = new JSONObject();
                cart.put("user_id", Utility.getuserid(CheckoutUnpaidBill.this));
                cart.put("offset", 0);
                cart.put("type_id", Utility.getusertypeId(CheckoutUnpaidBill.this));
                JSONObject address = new JSONObject();
                address.put("user_id", Utility.getuserid(CheckoutUnpaidBill.this));
                // Only addresses of type "D" are requested; billing_address_id is shown only if it
                // is among them.
                address.put("user_address_type", "D");
                // The two calls run one after the other on this worker; a failed first call still
                // lets the second run, and each gives "" on failure.
                return new String[]{post(urls[0], cart), post(urls[1], address)};
            } catch (Exception e) {
                // Only building the JSON can throw here, since post catches its own errors.
                return new String[]{"", ""};
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                // An empty result throws here, so nothing is filled in, but the catch still lets
                // the progress be hidden below.
                JSONObject cart = new JSONObject(result[0].trim());
                // Any status other than "1" gives an empty cart instead of an error.
                JSONArray lines = cart.optString("status").equals("1") ? cart.optJSONArray("cart_details") : new JSONArray();
                itemcarditem.clear();
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject o = lines.optJSONObject(i);
                    // attributes_list holds a JSON array as a string; entries {Size, M} and
                    // {Colour, Red} give "Size:M, Colour:Red".
                    JSONArray attributes = new JSONArray(o.optString("attributes_list"));
                    String att = "";
                    for (int j = 0; j < attributes.length(); j++)
                        att += (j > 0 ? ", " : "") + attributes.getJSONObject(j).getString("attributes_name") + ":"
                                + attributes.getJSONObject(j).getString("attributes_value");
                    // An empty tax_value falls back to hsn_tax_value.
                    String taxvalue = Utility.checknull(o.optString("tax_value")).equals("") ? o.optString("hsn_tax_value") : o.optString("tax_value");
                    double price = Utility.getdoble(o.optString("product_perticular_price"));
                    // A tax-inclusive price ("0") is brought back to its pre-tax amount, as in MyCart.
                    if (o.optString("product_tax_type").equalsIgnoreCase("0"))
                        price = price * 100 / (Utility.getdoble(taxvalue) + 100);
                    itemcarditem.add(new UnPaidOrderItem(o.optString("cart_id"), o.optString("cart_product_id"),
                            o.optString("product_title"), o.optString("measurement_list"), o.optString("product_thumb_img"), "",
                            String.valueOf(price), "", o.optString("cart_sub_total"), Utility.checknull(o.optString("discount_value")),
                            Utility.checknull(o.optString("discount_name")), Utility.checknull(o.optString("discount_type")),
                            "GST", String.valueOf(Utility.getdoble(taxvalue)), o.optString("cart_product_qty"), o.optString("shipping_name"),
                            o.optString("shipping_type"), o.optString("shipping_value"), o.optString("shipping_multiply_type"),
                            o.optString("shipping_multiply_value"), att));
                }
                // Pricing runs before the footer and the notify, since both read the totals that
                // priceline sets.
                for (UnPaidOrderItem item : itemcarditem)
                    priceline(item);
                updatetotalfooter();
                adapter.notifyDataSetChanged();
                JSONObject addresses = new JSONObject(result[1].trim());
                JSONArray list = addresses.optJSONArray("user_address");
                // The loop keeps the last matching address; with no match the bill fields stay as
                // they were.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject address = list.optJSONObject(i);
                    if (address.optString("user_address_id").equals(billing_address_id)) {
                        tvbillname.setText(address.optString("user_address_name"));
                        tvbilladdress.setText(address.optString("user_address_1") + ", " + address.optString("user_address_2") + ", "
                                + address.optString("user_address_city") + ", " + address.optString("state_name") + ", "
                                + address.optString("country_name") + " - " + address.optString("user_address_postalcode"));
                        tvbillphone.setText("Mo: " + address.optString("user_address_mobile"));
                    }
                }
            } catch (Exception e) {
                Utility.maketoast(CheckoutUnpaidBill.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Reached after success and after a caught error alike, so the form always comes back.
            runOnUiThread(hideprogress);
        }
    }

    /** Places the order from the cart with the gateway's transaction id, then shows PaymentStatus. */
    private class PlaceOrder extends AsyncTask<String, Void, String> {
        /**
         * paid_amount is the amount string the Pay button showed, sent unchanged.
         */
        private final String transaction_id, paid_amount;

        PlaceOrder(String transaction_id, String paid_amount) {
            this.transaction_id = transaction_id;
            this.paid_amount = paid_amount;
        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                JSONObject postdata = new JSONObject();
                postdata.put("user_id", Utility.getuserid(CheckoutUnpaidBill.this));
                postdata.put("billing_address_id", billing_address_id);
                postdata.put("transaction_id", transaction_id);
                postdata.put("paid_amount", paid_amount);
                return post(urls[0], postdata);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only status "1" opens PaymentStatus and closes this screen; any other reply
                // leaves the bill open with a toast.
                if (new JSONObject(result.trim()).optString("status").equals("1")) {
                    Intent intent = new Intent(CheckoutUnpaidBill.this, PaymentStatus.class);
                    intent.putExtra("status", "s");
                    intent.putExtra(Utility.KEY_CALL_FROM, "checkout");
                    startActivity(intent);
                    finish();
                } else {
                    Utility.maketoast(CheckoutUnpaidBill.this, "Something went wrong.");
                }
            } catch (Exception e) {
                Utility.maketoast(CheckoutUnpaidBill.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Runs for every outcome; after success the screen is already finishing.
            runOnUiThread(hideprogress);
        }
    }
}
