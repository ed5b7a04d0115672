/*
 * Shows the signed-in user's past orders as a paged list and lets the user open a bill or reorder
 * one. onResume resets all paging state and attaches a scroll listener. When the list end,
 * including its loading footer, comes into view, a worker thread checks connectivity and starts
 * GetOldOrderList, which posts the user id and an offset; returnRes then appends the parsed
 * ItemCards to the adapter. Reorder asks the server to copy an order into the cart and, if items
 * are out of stock, offers RemoveUnavailableAndContinue to retry without them; success in either
 * opens MyCart. The flags loading, loadingMore and updatedata, plus message_to_show and line_no,
 * are shared between the UI thread and background work.
 */
package fenritro.com.fenritro.oldorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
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
import fenritro.com.fenritro.main.MyCart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paging state is reset only in onResume, so each return to this screen rebuilds the list starting
 * again from offset 0.
 */
public class OrderHistoryList extends AppCompatActivity {

    ListView list_old_order;
    ProgressBar progress;
    /**
     * Loading row at the list end; it counts toward totalItemCount in the scroll check and is
     * removed once no further pages are expected.
     */
    View footerView;

    CustomItemCardAdapter custom_item_card_adapter;
    /**
     * In onResume this is the list the adapter is built on; each parsed page later replaces it
     * with a new list holding only that page.
     */
    ArrayList<ItemCard> itemcarditem = new ArrayList<>();

    /**
     * Read by the maketoast runnable when it runs; background code sets it just before posting
     * maketoast, so the toast shows the message set last.
     */
    String message_to_show="";
    /**
     * Offset sent with each page request; it starts at 0 and grows by 10 after every non-empty
     * page, giving 0, 10, 20 and so on.
     */
    int line_no=0;

    /**
     * True while a page request is in flight, which stops onScroll from starting another; cleared
     * by returnRes, or at once when there is no connection.
     */
    boolean loading = false;
    /**
     * Set false when a page comes back empty, with a status other than 1, or fails; scrolling then
     * requests nothing more until the next onResume.
     */
    boolean loadingMore=true;
    /**
     * False from onPause until the next onResume; every UI runnable checks it, so no view or toast
     * is touched while the screen is paused.
     */
    boolean updatedata=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_old_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        list_old_order = (ListView)findViewById(R.id.list_old_order);
        progress = (ProgressBar)findViewById(R.id.progress);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once with no parent, so the same footer view can be removed and added again on
        // each resume.
        footerView =  inflater.inflate(R.layout.item_footer_loading, null, false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh list and adapter on every resume drop the rows from the previous visit, and the
        // flags below restore the state for a first-page load.
        itemcarditem = new ArrayList<>();
        custom_item_card_adapter = new CustomItemCardAdapter(this, itemcarditem);
        loadingMore=true;
        updatedata=true;
        loading=false;
        line_no=0;

        // Removing before adding keeps repeated resumes from stacking a second footer under the
        // list.
        list_old_order.removeFooterView(footerView);
        list_old_order.addFooterView(footerView);
        list_old_order.setAdapter(custom_item_card_adapter);


        // The first page is loaded through this listener as well: with only the footer present,
        // totalItemCount is 1, and the footer being visible makes the sum match.
        list_old_order.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is visible
                if((firstVisibleItem+visibleItemCount) == totalItemCount && !loading && loadingMore) {
                    // Example: 10 orders plus the footer give totalItemCount 11; with
                    // firstVisibleItem 4 and 7 visible rows, 4 + 7 equals 11 and a load starts.
                    Thread thread =  new Thread(null, loadMoreListItems);
                    // Set before the thread starts, so a further onScroll callback arriving
                    // meanwhile cannot launch a second request.
                    loading = true;
                    thread.start();
                }
            }
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

    }

    @Override
    public void onPause() {
        Log.d("ContentValues", "onPause: ");
        super.onPause();
        // Runnables that run after this skip their UI work; loading keeps its value until onResume
        // resets it.
        updatedata=false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow does not simply pop this screen; it opens MainActivity and closes
                // this one, the same as back.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then MainActivity is opened explicitly.
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on the worker thread started by onScroll. When offline it only clears loading and
     * leaves the footer in place, so a later scroll to the end tries again.
     */
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {
            ConnectionStatus connectionStatus = new ConnectionStatus(OrderHistoryList.this);
            if(connectionStatus.isconnected()){
                new GetOldOrderList().execute("https://api.example/webservice/category/showOredreList");
            }else {
                loading = false;
            }
        }
    };

    /**
     * Fetches one page of orders. doInBackground either fills result with the response body or, on
     * a non-200 reply or an exception, stops paging, removes the footer and queues a toast while
     * leaving result empty, so onPostExecute returns at once.
     */
    private class GetOldOrderList extends AsyncTask<String, Void, String> {
        private final String TAG = GetOldOrderList.class.getSimpleName();
        /**
         * Starts empty so a failed request yields an empty string rather than null.
         */
        private String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url "+urls[0]);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("user_id",Utility.getuserid(OrderHistoryList.this));
                // line_no is read here on the background thread; it advances only after a
                // non-empty page has been parsed in onPostExecute.
                postDataParams.put("offset",line_no);
                Log.d(TAG, postDataParams.toString());
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 8000 ms; exceeding either throws and ends up in the catch
                // below.
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The JSON parameters are turned into a form body by Utility.getPostDataString,
                // matching the form content type set above.
                bufferedWriter.write(Utility.getPostDataString(postDataParams));
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // before it is parsed as JSON.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    reader.close();
                    httpURLConnection.disconnect();
                }else {
                    // A non-200 reply ends paging for this visit: the footer goes and no later
                    // scroll sends another request.
                    loadingMore=false;
                    runOnUiThread(removefooter);
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch(Exception e){
                e.printStackTrace();
                loadingMore=false;
                runOnUiThread(removefooter);
                message_to_show="Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            // result is never null here, so the caller always gets a string, empty on failure.
            return String.valueOf(result);
        }



        @Override
        protected void onPostExecute(String response) {
            // An empty response means doInBackground already handled the failure, so nothing is
            // parsed.
            if (response.isEmpty()) return;
            response = response.trim();
            Log.d(TAG, "onPostExecute: "+response);
            try {
                JSONObject object = new JSONObject(response);
                String status = object.optString("status");
                // Only a status of 1 counts as success; any other value ends paging and removes
                // the footer.
                if(status.equalsIgnoreCase("1")){
                    //ArrayList to put all the items found
                    JSONArray jsonArray = object.optJSONArray("order_details_list");
                    // The adapter keeps the list it was built on in onResume, so a separate list
                    // here holds just this page, and returnRes copies it into the adapter rather
                    // than walking a list it is growing.
                    itemcarditem = new ArrayList<ItemCard>();
                    if(jsonArray.length()>0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject order_object = jsonArray.optJSONObject(i);
                            // Each field uses optString, so a missing key gives an empty string
                            // instead of an exception; several values read here are not passed on
                            // to ItemCard.
                            String cart_status = order_object.optString("status");
                            String cart_order_details_list = order_object.optString("order_details_list");
                            String cart_sale_id = order_object.optString("sale_id");
                            String cart_customer_id = order_object.optString("customer_id");
                            String cart_customer_uid = order_object.optString("customer_uid");
                            String cart_customer_type_id = order_object.optString("customer_type_id");
                            String cart_customer_state = order_object.optString("customer_state");
                            String cart_sale_sub_amount_nt = order_object.optString("sale_sub_amount_nt");
                            String cart_sale_total_tax = order_object.optString("sale_total_tax");
                            String cart_sale_sub_amount = order_object.optString("sale_sub_amount");
                            String cart_sale_total_discount = order_object.optString("sale_total_discount");
                            String cart_sale_total_product = order_object.optString("sale_total_product");
                            String cart_other_charges_tax_id = order_object.optString("other_charges_tax_id");
                            String cart_other_charges_tax_name = order_object.optString("other_charges_tax_name");
                            String cart_other_charges_tax_type = order_object.optString("other_charges_tax_type");
                            String cart_other_charges_tax_value = order_object.optString("other_charges_tax_value");
                            String cart_other_charges_nt = order_object.optString("other_charges_nt");
                            String cart_other_charges_tax_amount = order_object.optString("other_charges_tax_amount");
                            String cart_other_charges = order_object.optString("other_charges");
                            String cart_paid_amount = order_object.optString("paid_amount");
                            String cart_payment_type = order_object.optString("payment_type");
                            String cart_payment_status = order_object.optString("payment_status");
                            String cart_transaction_id = order_object.optString("transaction_id");
                            String cart_tracking_status = order_object.optString("tracking_status");
                            String delivery_address_id = order_object.optString("delivery_address_id");
                            String cart_order_date = order_object.optString("order_date");
                            String cart_sale_created_date = order_object.optString("sale_created_date");
                            String cart_created_by = order_object.optString("created_by");
                            String cart_other_discount_value = order_object.optString("other_discount_value");
                            String cart_other_discount_amount = order_object.optString("other_discount_amount");
                            String cart_payable_amount = order_object.optString("payable_amount");
                            String cart_adjustment = order_object.optString("adjustment");
                            String cart_balance_amount = order_object.optString("balance_amount");
                            String cart_total_amount = order_object.optString("total_amount");
                            String cart_sync_date_time = order_object.optString("sync_date_time");

                            // Arguments follow ItemCard's constructor order: sale_id fills both
                            // order_id and unic_order_id, the shipping total is fixed at "0", both
                            // address ids take delivery_address_id, and tracking_status fills both
                            // order_status and order_track_status.
                            itemcarditem.add(new ItemCard(
                                    cart_sale_id,
                                    cart_order_date,
                                    cart_payment_type,
                                    cart_transaction_id,
                                    cart_sale_id,
                                    cart_total_amount,
                                    cart_sale_sub_amount,
                                    cart_sale_total_tax,
                                    cart_sale_total_discount,
                                    cart_payable_amount,
                                    "0",
                                    cart_payment_status,
                                    cart_customer_type_id,
                                    cart_customer_uid,
                                    delivery_address_id,
                                    delivery_address_id,
                                    cart_tracking_status,
                                    cart_tracking_status
                            ));

                        }
                        // The page reaches the adapter through returnRes, which is also where
                        // loading is cleared.
                        runOnUiThread(returnRes);
                        
                       // The offset grows by a fixed 10 whatever the page size, so a page of 7
                       // orders still moves it from 20 to 30.
                       line_no = line_no + 10;
                        loadingMore=true;
                    }else{
                      
                        // An empty array means there are no further orders: paging stops and the
                        // loading footer is removed.
                        loadingMore=false;
                        runOnUiThread(removefooter);
                    }
                }else{
                    loadingMore=false;
                    runOnUiThread(removefooter);
                }

            }catch (Exception e) {
                // A parse failure also ends paging, so scrolling does not keep requesting the same
                // bad page.
                loadingMore=false;
                runOnUiThread(removefooter);
                Utility.maketoast(OrderHistoryList.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }

    }
    /**
     * Copies the current page into the adapter item by item, refreshes the list, and only then
     * clears loading so the next scroll to the end can fetch another page. While paused, nothing
     * is added and loading stays set.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            if(updatedata) {
                if (itemcarditem != null && itemcarditem.size() > 0) {
                    for (int i = 0; i < itemcarditem.size(); i++)
                        custom_item_card_adapter.add(itemcarditem.get(i));
                }
                custom_item_card_adapter.notifyDataSetChanged();
                loading = false;
            }
        }
    };
    /**
     * After the footer is removed, the list end is the last order row, and loadingMore is already
     * false, so no further load starts.
     */
    private Runnable removefooter = new Runnable() {
        @Override
        public void run() {
            if(updatedata) {
                list_old_order.removeFooterView(footerView);
            }
        }
    };
    /**
     * Hides the list behind the spinner while a reorder request runs; hideprogress below reverses
     * it, and both are used only by the reorder tasks.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if(updatedata) {
                progress.setVisibility(View.VISIBLE);
                list_old_order.setVisibility(View.GONE);
            }
        }
    };
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if(updatedata) {
                progress.setVisibility(View.GONE);
                list_old_order.setVisibility(View.VISIBLE);
            }
        }
    };
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            if(updatedata) {
                // message_to_show is read when this runs, not when it was posted.
                Toast.makeText(OrderHistoryList.this, message_to_show, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Built with resource id 0, because each row is inflated from item_old_order inside getView
     * rather than by the base adapter.
     */
    private class CustomItemCardAdapter extends ArrayAdapter<ItemCard> {

        public CustomItemCardAdapter(Context context, ArrayList<ItemCard> orders) {
            super(context, 0, orders);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            final ItemCard itemCard = getItem(position);

            // Recycled rows are reused as they are, so every text and both click listeners are set
            // again on each bind; otherwise a reused row would keep the previous order's data and
            // handlers.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_old_order, parent, false);
            }

            TextView tvorderid = (TextView)convertView.findViewById(R.id.tvorderid);
            tvorderid.setText(itemCard.unic_order_id);

            TextView tvorderdate = (TextView)convertView.findViewById(R.id.tvorderdate);
            tvorderdate.setText(itemCard.order_date_time);

            TextView tvorderamount = (TextView)convertView.findViewById(R.id.tvorderamount);
            // Shows the amount after the R.string.Rs label and a space, e.g. the label, a space,
            // then "250".
            tvorderamount.setText(getString(R.string.Rs)+" "+itemCard.order_total_amt);

            TextView orderdelivered = (TextView)convertView.findViewById(R.id.orderdelivered);
            if(itemCard.order_track_status.equalsIgnoreCase("Delivered")){

            }
            // The tracking status text is shown as received from the server.
            orderdelivered.setText(itemCard.order_track_status);

            TextView tvvieworder = (TextView)convertView.findViewById(R.id.tvvieworder);
            TextView tvreorder = (TextView)convertView.findViewById(R.id.tvreorder);

            if(itemCard!=null){
                // Each listener captures this row's final itemCard, so a tap acts on the order
                // bound at that moment.
                tvvieworder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConnectionStatus connectionStatus = new ConnectionStatus(OrderHistoryList.this);
                        // The bill screen opens only when a connection is available; otherwise the
                        // tap does nothing.
                        if(connectionStatus.isconnected()){
                            Intent intent = new Intent(OrderHistoryList.this, BillActivity.class);
                            intent.putExtra("order_id", itemCard.order_id);
                            intent.putExtra("unic_order_id", itemCard.unic_order_id);
                            // The billing address extra comes from order_user_b_address_id, which
                            // onPostExecute fills from delivery_address_id.
                            intent.putExtra("billing_address_id", itemCard.order_user_b_address_id);
                            intent.putExtra("order_date_time", itemCard.order_date_time);
                            startActivity(intent);
                        }
                    }
                });

                tvreorder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks for confirmation first; only "Yes" starts the Reorder task for this
                        // row's order_id, and "No" or a cancel leaves everything unchanged.
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderHistoryList.this);
                        builder.setCancelable(true);
                        builder.setTitle("Are you sure ?");
                        builder.setMessage("Same order will be added to cart and then you can proceed with payment.");
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Reorder(itemCard.order_id).execute("https://api.example/webservice/category/productReOrder");
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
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
     * First reorder step: posts reorder "0" with the order id and user id. A status 0 reply
     * carries the out-of-stock item names in error_msg and leads to a dialog; status 1 opens
     * MyCart; any other status shows a toast.
     */
    private class Reorder extends AsyncTask<String, Void, String>{

        private final String TAG = Reorder.class.getSimpleName();
        private String order_id, result ="";

        Reorder(String order_id){
            this.order_id=order_id;
        }

        @Override
        protected void onPreExecute() {
            // The spinner replaces the list for the whole request; every path below hides it
            // again.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                Log.d(TAG, "doInBackground: url "+urls[0]);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("reorder", "0");
                postDataParams.put("order_id", order_id);
                postDataParams.put("user_id", Utility.getuserid(OrderHistoryList.this));
                Log.d(TAG, postDataParams.toString());
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setConnectTimeout(8000);

                httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(Utility.getPostDataString(postDataParams));
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    reader.close();
                    httpURLConnection.disconnect();
                }else {
                    // hideprogress is posted here because result stays empty and onPostExecute
                    // then returns before reaching its own hideprogress call.
                    runOnUiThread(hideprogress);
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch(Exception e){
                e.printStackTrace();
                runOnUiThread(hideprogress);
                message_to_show="Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response.isEmpty()) return;
            response = response.trim();
            Log.d(TAG, "onPostExecute: "+response);
            try {
                JSONObject object = new JSONObject(response);
                String status = object.optString("status");

                // Status 0 here means some items cannot be reordered, not a plain failure.
                if (status.equalsIgnoreCase("0")) {
                    ArrayList<String> unic_ids = new ArrayList<>();
                    // If error_msg is missing this is null and the loop throws, which the catch
                    // turns into a toast.
                    JSONArray outofstock = object.optJSONArray("error_msg");
                    for(int i=0; i<outofstock.length(); i++){
                        unic_ids.add(outofstock.getString(i));
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderHistoryList.this);
                    builder.setCancelable(true);
                    builder.setTitle("Sorry");
                    // Example: names "A" and "B" give the prefix, then "\n1. A\n2. B", then the
                    // closing question on its own line.
                    String message="Following Items are out of stock : ";
                    for(int i=0; i<outofstock.length(); i++){
                        message= message +"\n"+(i+1)+". "+outofstock.getString(i);
                    }
                    message= message+ "\nDo you want to continue without them?";
                    builder.setMessage(message);
                    builder.setPositiveButton("Yes Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Continuing sends the same order id to the same endpoint through
                            // RemoveUnavailableAndContinue, which posts reorder "1" instead of
                            // "0".
                            new RemoveUnavailableAndContinue(order_id).execute("https://api.example/webservice/category/productReOrder");
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }else {
                    if (status.equalsIgnoreCase("1")) {
                        // On success the cart opens and this screen is closed.
                        startActivity(new Intent(OrderHistoryList.this, MyCart.class));
                        finish();
                    }else{
                        Utility.maketoast(OrderHistoryList.this, "Something went wrong.");
                    }

                }

            }catch (Exception e) {
                Utility.maketoast(OrderHistoryList.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Runs after every parsed reply, including when the out-of-stock dialog is shown, so
            // the list is visible again behind the dialog.
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Second reorder step, started from the out-of-stock dialog: posts reorder "1" for the same
     * order. Status 1 opens MyCart, status 0 shows a toast, and any other status only hides the
     * spinner.
     */
    private class RemoveUnavailableAndContinue extends AsyncTask<String, Void, String>{

        private final String TAG = RemoveUnavailableAndContinue.class.getSimpleName();
        private String order_id, result ="";


        public RemoveUnavailableAndContinue(String order_id){
            this.order_id=order_id;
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
                Log.d(TAG, "doInBackground: url "+urls[0]);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("order_id", order_id);
                postDataParams.put("reorder", "1");
                postDataParams.put("user_id", Utility.getuserid(OrderHistoryList.this));
                Log.d(TAG, postDataParams.toString());
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setConnectTimeout(8000);

                httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(Utility.getPostDataString(postDataParams));
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    reader.close();
                    httpURLConnection.disconnect();
                }else {
                    // Both the toast and hideprogress are posted here, because an empty result
                    // makes onPostExecute return before its own hideprogress call.
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }
            } catch(Exception e){
                e.printStackTrace();
                message_to_show="Sorry!! server not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String response) {
            if (response.isEmpty()) return;
            response = response.trim();
            Log.d(TAG, "onPostExecute: "+response);
            try {
                JSONObject object = new JSONObject(response);
                String status = object.optString("status");
                // Status 0 is the only reply answered with a toast; a status of 1 moves on to the
                // cart.
                if (status.equalsIgnoreCase("0")) {
                    Utility.maketoast(OrderHistoryList.this, "Something went wrong");
                }else {
                    if (status.equalsIgnoreCase("1")) {
                        startActivity(new Intent(OrderHistoryList.this, MyCart.class));
                        finish();
                    }
                }

            }catch (Exception e) {
                Utility.maketoast(OrderHistoryList.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Reached after every parsed reply, whatever the status, so the spinner never stays up
            // after a response.
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Holder for one order's display and navigation values, all kept as the strings received; the
     * row shows unic_order_id, order_date_time, order_total_amt and order_track_status.
     */
    class ItemCard{
        String order_id, order_date_time, order_pay_type, order_tansaction_id,
                unic_order_id, order_total_amt, order_subtotal, order_tax_total,
                order_discount_total, order_shipping_total, order_payment_status,
                order_user_type, order_user_id, order_user_d_address_id,
                order_user_b_address_id, order_status, order_track_status;

        // order_payable_amount is accepted but not stored
        ItemCard(String order_id, String order_date_time, String order_pay_type, String order_tansaction_id,
                 String unic_order_id, String order_total_amt, String order_subtotal, String order_tax_total,
                 String order_discount_total, String order_payable_amount, String order_shipping_total, String order_payment_status,
                 String order_user_type, String order_user_id, String order_user_d_address_id,
                 String order_user_b_address_id, String order_status, String order_track_status){
            // order_id is sent with bill and reorder requests; unic_order_id is what the row
            // displays, and onPostExecute fills both from the same sale_id.
            this.order_id=order_id;
            this.order_date_time=order_date_time;
            this.order_pay_type=order_pay_type;
            this.order_tansaction_id=order_tansaction_id;
            this.unic_order_id=unic_order_id;
            this.order_total_amt=order_total_amt;
            this.order_subtotal=order_subtotal;
            this.order_tax_total=order_tax_total;
            this.order_discount_total=order_discount_total;
            this.order_shipping_total=order_shipping_total;
            this.order_payment_status=order_payment_status;
            this.order_user_type=order_user_type;
            this.order_user_id=order_user_id;
            this.order_user_d_address_id=order_user_d_address_id;
            this.order_user_b_address_id=order_user_b_address_id;
            this.order_status=order_status;
            this.order_track_status=order_track_status;
        }
    }

}
