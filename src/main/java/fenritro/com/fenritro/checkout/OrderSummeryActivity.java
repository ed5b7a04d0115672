/*
 * Shows the order summary for the signed-in user and drives the final checkout step. On create it
 * checks connectivity, then fetches the default delivery address with a form POST and fills the
 * detail views, reading the order total from Utility. The proceed button starts a stock check. If
 * items are out of stock, a dialog lists them and can start a second request that removes them and
 * opens the cart. If everything is in stock, it opens the unpaid bill screen with the loaded
 * address id. The three request tasks share `message_to_show`, the progress runnables and
 * `user_address_id`.
 */
package fenritro.com.fenritro.checkout;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSummeryActivity extends AppCompatActivity {
    private static final String TAG = "OrderSummeryActivity";
    /**
     * Filled only by GetDeliveryAddress.onPostExecute once the address request returns status "1"
     * with at least one address.
     */
    TextView tvname,tvcontactno,tvdelivery,tvdeliverydate,tvtotalamount;
    ProgressBar ordersummery_progress;
    LinearLayout lldetail;
    /**
     * `message_to_show` is written just before `maketoast` is posted, so each toast shows whatever
     * value it holds when the runnable runs. `user_address_id` has no initializer and stays null
     * until an address is loaded.
     */
    String message_to_show="",user_address_default,user_address_id,user_address_name="",user_address_phone="";
    String user_address_mobile="",user_address_1="",user_address_2="",user_address_city="",state_name="";
    String country_name="",user_address_postalcode="";
    /**
     * Swaps the detail layout for the spinner; INVISIBLE rather than GONE keeps the layout's space
     * reserved.
     */
    private Runnable showprogress=new Runnable() {
        @Override
        public void run() {
            ordersummery_progress.setVisibility(View.VISIBLE);
            lldetail.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Reverses showprogress; posted on both the success and the failure paths of every task so the
     * spinner does not stay up.
     */
    private Runnable hideprogress=new Runnable() {
        @Override
        public void run() {
            ordersummery_progress.setVisibility(View.INVISIBLE);
            lldetail.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Reads the shared `message_to_show` field at run time, so callers must assign it before
     * posting this runnable.
     */
    private Runnable maketoast=new Runnable() {
        @Override
        public void run() {
            Toast.makeText(OrderSummeryActivity.this,message_to_show,Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Wires the views, then starts loading only when a connection is reported. Without one, no
     * request runs and the proceed button gets no click listener, so tapping it does nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordersummery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tvname=(TextView)findViewById(R.id.tvname);
        tvcontactno=(TextView)findViewById(R.id.tvcontactno);
        tvdelivery=(TextView)findViewById(R.id.tvdelivery);
        tvdeliverydate=(TextView)findViewById(R.id.tvdeliverydate);
        tvtotalamount=(TextView)findViewById(R.id.tvtotalamount);
        Button bproceed=(Button)findViewById(R.id.bproceed);
        lldetail=(LinearLayout)findViewById(R.id.lldetail);
        ordersummery_progress=(ProgressBar)findViewById(R.id.ordersummery_progress);
        ConnectionStatus connectionStatus=new ConnectionStatus(this);
        if (connectionStatus.isconnected()){
            // The address load and the button wiring run in the same branch, but the stock check
            // can run before the address arrives. In that case Checkstock passes a null
            // `user_address_id`.
            new GetDeliveryAddress().execute("https://shop.example/webservice/category/showDefaultAddress");
            bproceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap creates a new task, because an AsyncTask instance can be executed
                    // only once.
                    new Checkstock().execute("https://shop.example/webservice/category/checkFinalCheckout");
                }
            });
        }
    }

    /**
     * Handles the action bar up arrow the same way as the back key: return to the delivery address
     * list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch (id){
            case android.R.id.home:{
                // Calls the superclass directly, so the override below is not re-entered and the
                // intent is started only once per tap.
                super.onBackPressed();
                Intent intent=new Intent(OrderSummeryActivity.this, DeliveryAddressActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves this screen and explicitly starts DeliveryAddressActivity, so the user lands on the
     * address list whatever is below in the back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent=new Intent(OrderSummeryActivity.this, DeliveryAddressActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Loads the user's address of type "D" and fills the summary views. Status "0" sends the user
     * to the add-address screen.
     */
    private class GetDeliveryAddress extends AsyncTask<String,Void,String>{
        private final String TAG=GetDeliveryAddress.class.getSimpleName();
        /**
         * Starts as "" so that a failed request returns an empty string, which onPostExecute
         * treats as "already handled".
         */
        private String result="";
        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs the runnable
            // immediately rather than queueing it.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try{
                URL fenritro_url=new URL(params[0]);
                Log.d(TAG,"doInBackground: url "+params[0]);
                JSONObject postdata=new JSONObject();
                // The JSON object is only a key/value holder; Utility.getPostDataString turns it
                // into the form-encoded body that the Content-Type header below declares.
                postdata.put("user_id",Utility.getuserid(OrderSummeryActivity.this));
                postdata.put("user_address_type","D");
                Log.d(TAG,postdata.toString());
                HttpURLConnection httpURLConnection=(HttpURLConnection) fenritro_url.openConnection();
                // An 8000 ms limit for the connect and for each read, so an unreachable server
                // ends in the catch block instead of blocking the task.
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream=httpURLConnection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));
                writer.write(Utility.getPostDataString(postdata));
                writer.flush();
                // The body must be fully written and closed before getResponseCode, which sends
                // the request and waits for the reply.
                writer.close();
                outputStream.close();
                int responseCode=httpURLConnection.getResponseCode();
                Log.d(TAG,String.valueOf(responseCode));
                // Any code other than 200 leaves `result` empty and shows the failure from here,
                // because views can only be touched via runOnUiThread on this worker thread.
                if (responseCode==HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder stringBuilder=new StringBuilder();
                    String line;
                    while ((line=reader.readLine())!=null){
                        stringBuilder.append(line);
                    }
                    result=stringBuilder.toString();
                    reader.close();
                    httpURLConnection.disconnect();
                }else{
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }
            }catch (Exception e){
                // Covers a bad URL, JSON errors, timeouts and I/O failures alike; all of them
                // share one message and leave `result` as "".
                e.printStackTrace();
                message_to_show="Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }

            // `result` is never null here, so this returns the same text, either "" or the joined
            // response lines. readLine drops line breaks, which the JSON parser does not need.
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            result=result.trim();
            Log.d(TAG,"onPostExecute: "+result);
            if (result.isEmpty()) return; // doInBackground already showed the failure
            try {
                JSONObject mainobject = new JSONObject(result);
                String status = mainobject.optString("status");
                // Status is compared as text, so a JSON number 1 or a string "1" both match,
                // because optString converts numbers. Any other status falls through to hiding the
                // spinner.
                if (status.equalsIgnoreCase("1")) {
                    JSONArray array = mainobject.optJSONArray("user_address");
                    // A missing `user_address` key makes optJSONArray return null; the length call
                    // then throws and ends in the catch toast. An empty array leaves the views
                    // unfilled.
                    if (array.length() > 0) {
                        // Each pass overwrites the same fields, so only the last address counts.
                        // With two entries, the second one's name, phone and id are shown and
                        // later sent as billing_address_id.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject address = array.optJSONObject(i);
                            user_address_id = address.optString("user_address_id");
                            user_address_name = address.optString("user_address_name");
                            user_address_phone = address.optString("user_address_phone");
                            user_address_mobile = address.optString("user_address_mobile");
                            user_address_1 = address.optString("user_address_1");
                            user_address_2 = address.optString("user_address_2");
                            user_address_city = address.optString("user_address_city");
                            user_address_postalcode = address.optString("user_address_postalcode");
                            user_address_default = address.optString("user_address_default");
                            country_name = address.optString("country_name");
                            state_name = address.optString("state_name");
                        }
                        tvname.setText(user_address_name);
                        tvcontactno.setText(user_address_phone);
                        // For example, address parts "12 Main St", "Flat 3", "Pune", "MH", "India"
                        // and postal code "411001" render as "12 Main St, Flat 3, Pune, MH, India
                        // - 411001". Empty parts still leave their commas.
                        tvdelivery.setText(user_address_1 + ", " + user_address_2 + ", " + user_address_city + ", " + state_name + ", " + country_name + " - " + user_address_postalcode);
                        tvdeliverydate.setText("Delivery withing 4-5 Bussiness Days");
                        Log.d(TAG, "onPostExecute: "+ Utility.getorderfinalamount(OrderSummeryActivity.this));
                        // The stored total is a string parsed as a double and shown with two
                        // decimals. For example, "1250.5" becomes "1250.50" after the currency
                        // prefix; a non-numeric value throws and is caught below.
                        tvtotalamount.setText(getString(R.string.Rs)+" "+ String.format("%.2f",Double.parseDouble(Utility.getorderfinalamount(OrderSummeryActivity.this))));
                        runOnUiThread(hideprogress);
                    }
                } else if (status.equalsIgnoreCase("0")) {
                    // The add-address screen is opened only when a connection is still reported;
                    // otherwise this screen stays with its detail layout empty.
                    ConnectionStatus connectionStatus = new ConnectionStatus(OrderSummeryActivity.this);
                    if (connectionStatus.isconnected()) {
                        // The "setaddress" extra set to "Y" is handed to
                        // DeliveryAddressAddActivity; this screen is finished so back navigation
                        // does not return to an empty summary.
                        Intent intent = new Intent(OrderSummeryActivity.this, DeliveryAddressAddActivity.class);
                        intent.putExtra("setaddress","Y");
                        startActivity(intent);
                        finish();
                    }
                }
            }catch (Exception e) {
                // Catches JSON parse errors, a null array or a bad total. It shows a generic
                // toast, and the line after the catch still hides the spinner.
                Utility.maketoast(OrderSummeryActivity.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Runs on every non-empty path, including statuses other than "0" and "1", so the
            // spinner is always cleared once a response body arrives.
            runOnUiThread(hideprogress);
        }
    }

    /**
     * Sends the same checkout endpoint as Checkstock but with remove set to "1". Status "1" opens
     * LastCheckoutMyCart and closes this screen.
     */
    private class RemoveUnavailable extends AsyncTask<String,Void,String>{
        private final String TAG=RemoveUnavailable.class.getSimpleName();
        private String result="";
        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try{
                URL fenritro_url=new URL(params[0]);
                Log.d(TAG,"doInBackground: url "+params[0]);
                JSONObject postdata=new JSONObject();
                postdata.put("user_id",Utility.getuserid(OrderSummeryActivity.this));
                // "1" here against "0" in Checkstock is the only difference between the two
                // requests to checkFinalCheckout.
                postdata.put("remove","1");
                Log.d(TAG,postdata.toString());
                HttpURLConnection httpURLConnection=(HttpURLConnection) fenritro_url.openConnection();
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream=httpURLConnection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));
                writer.write(Utility.getPostDataString(postdata));
                writer.flush();
                writer.close();
                outputStream.close();
                int responseCode=httpURLConnection.getResponseCode();
                Log.d(TAG,String.valueOf(responseCode));
                if (responseCode==HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder stringBuilder=new StringBuilder();
                    String line;
                    while ((line=reader.readLine())!=null){
                        stringBuilder.append(line);
                    }
                    result=stringBuilder.toString();
                    reader.close();
                    httpURLConnection.disconnect();
                }else{
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }
            }catch (Exception e){
                e.printStackTrace();
                message_to_show="Sorry!! server not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }

            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            result=result.trim();
            Log.d(TAG,"onPostExecute: "+result);
            if (result.isEmpty()) return; // doInBackground already showed the failure
            try {
                JSONObject mainobject = new JSONObject(result);
                String status = mainobject.optString("status");
                // Status "0" only shows a toast and leaves the user on the summary with the
                // spinner hidden; no retry is made.
                if (status.equalsIgnoreCase("0")) {
                    Utility.maketoast(OrderSummeryActivity.this, "Something went wrong");
                }else if (status.equalsIgnoreCase("1")){
                    // This screen is finished after the cart opens, so back from the cart does not
                    // return to this summary.
                    startActivity(new Intent(OrderSummeryActivity.this, LastCheckoutMyCart.class));
                    finish();
                }
            }catch (Exception e) {
                Utility.maketoast(OrderSummeryActivity.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            runOnUiThread(hideprogress);
        }
    }
    /**
     * Checks stock for the user's cart when proceed is tapped. It either lists out-of-stock items
     * in a dialog or moves on to payment.
     */
    private class Checkstock extends AsyncTask<String,Void,String>{
        private final String TAG=Checkstock.class.getSimpleName();
        private String result="";
        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try{
                URL fenritro_url=new URL(params[0]);
                Log.d(TAG,"doInBackground: url "+params[0]);
                JSONObject postdata=new JSONObject();
                postdata.put("user_id",Utility.getuserid(OrderSummeryActivity.this));
                // "0" asks the server to check stock only; RemoveUnavailable sends "1" to the same
                // URL to drop the unavailable items.
                postdata.put("remove","0");
                Log.d(TAG,postdata.toString());
                HttpURLConnection httpURLConnection=(HttpURLConnection) fenritro_url.openConnection();
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream outputStream=httpURLConnection.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(outputStream,"UTF-8"));
                writer.write(Utility.getPostDataString(postdata));
                writer.flush();
                writer.close();
                outputStream.close();
                int responseCode=httpURLConnection.getResponseCode();
                Log.d(TAG,String.valueOf(responseCode));
                if (responseCode==HttpURLConnection.HTTP_OK){
                    BufferedReader reader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder stringBuilder=new StringBuilder();
                    String line;
                    while ((line=reader.readLine())!=null){
                        stringBuilder.append(line);
                    }
                    result=stringBuilder.toString();
                    reader.close();
                    httpURLConnection.disconnect();
                }else{
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }
            }catch (Exception e){
                e.printStackTrace();
                message_to_show="Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }

            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            result=result.trim();
            Log.d(TAG,"onPostExecute: "+result);
            if (result.isEmpty()) return; // doInBackground already showed the failure
            try {
                JSONObject mainobject = new JSONObject(result);
                String status=mainobject.optString("status");
                if (status.equalsIgnoreCase("0")){
                    // Collect distinct out-of-stock item messages
                    ArrayList<String> stock=new ArrayList<>();
                    // As with the address array, a missing `error_msg` yields null and the loop's
                    // length call throws into the catch toast.
                    JSONArray array=mainobject.optJSONArray("error_msg");
                    // contains() keeps the first occurrence of each message. For example, ["Rice",
                    // "Oil", "Rice"] becomes [Rice, Oil].
                    for (int i=0;i<array.length();i++){
                        if (!stock.contains(array.getString(i))){
                            stock.add(array.getString(i));
                        }
                    }
                    AlertDialog.Builder alert=new AlertDialog.Builder(OrderSummeryActivity.this);
                    alert.setCancelable(true);
                    alert.setTitle("Sorry");
                    String message="Following Items are out of stock : ";
                    int i=0;
                    // The post-increment inside get() both selects the item and advances the loop.
                    // For [Rice, Oil], the message ends with "\n1. Rice\n2. Oil".
                    while (i<stock.size()){
                        message+="\n"+(i+1)+". "+stock.get(i++);
                    }
                    alert.setMessage(message);
                    // The removal starts a separate task with its own spinner; the dialog is
                    // dismissed right after, without waiting for that request.
                    alert.setPositiveButton("Remove and show cart", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new RemoveUnavailable().execute("https://shop.example/webservice/category/checkFinalCheckout");
                            dialog.dismiss();
                        }
                    });
                    // Cancel only closes the dialog, and so does tapping outside it because
                    // setCancelable is true. The cart is left unchanged.
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }else if (status.equalsIgnoreCase("1")){
                    // This screen is not finished here, so back from the bill screen returns to
                    // this summary.
                    Intent intent=new Intent(OrderSummeryActivity.this, CheckoutUnpaidBill.class);
                    // Carries the id of the last address read by GetDeliveryAddress. It is null if
                    // that request has not filled it yet.
                    intent.putExtra("billing_address_id",user_address_id);
                    startActivity(intent);
                }
            }catch (Exception e) {
                Utility.maketoast(OrderSummeryActivity.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Runs after the dialog is shown or the next screen is started, so the summary
            // underneath is visible again once the dialog closes.
            runOnUiThread(hideprogress);
        }
    }
}
