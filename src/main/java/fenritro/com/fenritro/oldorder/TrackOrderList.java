/*
 * Shows a signed-in user's tracked orders as an endlessly scrolling list, fetching them page by
 * page from a web service. Each time the activity resumes, it rebuilds the list and adapter,
 * resets the offset to zero and attaches a loading footer. The scroll listener starts a background
 * thread when the last row, footer included, comes into view. That thread launches an AsyncTask
 * that posts the user id and offset, parses the JSON reply into ItemCard rows and hands them to
 * the UI thread through the Runnable fields. The shared flags loading and loadingMore let the
 * scroll listener run at most one fetch at a time, and stop paging once a page is empty or a
 * request fails.
 */
package fenritro.com.fenritro.oldorder;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackOrderList extends AppCompatActivity {
    /**
     * Footer row with a loading indicator, inflated once in onCreate and removed once no further
     * pages will be requested.
     */
    View footerView;
    ListView list_track_order;
    ProgressBar progress;
    String message_to_show = "";
    /**
     * loading is true while a fetch is in flight; the scroll listener sets it, and returnRes or
     * the offline branch clears it. loadingMore turns false once paging has stopped. updatedata
     * gates every UI Runnable below and is set in onResume.
     */
    boolean loading = false, loadingMore = true, updatedata = true;
    /**
     * onResume first hands this list to the adapter as its backing list; after that, onPostExecute
     * points it at a new list holding only the latest page.
     */
    ArrayList<ItemCard> itemcarditem = new ArrayList<>();
    CustomItemCardAdapter custom_item_card_adapter;
    /**
     * Offset sent to the server: it starts at 0 and grows by 10 after every non-empty page, so the
     * third request sends 20.
     */
    int line_no = 0;
    /**
     * Runs on the worker thread the scroll listener starts; it only checks connectivity and
     * launches the task, whose network call then runs on the AsyncTask thread.
     */
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {

            if (new ConnectionStatus(TrackOrderList.this).isconnected()) {
                new GetTreakingOrderList().execute("https://shop.example/webservice/category/showOredreTrackingList");
            } else {
                // When offline, the flag is released so a later scroll can retry; loadingMore
                // stays true and the footer remains.
                loading = false;
            }
        }
    };
    /**
     * Posted to the UI thread after a page is parsed; it copies the page into the adapter and
     * releases the loading flag so the next scroll to the bottom can fetch again.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                if (itemcarditem != null && itemcarditem.size() > 0) {
                    for (int i = 0; i < itemcarditem.size(); i++) {
                        // ArrayAdapter.add appends to the adapter's own backing list, which is the
                        // list created in onResume, not the page list being looped over.
                        custom_item_card_adapter.add(itemcarditem.get(i));
                    }
                }
                custom_item_card_adapter.notifyDataSetChanged();
                loading = false;
            }
        }
    };
    /**
     * Removing the footer shows that the list has ended; this Runnable is posted on every path
     * that sets loadingMore to false.
     */
    private Runnable removefooter = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                list_track_order.removeFooterView(footerView);
            }
        }
    };
    /**
     * Swaps the list out for the full-screen progress bar; hideprogress below does the reverse.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.VISIBLE);
                list_track_order.setVisibility(View.GONE);
            }
        }
    };
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.GONE);
                list_track_order.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Shows whatever message_to_show holds when it runs, so callers assign the message before
     * posting this Runnable.
     */
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                Toast.makeText(TrackOrderList.this, message_to_show, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout, enables Up navigation, finds the views and inflates the footer; list
        // contents and flags are built in onResume so they are rebuilt on every return to the
        // activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_track_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        list_track_order = (ListView) findViewById(R.id.list_track_order);
        progress = (ProgressBar) findViewById(R.id.progress);
        LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because it is attached later through addFooterView.
        footerView = vi.inflate(R.layout.item_footer_loading, null, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts over with a fresh list and adapter, offset 0 and reset flags, so
        // rows from before a pause are dropped and the first page is fetched again.
        itemcarditem = new ArrayList<>();
        custom_item_card_adapter = new CustomItemCardAdapter(TrackOrderList.this, itemcarditem);
        loadingMore = true;
        updatedata = true;
        loading = false;
        line_no = 0;
        // Removing first leaves exactly one footer when the activity resumes with the footer still
        // attached; removing an absent footer just returns false.
        list_track_order.removeFooterView(footerView);
        // Added before setAdapter, the order that older ListView versions require for footers.
        list_track_order.addFooterView(footerView);
        list_track_order.setAdapter(custom_item_card_adapter);
        list_track_order.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position just past the last visible row; it equals totalItemCount when the
                // bottom, counting the footer, is on screen. Example: an empty adapter plus footer
                // gives firstVisibleItem 0, visibleItemCount 1 and totalItemCount 1, so 0+1 == 1
                // triggers the first page.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    // This check stops repeated onScroll calls from launching overlapping fetches,
                    // and stops requests entirely once loadingMore is false.
                    if (!loading && loadingMore) {
                        final Thread thread = new Thread(null, loadMoreListItems);
                        // The flag is set before start so that a scroll event arriving before the
                        // thread runs already sees a fetch in progress.
                        loading = true;
                        thread.start();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button starts MainActivity explicitly and finishes this activity.
        switch (item.getItemId()) {

            case android.R.id.home:
                Intent intent = new Intent(TrackOrderList.this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainActivity is started explicitly, the same as for the
        // Up button.
        super.onBackPressed();
        Intent intent = new Intent(TrackOrderList.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /*fetches one page of tracked orders*/
    private class GetTreakingOrderList extends AsyncTask<String, Void, String> {
        private final String TAG = GetTreakingOrderList.class.getSimpleName();
        /**
         * This stays empty unless a 200 reply is read; the empty string is what tells
         * onPostExecute to skip parsing.
         */
        private String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                Log.d(TAG, "doInBackground: url " + strings[0]);
                // The request body holds the user id and the current offset; line_no is read here
                // on the background thread, so it is the value at the moment the task runs.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", Utility.getuserid(TrackOrderList.this));
                jsonObject.put("offset", line_no);
                Log.d(TAG, jsonObject.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both the connect and the read give up after 8000 ms; a timeout throws and ends
                // up in the catch below.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Utility.getPostDataString converts the JSON object, and the result is written as
                // the POST body under the form-encoded content type set above.
                writer.write(Utility.getPostDataString(jsonObject));
                writer.flush();
                writer.close();
                os.close();
                // getResponseCode completes the request and blocks until the status line arrives.
                int responseCode = conn.getResponseCode();

                Log.d(TAG, String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators, which JSON parsing does not need.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    br.close();
                    conn.disconnect();
                } else {
                    // Any non-200 status ends paging: no more fetches, the footer is removed and a
                    // toast is shown. result stays empty, so onPostExecute returns at once.
                    loadingMore = false;
                    runOnUiThread(removefooter);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch (Exception e) {
                e.printStackTrace();
                loadingMore = false;
                runOnUiThread(removefooter);
                // URL, connection and JSON-building errors take the same stop path as a bad
                // status, with a different message.
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means the request failed and doInBackground has already reported it.
            if (s.isEmpty()) return;
            s = s.trim();
            Log.d(TAG, "onPostExecute: " + s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                // Only the status "1", ignoring case, counts as success; any other value or a
                // missing status ends paging without a toast.
                if (jsonObject.optString("status").equalsIgnoreCase("1")) {
                    JSONArray jsonArray = jsonObject.optJSONArray("order_details_list");
                    // A fresh list per page lets returnRes iterate only this page while the
                    // adapter appends to its own list.
                    itemcarditem = new ArrayList<>();
                    // If order_details_list is absent, optJSONArray yields null and the length
                    // call throws into the catch below.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                            String id = jsonObject1.optString("id");
                            String sale_id = jsonObject1.optString("sale_id");
                            String customer_id = jsonObject1.optString("customer_id");
                            String customer_uid = jsonObject1.optString("customer_uid");
                            String customer_type_id = jsonObject1.optString("customer_type_id");
                            String customer_state = jsonObject1.optString("customer_state");
                            String sale_sub_amount_nt = jsonObject1.optString("sale_sub_amount_nt");
                            String sale_total_tax = jsonObject1.optString("sale_total_tax");
                            String sale_sub_amount = jsonObject1.optString("sale_sub_amount");
                            String sale_total_discount = jsonObject1.optString("sale_total_discount");
                            String sale_total_product = jsonObject1.optString("sale_total_product");
                            String other_charges_tax_id = jsonObject1.optString("other_charges_tax_id");
                            String other_charges_tax_name = jsonObject1.optString("other_charges_tax_name");
                            String other_charges_tax_type = jsonObject1.optString("other_charges_tax_type");
                            String other_charges_tax_value = jsonObject1.optString("other_charges_tax_value");
                            String other_charges_nt = jsonObject1.optString("other_charges_nt");
                            String other_charges_tax_amount = jsonObject1.optString("other_charges_tax_amount");
                            String other_charges = jsonObject1.optString("other_charges");
                            String paid_amount = jsonObject1.optString("paid_amount");
                            String payment_type = jsonObject1.optString("payment_type");
                            String payment_status = jsonObject1.optString("payment_status");
                            String transaction_id = jsonObject1.optString("transaction_id");
                            String tracking_status = jsonObject1.optString("tracking_status");
                            String delivery_address_id = jsonObject1.optString("delivery_address_id");
                            String order_date = jsonObject1.optString("order_date");
                            String sale_created_date = jsonObject1.optString("sale_created_date");
                            String created_by = jsonObject1.optString("created_by");
                            String other_discount_value = jsonObject1.optString("other_discount_value");
                            String other_discount_amount = jsonObject1.optString("other_discount_amount");
                            String payable_amount = jsonObject1.optString("payable_amount");
                            String adjustment = jsonObject1.optString("adjustment");
                            String balance_amount = jsonObject1.optString("balance_amount");
                            String total_amount = jsonObject1.optString("total_amount");
                            String sync_date_time = jsonObject1.optString("sync_date_time");
                            // The constructor arguments are positional. sale_id fills both order
                            // id slots, total_amount fills both the total and final amount,
                            // delivery_address_id fills both address slots, tracking_status fills
                            // both status slots, and shipping is left empty.
                            itemcarditem.add(new ItemCard(
                                    sale_id,
                                    order_date,
                                    payment_type,
                                    transaction_id,
                                    sale_id,
                                    total_amount,
                                    sale_sub_amount,
                                    sale_total_tax,
                                    sale_total_discount,
                                    total_amount,
                                    "",
                                    payment_status,
                                    customer_type_id,
                                    customer_id,
                                    delivery_address_id,
                                    delivery_address_id,
                                    tracking_status,
                                    tracking_status));
                        }
                        // New rows reach the adapter through the UI thread via returnRes.
                        runOnUiThread(returnRes);
                        // The offset advances by a fixed 10 however many rows came back; for
                        // example, it goes from 10 to 20 after a page of 7.
                        line_no = line_no + 10;
                        loadingMore = true;
                    } else {
                        // An empty page is the end signal: no further requests are made and the
                        // footer goes away.
                        loadingMore = false;
                        runOnUiThread(removefooter);
                    }
                } else {
                    loadingMore = false;
                    runOnUiThread(removefooter);
                }
            } catch (Exception e) {
                // Malformed JSON stops paging, removes the footer and shows a generic toast
                // through Utility.
                loadingMore = false;
                runOnUiThread(removefooter);
                Utility.maketoast(TrackOrderList.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    /**
     * A plain row holder filled once by its constructor. The adapter displays unic_order_id,
     * order_date_time, order_track_status and order_final_amt; the click handler passes on
     * order_id, unic_order_id, order_user_b_address_id and order_date_time.
     */
    class ItemCard {
        String order_id, order_date_time, order_pay_type, order_tansaction_id, unic_order_id, order_total_amt, order_subtotal, order_tax_total,
                order_discount_total, order_final_amt, order_shipping_total, order_payment_status, order_user_type, order_user_id, order_user_d_address_id,
                order_user_b_address_id, order_status, order_track_status;

        ItemCard(String order_id, String order_date_time, String order_pay_type, String order_tansaction_id, String unic_order_id,
                 String order_total_amt, String order_subtotal, String order_tax_total, String order_discount_total, String order_final_amt,
                 String order_shipping_total, String order_payment_status, String order_user_type, String order_user_id, String order_user_d_address_id,
                 String order_user_b_address_id, String order_status, String order_track_status) {
            this.order_id = order_id;
            this.order_date_time = order_date_time;
            this.order_pay_type = order_pay_type;
            this.order_tansaction_id = order_tansaction_id;
            this.unic_order_id = unic_order_id;
            this.order_total_amt = order_total_amt;
            this.order_subtotal = order_subtotal;
            this.order_tax_total = order_tax_total;
            this.order_discount_total = order_discount_total;
            this.order_final_amt = order_final_amt;
            this.order_shipping_total = order_shipping_total;
            this.order_payment_status = order_payment_status;
            this.order_user_type = order_user_type;
            this.order_user_id = order_user_id;
            this.order_user_d_address_id = order_user_d_address_id;
            this.order_user_b_address_id = order_user_b_address_id;
            this.order_status = order_status;
            this.order_track_status = order_track_status;
        }
    }

    private class CustomItemCardAdapter extends ArrayAdapter<ItemCard> {
        CustomItemCardAdapter(Context context, ArrayList<ItemCard> orders) {
            // Layout resource 0 is passed because getView inflates its own row layout; the list
            // passed in becomes the adapter's backing list.
            super(context, 0, orders);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final ItemCard itemCard = getItem(position);
            // Rows are recycled, so a reused view keeps its old text and colours until they are
            // overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_track_order, parent, false);
            }
            TextView tvorderid = (TextView) convertView.findViewById(R.id.tvorderid);
            tvorderid.setText(itemCard.unic_order_id);
            TextView tvorderdate = (TextView) convertView.findViewById(R.id.tvorderdate);
            tvorderdate.setText(itemCard.order_date_time);
            TextView tvstatus = (TextView) convertView.findViewById(R.id.tvstatus);
            tvstatus.setText(itemCard.order_track_status);
            TextView tvorderamount = (TextView) convertView.findViewById(R.id.tvorderamount);
            // The amount is shown as the R.string.Rs text, a space, then the raw string from the
            // server with no number formatting.
            tvorderamount.setText(getString(R.string.Rs) + " " + itemCard.order_final_amt);
            setstatus(convertView, itemCard.order_track_status);
            TextView tvvieworder = (TextView) convertView.findViewById(R.id.tvvieworder);
            if (itemCard != null)
                tvvieworder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps while offline do nothing; when online, BillActivity receives the
                        // order id, display id, billing address id and date as extras.
                        if (new ConnectionStatus(TrackOrderList.this).isconnected()) {
                            Intent intent = new Intent(TrackOrderList.this, BillActivity.class);
                            intent.putExtra("order_id", itemCard.order_id);
                            intent.putExtra("unic_order_id", itemCard.unic_order_id);
                            intent.putExtra("billing_address_id", itemCard.order_user_b_address_id);
                            intent.putExtra("order_date_time", itemCard.order_date_time);
                            startActivity(intent);
                        }
                    }
                });
            return convertView;
        }

        /*set status*/
        private void setstatus(View cv, String tracking_status) {
            ImageView iv1 = (ImageView) cv.findViewById(R.id.iv1);
            ImageView iv2 = (ImageView) cv.findViewById(R.id.iv2);
            ImageView iv3 = (ImageView) cv.findViewById(R.id.iv3);
            ImageView iv4 = (ImageView) cv.findViewById(R.id.iv4);
            View v1 = (View) cv.findViewById(R.id.v1);
            View v2 = (View) cv.findViewById(R.id.v2);
            View v3 = (View) cv.findViewById(R.id.v3);
            TextView tvcancelstatus = (TextView) cv.findViewById(R.id.tvcancelstatus);
            View llnoncancel = (View) cv.findViewById(R.id.llnoncancel);
            // Every indicator is reset to grey and both status areas hidden first, because a
            // recycled row may still show another order's state.
            iv1.setBackgroundResource(R.drawable.ic_circle_grey_small);
            iv2.setBackgroundResource(R.drawable.ic_circle_grey_small);
            iv3.setBackgroundResource(R.drawable.ic_circle_grey_small);
            iv4.setBackgroundResource(R.drawable.ic_circle_grey_small);
            v1.setBackgroundResource(R.color.circlegrey);
            v2.setBackgroundResource(R.color.circlegrey);
            v3.setBackgroundResource(R.color.circlegrey);
            llnoncancel.setVisibility(View.GONE);
            tvcancelstatus.setVisibility(View.GONE);
            // Statuses fill the four-step track cumulatively: "Dispatched" turns iv1 to iv3 and
            // the connectors v1 and v2 green, while iv4 and v3 stay grey. Matching is exact and
            // case-sensitive, so any other string leaves the row grey with both status areas
            // hidden.
            switch (tracking_status) {
                case "Pending":
                    llnoncancel.setVisibility(View.VISIBLE);
                    iv1.setBackgroundResource(R.drawable.ic_circle_green_small);
                    break;
                case "In-progress":
                    llnoncancel.setVisibility(View.VISIBLE);
                    iv1.setBackgroundResource(R.drawable.ic_circle_green_small);
                    v1.setBackgroundResource(R.color.green);
                    iv2.setBackgroundResource(R.drawable.ic_circle_green_small);
                    break;
                case "Dispatched":
                    llnoncancel.setVisibility(View.VISIBLE);
                    iv1.setBackgroundResource(R.drawable.ic_circle_green_small);
                    v1.setBackgroundResource(R.color.green);
                    iv2.setBackgroundResource(R.drawable.ic_circle_green_small);
                    v2.setBackgroundResource(R.color.green);
                    iv3.setBackgroundResource(R.drawable.ic_circle_green_small);
                    break;
                case "Delivered":
                    llnoncancel.setVisibility(View.VISIBLE);
                    iv1.setBackgroundResource(R.drawable.ic_circle_green_small);
                    v1.setBackgroundResource(R.color.green);
                    iv2.setBackgroundResource(R.drawable.ic_circle_green_small);
                    v2.setBackgroundResource(R.color.green);
                    iv3.setBackgroundResource(R.drawable.ic_circle_green_small);
                    v3.setBackgroundResource(R.color.green);
                    iv4.setBackgroundResource(R.drawable.ic_circle_green_small);
                    break;
                // A canceled order shows only the cancel text, while the track stays hidden.
                case "Canceled":
                    tvcancelstatus.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
