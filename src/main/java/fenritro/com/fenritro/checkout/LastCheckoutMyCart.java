/*
 * Shows the user's cart as held on the server, lets them change quantities or remove lines, and
 * totals the cart before moving on to the order summary. On creation the local cart table is
 * emptied. A chain of GetCartList requests then pages through the cart by offset; each page
 * refills the local table and appends rows to the adapter. The chain ends on an empty page or a
 * failure, and the loading footer is then swapped for the totals and coupon footers or for a
 * continue-shopping footer. Each row is drawn by updatecartdata, which also stores that line's
 * totals on its ModelMyCart and resums the footer through updatetotalfooter. Quantity changes go
 * through UpdateToCart and removals through RemoveToCart; both post to the server and touch the
 * local table only after a status "1" reply.
 */
package fenritro.com.fenritro.checkout;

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
import android.widget.ListView;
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

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.model.ModelMyCart;
import fenritro.com.fenritro.table.DataHandlerCart;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastCheckoutMyCart extends AppCompatActivity {
    /**
     * True from the moment a page request is started until returnRes has appended that page;
     * together with loadingMore it keeps a second page request from starting while one is pending.
     */
    boolean loading=false;
    /**
     * Whether another page may still exist; an empty page, a status other than "1", an HTTP error
     * or an exception clears it, which ends the paging chain.
     */
    boolean loadingMore=true;
    /**
     * Offset sent to getCartList. It grows by 10 after each non-empty page, so after three pages
     * the next request asks for offset 30. It also tells removefooter whether any non-empty page
     * arrived (non-zero) or none did (zero).
     */
    int line_no=0;
    ListView listView;
    View footerView, totalfooter, couponfooter;
    ProgressBar cart_progress;
    RelativeLayout form_cart;
    /**
     * Holds only the page most recently parsed. onCreate hands its first instance to the adapter,
     * which keeps it as its backing list, and GetCartList replaces the field with a fresh list for
     * each page. returnRes therefore copies rows into the adapter's own list instead of adding
     * them twice to the same one.
     */
    ArrayList<ModelMyCart> itemcarditem = new ArrayList<>();
    CustomItemCardAdapter custom_item_card_adapter;
    /**
     * Text read by maketoast; the worker thread sets it just before posting maketoast.
     */
    String message_to_show = "";
    /**
     * Cleared in onDestroy; each view-changing Runnable below checks it, so results arriving after
     * the activity is destroyed change no views.
     */
    private boolean updatedata = true;
    View footer_continue_shopping;
    TextView tvproceedtocheckout;
    /**
     * Cart totals rebuilt by updatetotalfooter from every adapter row; footerfinaltotal is what
     * the proceed button saves as the order amount.
     */
    double footersubtotal = 0.0, footertax = 0.0, footerdiscount = 0.0, footershipping = 0.0, footerfinaltotal = 0.0;


    /**
     * Runs on a plain worker thread, started from onCreate and again after each non-empty page,
     * and starts GetCartList for the current line_no offset. With no connection reported it starts
     * nothing, so no further page is requested and loading stays true.
     */
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {
            ConnectionStatus con = new ConnectionStatus(LastCheckoutMyCart.this);
            if (con.isconnected()) {
                new GetCartList().execute("https://shop.example/webservice/category/getCartList");
            }
        }
    };

    /**
     * Appends the last parsed page to the adapter and clears loading. When posted from
     * onPostExecute it runs at once, because that is already the UI thread, so loading is false
     * again before the next-page check that follows the post.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                if (itemcarditem != null && itemcarditem.size() > 0) {
                    for (int i = 0; i < itemcarditem.size(); i++) {
                        custom_item_card_adapter.add(itemcarditem.get(i));
                    }
                }
                custom_item_card_adapter.notifyDataSetChanged();
                loading = false;
            }
        }
    };

    /**
     * Swaps the spinner footer for the final footers. After at least one non-empty page these are
     * the totals and coupon footers; otherwise it is the continue-shopping footer, and the proceed
     * button is hidden.
     */
    private Runnable removefooter = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                listView.removeFooterView(footerView);
                if (line_no != 0) {
                    listView.addFooterView(totalfooter);
                    listView.addFooterView(couponfooter);
                } else {
                    listView.addFooterView(footer_continue_shopping);
                    tvproceedtocheckout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Hides the whole cart form behind the progress bar while a quantity change or removal is
     * pending.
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
     * Shows whatever message_to_show holds at the moment it runs.
     */
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                Toast.makeText(LastCheckoutMyCart.this, message_to_show, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_mycart);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The local cart table is emptied here and refilled item by item by GetCartList, so it
        // holds only rows re-inserted from the server's pages plus the changes made on this
        // screen.
        DataHandlerCart dataHandlerCart = new DataHandlerCart(LastCheckoutMyCart.this);
        dataHandlerCart.open();
        dataHandlerCart.delete_all();
        dataHandlerCart.close();
        form_cart = (RelativeLayout) findViewById(R.id.form_cart);
        cart_progress = (ProgressBar) findViewById(R.id.cart_progress);
        listView = (ListView) findViewById(R.id.list_mycart);
        // Footers are inflated once without a parent and later added or removed by removefooter.
        LayoutInflater inflaterfooter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflaterfooter.inflate(R.layout.item_footer_loading, null, false);
        totalfooter = inflaterfooter.inflate(R.layout.item_footer_mycart, null, false);
        couponfooter = inflaterfooter.inflate(R.layout.item_footer_coupon, null, false);
        footer_continue_shopping = inflaterfooter.inflate(R.layout.item_footer_continue_shopping, null, false);
        tvproceedtocheckout = (TextView) findViewById(R.id.tvproceedtocheckout);

        itemcarditem = new ArrayList<>();
        custom_item_card_adapter = new CustomItemCardAdapter(LastCheckoutMyCart.this, itemcarditem);

        // Resets paging so the first request asks for offset 0 and may start.
        loadingMore = true;
        updatedata = true;
        loading = false;
        line_no = 0;

        // The spinner footer stays until removefooter replaces it.
        listView.addFooterView(footerView);
        listView.setAdapter(custom_item_card_adapter);

        tvproceedtocheckout.setVisibility(View.GONE);

        // loading is set before the thread starts, so the flag is already true while the request
        // is pending.
        if (!loading && loadingMore) {
            Thread thread = new Thread(null, loadMoreListItems);
            loading = true;
            thread.start();
        }

        tvproceedtocheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectionStatus con = new ConnectionStatus(LastCheckoutMyCart.this);
                if (con.isconnected()) {
                    // Saves the footer's final total as a plain double string (150.0 becomes
                    // "150.0") and then opens the order summary; with no connection the tap does
                    // nothing.
                    Utility.setorderfinalamount(LastCheckoutMyCart.this, String.valueOf(footerfinaltotal));
                    startActivity(new Intent(LastCheckoutMyCart.this, OrderSummeryActivity.class));
                }
            }
        });
        ((TextView) footer_continue_shopping.findViewById(R.id.bcontinue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty cart offers a way back to the main screen from its footer.
                startActivity(new Intent(LastCheckoutMyCart.this, MainActivity.class));
            }
        });
    }

    /**
     * Backed by the list given at construction. Rows are only ever added, through add() in
     * returnRes; a removal restarts the activity instead of removing the row from the adapter.
     */
    private class CustomItemCardAdapter extends ArrayAdapter<ModelMyCart> {
        CustomItemCardAdapter(Context context, ArrayList<ModelMyCart> items) {
            super(context, 0, items);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // The row view may be recycled, and updatecartdata binds it. Each bind also recomputes
            // this item's totals and the whole footer.
            final ModelMyCart itemCard = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mycart, parent, false);
            }
            RelativeLayout llremove = (RelativeLayout) convertView.findViewById(R.id.llremove);
            ImageButton ibminus = (ImageButton) convertView.findViewById(R.id.ibminus);
            ImageButton ibplus = (ImageButton) convertView.findViewById(R.id.ibplus);
            if (itemCard != null) {
                updatecartdata(itemCard, convertView);

                // The listeners capture this item and this row view, so the later server reply
                // redraws exactly that row. They are set again on each bind because a recycled
                // view may now show another item.
                final View finalConvertView = convertView;
                ibminus.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        // The quantity is read from the model, not from the row text, and is
                        // lowered only when it is above 1, so this button never sends a value
                        // below 1. The model itself changes only after the server confirms.
                        int new_product_quantity = Integer.parseInt(itemCard.cart_product_qty);
                        Log.d("ContentValues", "onClick: " + new_product_quantity);
                        if (new_product_quantity > 1) {
                            new_product_quantity--;
                            new UpdateToCart(new_product_quantity, itemCard, finalConvertView).execute("https://shop.example/webservice/category/updateCartQty");
                        } else {
                            Toast.makeText(LastCheckoutMyCart.this, "Order Quantity can't be less then 1", Toast.LENGTH_SHORT).show();
                        }
                        Log.d("ContentValues", "onClick: " + new_product_quantity);
                    }
                });
                ibplus.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        int new_product_quantity = Integer.parseInt(itemCard.cart_product_qty);
                        Log.d("ContentValues", "onClick: " + new_product_quantity);
                        // Capped so the value sent is at most 100: 99 goes to 100, while at 100
                        // nothing is sent.
                        if (new_product_quantity < 100) {
                            new_product_quantity++;
                            new UpdateToCart(new_product_quantity, itemCard, finalConvertView).execute("https://shop.example/webservice/category/updateCartQty");
                        }
                        Log.d("ContentValues", "onClick: " + new_product_quantity);
                    }
                });
                llremove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal needs a Yes in this dialog and a reported connection; otherwise
                        // the dialog just closes and the item stays.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(LastCheckoutMyCart.this);
                        builder.setTitle("Please confirm");
                        builder.setMessage("Do want to remove this item from cart ?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConnectionStatus con = new ConnectionStatus(LastCheckoutMyCart.this);
                                if (con.isconnected()) {
                                    new RemoveToCart(itemCard).execute("https://shop.example/webservice/category/deleteCart");
                                }
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Fetches one page of the cart and parses it in onPostExecute on the UI thread. From there it
     * starts the request for the next page, so pages arrive one after another rather than in
     * parallel.
     */
    private class GetCartList extends AsyncTask<String, Void, String> {
        private String result = "";
        private final String TAG = GetCartList.class.getSimpleName();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);
                JSONObject data = new JSONObject();
                // Sent form-encoded through Utility.getPostDataString; offset is read from line_no
                // at the moment this runs.
                data.put("user_id", Utility.getuserid(LastCheckoutMyCart.this));
                data.put("offset", line_no);
                data.put("type_id", Utility.getusertypeId(LastCheckoutMyCart.this));
                Log.d(TAG, data.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read each give up after 8 seconds, which ends in the catch below.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(Utility.getPostDataString(data));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));

                // Only HTTP 200 yields a body; any other code ends paging and leaves result empty,
                // so onPostExecute returns early.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    conn.disconnect();
                } else {
                    loadingMore = false;
                    runOnUiThread(removefooter);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch (Exception e) {
                // Network or write failures also end paging. The footer swap and the toast are
                // posted to the UI thread because this code runs on the worker thread.
                e.printStackTrace();
                loadingMore = false;
                runOnUiThread(removefooter);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            return String.valueOf(result);

        }

        @Override
        protected void onPostExecute(String res) {
            res = res.trim();
            Log.d(TAG, "onPostExecute: " + res);
            if (res.isEmpty()) return; // doInBackground already showed the failure
            try {
                JSONObject jsonobj = new JSONObject(res);
                String JsonStatus = jsonobj.optString("status");
                // Status "1" with a non-empty cart_details array is one page of items, and status
                // "1" with an empty array means all pages have been read. Any other status also
                // ends paging. A missing cart_details array makes resp null, which lands in the
                // catch.
                if (JsonStatus.equalsIgnoreCase("1")) {
                    JSONArray resp = jsonobj.optJSONArray("cart_details");
                    DataHandlerCart dataHandlerCart = new DataHandlerCart(LastCheckoutMyCart.this);
                    dataHandlerCart.open();
                    itemcarditem = new ArrayList<>();
                    if (resp.length() > 0) {
                        for (int post = 0; post < resp.length(); post++) {
                            JSONObject post_obj = resp.optJSONObject(post);
                            Log.d(TAG, "post: " + post_obj);
                            String cart_id = post_obj.optString("cart_id");
                            String cart_product_qty = post_obj.optString("cart_product_qty");
                            String cart_product_id = post_obj.optString("cart_product_id");
                            String cart_sub_total = post_obj.optString("cart_sub_total");
                            String product_title = post_obj.optString("product_title");
                            String product_sale_price = post_obj.optString("product_sale_price");
                            String product_description = post_obj.optString("product_description");
                            String product_hsn_code = post_obj.optString("product_hsn_code");
                            String product_discount_id = post_obj.optString("product_discount_id");
                            String expiry_date = post_obj.optString("expiry_date");
                            String product_tax_type = post_obj.optString("product_tax_type");
                            String tax_value = post_obj.optString("tax_value");
                            String shipping_name = post_obj.optString("shipping_name");
                            Double shipping_value = Utility.getdoble(post_obj.optString("shipping_value"));
                            String shipping_type = post_obj.optString("shipping_type");
                            String shipping_multiply_type = post_obj.optString("shipping_multiply_type");
                            String shipping_multiply_value = post_obj.optString("shipping_multiply_value");
                            String shipping_tax_value = post_obj.optString("shipping_tax_value");
                            String brand_name = post_obj.optString("brand_name");
                            Double product_perticular_price = Utility.getdoble(post_obj.optString("product_perticular_price"));
                            String product_pricing_id = post_obj.optString("product_pricing_id");
                            String hsn_tax_value = post_obj.optString("hsn_tax_value");
                            String discount_name = post_obj.optString("discount_name");
                            String discount_type = post_obj.optString("discount_type");
                            String discount_value = post_obj.optString("discount_value");
                            String measurementList = post_obj.optString("measurement_list");
                            String product_thumb_img = post_obj.optString("product_thumb_img");

                            // attributes_list must be present as a JSON array string. If it is
                            // absent, optString gives an empty string, which JSONArray rejects,
                            // and the whole page fails through the catch.
                            JSONArray attributes_list = new JSONArray(post_obj.optString("attributes_list"));
                            String att = "";
                            if (attributes_list.length() > 0) {
                                for (int i = 0; i < attributes_list.length(); i++) {
                                    JSONObject attribute = attributes_list.getJSONObject(i);

                                    // the remaining keys are required to be present even though only name and value are shown
                                    String attributes_nam = attribute.getString("attributes_name");
                                    attribute.getString("attributes_id");
                                    attribute.getString("attributes_value_id");
                                    String attributes_value = attribute.getString("attributes_value");
                                    attribute.getString("attributes_price");
                                    // Entries are joined as name:value followed by a comma and
                                    // space.
                                    att = att + attributes_nam + ":" + attributes_value + ", ";
                                }
                                // Cuts the trailing comma and space, so Color/Red and Size/M give
                                // "Color:Red, Size:M". With no attributes att stays empty, which
                                // hides the attribute line in updatecartdata.
                                att = att.substring(0, att.length() - 2);
                            }

                            // An empty per-item tax falls back to the HSN tax rate.
                            if (Utility.checknull(tax_value).equalsIgnoreCase("")) {
                                tax_value = hsn_tax_value;
                            }
                            Double dtax_value = Utility.getdoble(tax_value);
                            // For tax type "0" the price is treated as tax-inclusive and the tax
                            // is taken out: 118 at 18 percent becomes 118 * 100 / 118 = 100. Other
                            // tax types keep the price as sent.
                            if (product_tax_type.equalsIgnoreCase("0")) {
                                product_perticular_price = (product_perticular_price * 100.0) / (dtax_value + 100.0);
                            }

                            // Mirrors each parsed item's product id and quantity into the local
                            // table.
                            dataHandlerCart.insertData(cart_product_id, cart_product_qty);
                            // Discount fields pass through Utility.checknull before the model is
                            // built, since updatecartdata calls equalsIgnoreCase on discount_type
                            // directly.
                            discount_name = Utility.checknull(discount_name);
                            discount_type = Utility.checknull(discount_type);
                            discount_value = Utility.checknull(discount_value);
                            itemcarditem.add(new ModelMyCart(cart_id, cart_product_qty,
                                    cart_product_id, cart_sub_total, product_title,
                                    product_sale_price, product_description,
                                    product_hsn_code, product_discount_id, expiry_date,
                                    shipping_name, String.valueOf(shipping_value),
                                    shipping_type, shipping_multiply_type,
                                    shipping_multiply_value, shipping_tax_value,
                                    brand_name, String.valueOf(product_perticular_price),
                                    product_pricing_id, discount_name, discount_type, discount_value, measurementList, product_thumb_img, String.valueOf(dtax_value), att));
                        }
                        dataHandlerCart.close();
                        // Runs at once here because onPostExecute is on the UI thread, which
                        // clears loading before the check below.
                        runOnUiThread(returnRes);
                        // The offset advances by 10 however many items this page held.
                        line_no = line_no + 10;
                        loadingMore = true;
                        // The next page is requested right away; the chain stops only at an empty
                        // page or a failure.
                        if (!loading && loadingMore) {
                            Thread thread = new Thread(null, loadMoreListItems);
                            loading = true;
                            thread.start();
                        }
                    } else {
                        dataHandlerCart.close();
                        loadingMore = false;
                        runOnUiThread(removefooter);
                    }

                } else {
                    // When no page has arrived yet (line_no is 0), removefooter runs at once on
                    // this thread and hides the button again; it stays visible only if earlier
                    // pages loaded.
                    tvproceedtocheckout.setVisibility(View.VISIBLE);
                    loadingMore = false;
                    runOnUiThread(removefooter);

                }
            } catch (Exception e) {
                // A parse error ends paging but keeps the rows already appended.
                loadingMore = false;
                runOnUiThread(removefooter);
                Utility.maketoast(LastCheckoutMyCart.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one line's new quantity. The model and local table change only when the server answers
     * status "1", so a refused change leaves the row as it was.
     */
    private class UpdateToCart extends AsyncTask<String, Void, String> {
        private ModelMyCart itemCard;
        View convertView;
        private String result = "";
        private final String TAG = UpdateToCart.class.getSimpleName();
        int new_product_quantity;

        UpdateToCart(int new_product_quantity, ModelMyCart itemCard, View convertView) {
            this.new_product_quantity = new_product_quantity;
            this.itemCard = itemCard;
            this.convertView = convertView;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so the progress shows at once and stays
            // until hideprogress runs.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url " + urls[0]);
                JSONObject data = new JSONObject();
                data.put("user_id", Utility.getuserid(LastCheckoutMyCart.this));
                data.put("product_id", itemCard.cart_product_id);
                data.put("cart_product_qty", new_product_quantity);
                data.put("cart_id", itemCard.cart_id);
                Log.d(TAG, data.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(Utility.getPostDataString(data));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    conn.disconnect();
                } else {
                    // Failure paths hide the progress here, because onPostExecute returns early on
                    // an empty result and never reaches its own hideprogress.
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
        protected void onPostExecute(String res) {
            res = res.trim();
            Log.d(TAG, "onPostExecute: " + res);
            if (res.isEmpty()) return; // doInBackground already showed the failure
            try {
                JSONObject jsonobj = new JSONObject(res);
                String JsonStatus = jsonobj.optString("status");
                if (JsonStatus.equalsIgnoreCase("1")) {
                    DataHandlerCart dataHandlerCart = new DataHandlerCart(LastCheckoutMyCart.this);
                    dataHandlerCart.open();
                    // The local row is updated first; the model update and row redraw happen only
                    // if that local update reports success.
                    if (dataHandlerCart.updatedataAccProductid(itemCard.cart_product_id, String.valueOf(new_product_quantity))) {
                        // A quantity of 0 is handled like a removal: the activity restarts, which
                        // reloads the whole cart.
                        if (new_product_quantity == 0) {
                            Toast.makeText(LastCheckoutMyCart.this, "Item Removed Successfully", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(LastCheckoutMyCart.this, LastCheckoutMyCart.class));
                            finish();
                        } else {
                            Toast.makeText(LastCheckoutMyCart.this, "cart updated", Toast.LENGTH_SHORT).show();
                            // The model is updated before the redraw because updatecartdata reads
                            // the quantity from it and also resums the footer.
                            itemCard.cart_product_qty = String.valueOf(new_product_quantity);
                            updatecartdata(itemCard, convertView);
                        }
                    }
                    dataHandlerCart.close();
                } else if (JsonStatus.equalsIgnoreCase("2")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(LastCheckoutMyCart.this);
                    adb.setCancelable(true);
                    adb.setTitle("Sorry");
                    adb.setMessage("We are unable to supply that much of quantity right now.. :(");
                    adb.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.show();
                } else {
                    Utility.maketoast(LastCheckoutMyCart.this, "Something went wrong.");
                }
            } catch (Exception e) {
                Utility.maketoast(LastCheckoutMyCart.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Reached after every non-empty reply, error or not, so the form comes back in all of
            // those cases.
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Removes one line on the server; the local table changes and the screen reloads only after a
     * status "1" reply.
     */
    private class RemoveToCart extends AsyncTask<String, Void, String> {
        private ModelMyCart itemCard;
        private String result = "";
        private final String TAG = RemoveToCart.class.getSimpleName();

        RemoveToCart(ModelMyCart itemCard) {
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
                JSONObject data = new JSONObject();
                data.put("user_id", Utility.getuserid(LastCheckoutMyCart.this));
                data.put("product_id", itemCard.cart_product_id);
                data.put("cart_id", itemCard.cart_id);
                Log.d(TAG, data.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(Utility.getPostDataString(data));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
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
        protected void onPostExecute(String res) {
            res = res.trim();
            Log.d(TAG, "onPostExecute: " + res);
            if (res.isEmpty()) return; // doInBackground already showed the failure
            try {
                JSONObject jsonobj = new JSONObject(res);
                String JsonStatus = jsonobj.optString("status");
                if (JsonStatus.equalsIgnoreCase("1")) {
                    DataHandlerCart dataHandlerCart = new DataHandlerCart(LastCheckoutMyCart.this);
                    dataHandlerCart.open();
                    // On a successful local delete the activity restarts instead of dropping the
                    // row from the adapter, so rows, paging and totals are rebuilt from the
                    // server. The new instance empties the local table again in onCreate.
                    if (dataHandlerCart.deleteRow(itemCard.cart_product_id)) {
                        Toast.makeText(LastCheckoutMyCart.this, "Item Removed Successfully", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(LastCheckoutMyCart.this, LastCheckoutMyCart.class));
                        finish();
                    }
                    dataHandlerCart.close();
                } else {
                    Utility.maketoast(LastCheckoutMyCart.this, "Something went wrong.");
                }
            } catch (Exception e) {
                Utility.maketoast(LastCheckoutMyCart.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Rebuilds all five totals from zero by summing the values updatecartdata last stored on each
     * adapter item. For example, two lines with finalsubtotal 100 and 50.5 give a final total of
     * 150.50.
     */
    private void updatetotalfooter() {

        TextView tvSubToatal = (TextView) totalfooter.findViewById(R.id.tvfootersubtotal);
        TextView tvtax = (TextView) totalfooter.findViewById(R.id.tvfootertax);
        TextView tvdiscount = (TextView) totalfooter.findViewById(R.id.tvfooterdiscount);
        TextView tvshipping = (TextView) totalfooter.findViewById(R.id.tvfootershipping);
        TextView tvFinalTotal = (TextView) totalfooter.findViewById(R.id.tvfooterfinaltotal);
        // The shipping row stays hidden, although its sum is still computed and written.
        tvshipping.setVisibility(View.GONE);
        footersubtotal = 0.0;
        footertax = 0.0;
        footerdiscount = 0.0;
        footershipping = 0.0;
        footerfinaltotal = 0.0;

        Log.d("ContentValues", "custom_item_card_adapter.getCount(): " + custom_item_card_adapter.getCount());
        for (int i = 0; i < custom_item_card_adapter.getCount(); i++) {
            ModelMyCart itemCard = custom_item_card_adapter.getItem(i);
            if (itemCard != null) {
                Log.d("ContentValues", "forloop: "+itemCard.taxtotal);
                footersubtotal = footersubtotal + itemCard.subtotal;
                footertax = footertax + itemCard.taxtotal;
                footerdiscount = footerdiscount + itemCard.discounttotal;
                footershipping = footershipping + itemCard.shippingchargetotal;
                footerfinaltotal = footerfinaltotal + itemCard.finalsubtotal;
            }
        }

        // String.format without a Locale uses the device's default locale for the decimal
        // separator.
        tvSubToatal.setText(getString(R.string.Rs) + " " + String.format("%.2f", footersubtotal));
        tvtax.setText(getString(R.string.Rs) + " " + String.format("%.2f", footertax));
        tvdiscount.setText(getString(R.string.Rs) + " " + String.format("%.2f", footerdiscount));
        tvshipping.setText(getString(R.string.Rs) + " " + String.format("%.2f", footershipping));
        tvFinalTotal.setText(getString(R.string.Rs) + " " + String.format("%.2f", footerfinaltotal));
        tvshipping.setVisibility(View.GONE);
    }

    /**
     * Draws one row and stores that item's computed totals on the model, then resums the footer.
     * It is called from getView on each bind and after a confirmed quantity change.
     */
    public void updatecartdata(ModelMyCart itemCard, View finalConvertView) {
        TextView proName = (TextView) finalConvertView.findViewById(R.id.tvproductname);
        TextView att = (TextView) finalConvertView.findViewById(R.id.tvatt);
        TextView tvpackingdetail = (TextView) finalConvertView.findViewById(R.id.tvpackingdetail);
        TextView tvproductprice = (TextView) finalConvertView.findViewById(R.id.tvprice);
        TextView tvdiscount = (TextView) finalConvertView.findViewById(R.id.tvdiscount);
        TextView tvproductpricewithdiscount = (TextView) finalConvertView.findViewById(R.id.tvdiscountprice);
        TextView tvshipping = (TextView) finalConvertView.findViewById(R.id.tvshipping);
        TextView tvshipping_charge = (TextView) finalConvertView.findViewById(R.id.tvshipping_charge);
        TextView tvquantity = (TextView) finalConvertView.findViewById(R.id.tvquantity);
        TextView tvclinetotal = (TextView) finalConvertView.findViewById(R.id.tvlinetotal);

        // Amounts are parsed from the model's strings with Utility.getdoble;
        // product_perticular_price is already tax-exclusive where GetCartList took the tax out.
        double current_product_tax = Utility.getdoble(itemCard.tax);
        double current_discount = Utility.getdoble(itemCard.discount_value);
        double current_quantity = Utility.getdoble(itemCard.cart_product_qty);
        double current_shipping = Utility.getdoble(itemCard.shipping_value);
        double current_multiplyshipping = Utility.getdoble(itemCard.shipping_multiply_value);
        double current_price = Utility.getdoble(itemCard.product_perticular_price);

        proName.setText(itemCard.product_title);
        att.setText(itemCard.att);
        if (itemCard.att.equalsIgnoreCase("")) {
            att.setVisibility(View.GONE);
        } else {
            att.setVisibility(View.VISIBLE);
        }
        tvpackingdetail.setText(itemCard.measurement_list);

        // The unit price shown is the result of Utility.applytax. When a discount applies, this
        // price is struck through and the discounted price is worked out again from the raw price
        // below.
        current_price = Utility.applytax(current_price, current_product_tax);
        tvproductprice.setText(getString(R.string.Rs) + " " + String.format("%.2f", current_price));

        // Only the discount types Fix and Percent, compared case-insensitively, show a discount;
        // any other value, including empty, hides both discount views.
        if (itemCard.discount_type.equalsIgnoreCase("Fix") || itemCard.discount_type.equalsIgnoreCase("Percent")) {
            tvproductprice.setPaintFlags(tvproductprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvdiscount.setVisibility(View.VISIBLE);
            tvproductpricewithdiscount.setVisibility(View.VISIBLE);
            // Because current_discount is a double, a Percent discount of 10 reads "Discount
            // 10.0%" and a Fix discount of 10 reads "Flat Discount Rs. 10.0".
            String dis = "Discount " + current_discount + "%";
            if (itemCard.discount_type.equalsIgnoreCase("Fix")) {
                dis = "Flat Discount Rs. " + current_discount;
            }
            tvdiscount.setText(dis);

            current_price = Utility.applydiscount(Utility.getdoble(itemCard.product_perticular_price), itemCard.discount_type, Utility.getdoble(itemCard.discount_value));
            current_price = Utility.applytax(current_price, current_product_tax);
            tvproductpricewithdiscount.setText(getString(R.string.Rs) + " " + String.format("%.2f", current_price));

        } else {
            tvdiscount.setVisibility(View.GONE);
            tvproductpricewithdiscount.setVisibility(View.GONE);
        }
        tvquantity.setText("" + (int) current_quantity);
        // Quantity times the discounted price when a discount applies, or times the taxed list
        // price otherwise.
        double linetotal = current_quantity * current_price;
        //form calculation start
        if (itemCard.shipping_type.equalsIgnoreCase("Fix") || itemCard.shipping_type.equalsIgnoreCase("Percent")) {
            // Shipping is shown and added to the line total only for the Fix or Percent shipping
            // types; the charge shown is computed from the line total before shipping is added.
            tvshipping_charge.setVisibility(View.VISIBLE);
            tvshipping.setVisibility(View.VISIBLE);
            tvshipping_charge.setText(getString(R.string.Rs) + " " + String.format("%.2f", Utility.getshipping(linetotal, itemCard.shipping_type, current_shipping, itemCard.shipping_multiply_type, current_multiplyshipping, current_quantity)));
            linetotal = Utility.applyshipping(linetotal, itemCard.shipping_type, current_shipping, itemCard.shipping_multiply_type, current_multiplyshipping, current_quantity);
        } else {
            tvshipping.setVisibility(View.GONE);
            tvshipping_charge.setVisibility(View.GONE);
        }
        tvclinetotal.setText(getString(R.string.Rs) + " " + String.format("%.2f", linetotal));
        // For the footer, the subtotal is the raw price times quantity. Tax is computed on that
        // subtotal less the discount, and the discount total comes from the same subtotal.
        itemCard.subtotal = current_quantity * Utility.getdoble(itemCard.product_perticular_price);
        itemCard.taxtotal = Utility.gettax(itemCard.subtotal - Utility.getdiscount(itemCard.subtotal, itemCard.discount_type, Utility.getdoble(itemCard.discount_value), current_quantity), Utility.getdoble(itemCard.tax));
        itemCard.discounttotal = Utility.getdiscount(itemCard.subtotal, itemCard.discount_type, Utility.getdoble(itemCard.discount_value), current_quantity);
        if (itemCard.shipping_type.equalsIgnoreCase("Fix") || itemCard.shipping_type.equalsIgnoreCase("Percent")) {
            itemCard.shippingchargetotal = Utility.getshipping(linetotal, itemCard.shipping_type, current_shipping, itemCard.shipping_multiply_type, current_multiplyshipping, current_quantity);
        }
        // finalsubtotal equals the line total shown, shipping included, and feeds the footer's
        // final total.
        itemCard.finalsubtotal = linetotal;
        // Resums every row, so binding any single row refreshes the whole footer.
        updatetotalfooter();
    }

    @Override
    public void onDestroy() {
        Log.d("ContentValues", "onDestroy: ");
        super.onDestroy();
        // From here on, every view-changing Runnable skips its work, so replies still in flight
        // leave the views alone.
        updatedata = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the order summary and closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(LastCheckoutMyCart.this,OrderSummeryActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen, and then the order summary is opened.
        super.onBackPressed();
        startActivity(new Intent(LastCheckoutMyCart.this,OrderSummeryActivity.class));
        finish();
    }
}
