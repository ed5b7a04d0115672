/*
 * Lets the user add a delivery address, with the state chosen from a list fetched from a web
 * service. onCreate binds the views and, when online, starts GetStateList. That task's
 * onPostExecute fills the state spinner, optionally prefills the form from stored user details,
 * and only then attaches the add button's click listener. The listener starts AddAddress, which
 * posts the form and opens DeliveryAddressActivity when the server reports status "1". Both tasks
 * share the activity's progress and toast runnables, the message_to_show field and the parallel
 * state lists.
 */
package fenritro.com.fenritro.checkout;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import fenritro.com.fenritro.main.MyCart;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryAddressAddActivity extends AppCompatActivity {

    private static final String TAG = "Delivery Address";
    TextView tvaddresstype;
    EditText etname,etphone,etmobile,etaddressline1,etaddressline2,etaddresscity,etaddresspostalcode;
    Button baddaddress;
    Spinner spstate;
    /**
     * Set by the background tasks just before they post maketoast, so the toast shows whatever
     * value the field holds when the runnable runs on the UI thread.
     */
    String message_to_show="";
    /**
     * statename and stateid are filled in the same loop, so position i in the spinner's name list
     * always matches the id at position i here.
     */
    ArrayList<String> statename=new ArrayList<>();
    ArrayList<String> stateid=new ArrayList<>();
    ProgressBar add_delivery_progress;
    LinearLayout add_delivery_form;
    /**
     * Hides the form while a request is running; both tasks call it from onPreExecute.
     */
    private Runnable showprogress= new Runnable() {
        @Override
        public void run() {
            add_delivery_progress.setVisibility(View.VISIBLE);
            add_delivery_form.setVisibility(View.GONE);
        }
    };
    /**
     * The counterpart of showprogress; the tasks post it from their background thread on failure
     * and from onPostExecute when done.
     */
    private Runnable hideprogress= new Runnable() {
        @Override
        public void run() {
            add_delivery_progress.setVisibility(View.GONE);
            add_delivery_form.setVisibility(View.VISIBLE);
        }
    };
    private Runnable maketoast= new Runnable() {
        @Override
        public void run() {
            Toast.makeText(DeliveryAddressAddActivity.this,message_to_show, Toast.LENGTH_LONG).show();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_address_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tvaddresstype=(TextView)findViewById(R.id.tvaddresstype);

        etname=(EditText)findViewById(R.id.etname);
        etphone=(EditText)findViewById(R.id.etphone);
        etmobile=(EditText)findViewById(R.id.etmobile);
        etaddressline1=(EditText)findViewById(R.id.etaddressline1);
        etaddressline2=(EditText)findViewById(R.id.etaddressline2);
        etaddresscity=(EditText)findViewById(R.id.etaddresscity);
        etaddresspostalcode=(EditText)findViewById(R.id.etaddresspostalcode);
        baddaddress=(Button)findViewById(R.id.baddaddress);
        spstate=(Spinner)findViewById(R.id.spstate);
        add_delivery_progress=(ProgressBar)findViewById(R.id.add_delivery_progress);
        add_delivery_form=(LinearLayout)findViewById(R.id.add_delivery_form);

        // When offline no state request is made, so the spinner stays empty and the add button
        // never gets its click listener.
        if(new ConnectionStatus(this).isconnected()){
            new GetStateList().execute("https://shop.example/webservice/category/stateList");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow follows the same routing as the back button below.
        if (id == android.R.id.home){

            super.onBackPressed();

            // With no extras the default is "N". For example, setaddress "Y" leads to MyCart,
            // while "N" or no extras leads back to DeliveryAddressActivity.
            Bundle data=getIntent().getExtras();
            String setaddress=data!=null? data.getString("setaddress"):"N";

            if(setaddress.equalsIgnoreCase("N")){
                startActivity(new Intent(DeliveryAddressAddActivity.this,DeliveryAddressActivity.class));
            }else{
                startActivity(new Intent(DeliveryAddressAddActivity.this, MyCart.class));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes this activity; the explicit start below then
        // chooses which screen the user lands on.
        super.onBackPressed();

        // Routing: setaddress equal to "N" (any case) reopens the address list, and any other
        // value opens the cart.
        Bundle data=getIntent().getExtras();
        String setaddress=data!=null? data.getString("setaddress"):"N";

        if(setaddress.equalsIgnoreCase("N")){
            startActivity(new Intent(DeliveryAddressAddActivity.this,DeliveryAddressActivity.class));
        }else{
            startActivity(new Intent(DeliveryAddressAddActivity.this, MyCart.class));
        }
        finish();
    }


    /**
     * Carries the form values captured when the button was clicked, posts them as form data, and
     * passes the raw response body to onPostExecute, or "" on any failure.
     */
    private class  AddAddress extends AsyncTask<String,Void,String> {
        private final String TAG=AddAddress.class.getSimpleName();
        private String result="";
        String user_address_type,user_address_name,user_address_phone,user_address_mobile,
                user_address_1,user_address_2,user_address_state_id,user_address_city,user_address_postalcode,user_id;

        AddAddress(String user_address_type,String user_address_name,String user_address_phone,String user_address_mobile,
                   String user_address_1,String user_address_2,String user_address_state_id,String user_address_city,
                   String user_address_postalcode,String user_id){
            this.user_address_type=user_address_type;
            this.user_address_name=user_address_name;
            this.user_address_phone=user_address_phone;
            this.user_address_mobile=user_address_mobile;
            this.user_address_1=user_address_1;
            this.user_address_2=user_address_2;
            this.user_address_state_id=user_address_state_id;
            this.user_address_city=user_address_city;
            this.user_address_postalcode=user_address_postalcode;
            this.user_id=user_id;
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
                URL url = null;
                url = new URL(params[0]);
                Log.d(TAG, "doInBackground: url " + params[0]);

                // The fields are gathered in a JSONObject and turned into the request body by
                // Utility.getPostDataString, which matches the form-urlencoded content type set
                // below.
                JSONObject post_data=new JSONObject();

                post_data.put("user_address_type",user_address_type);
                post_data.put("user_address_name",user_address_name);
                post_data.put("user_address_phone",user_address_phone);
                post_data.put("user_address_mobile",user_address_mobile);
                post_data.put("user_address_1",user_address_1);
                post_data.put("user_address_2",user_address_2);
                // The country id is a fixed value, the same one GetStateList sends when it fetches
                // the states offered in the spinner.
                post_data.put("user_address_country_id","99");
                post_data.put("user_address_state_id",user_address_state_id);
                post_data.put("user_address_city",user_address_city);
                post_data.put("user_address_postalcode",user_address_postalcode);
                post_data.put("user_id",user_id);

                Log.d(TAG, post_data.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each give up after 8000 ms, and the resulting exception
                // lands in the catch below.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(post_data));

                writer.flush();
                writer.close();
                os.close();
                // Reading the response code completes the request; the body must be fully written
                // and closed before this.
                int response_code = conn.getResponseCode();
                Log.d(TAG, String.valueOf(response_code));

                // Only a 200 response is read. Any other code leaves result as "", shows the
                // connection toast and brings the form back from this background thread.
                if (response_code == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = "";

                    // readLine drops line breaks, so the body is joined into one line, which is
                    // harmless for the JSON it is parsed as.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    in.close();
                    conn.disconnect();

                } else {
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }

            }catch (Exception e){
                // Any exception, whether a bad URL, a timeout or an I/O error, usually leaves
                // result as "", so onPostExecute returns early.
                message_to_show="Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String s) {

            // Trimming makes a body of only whitespace count as empty, so it is handled like a
            // failed request.
            s=s.trim();
            Log.d(TAG, "onPostExecute: "+s);
            if(s.isEmpty()) return; // doInBackground already showed the failure

            try{

                JSONObject data=new JSONObject(s);
                // optString returns "" when status is absent, which sends that case to the failure
                // branch. A numeric 1 and the string "1" both match.
                if(data.optString("status").equalsIgnoreCase("1")){

                    runOnUiThread(hideprogress);

                    // On success the address list always opens, whatever setaddress was, and this
                    // screen is closed.
                    startActivity(new Intent(DeliveryAddressAddActivity.this, DeliveryAddressActivity.class));
                    finish();

                }else{
                    // The form is shown again with its values kept, so the user can press the
                    // button again.
                    Utility.maketoast(DeliveryAddressAddActivity.this,"Failed");
                    runOnUiThread(hideprogress);
                }


            }catch (Exception e){
                // Catches a body that is not valid JSON.
                Utility.maketoast(DeliveryAddressAddActivity.this,"Oops! something went wrong");
                e.printStackTrace();
                runOnUiThread(hideprogress);
            }

        }
    }

    /**
     * Fetches the states for the fixed country and, on success, sets up the spinner, the optional
     * prefill and the add button's click listener.
     */
    private class GetStateList extends AsyncTask<String, Void, String> {

        private final String TAG = GetStateList.class.getSimpleName();
        private String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the form until the list arrives; onPostExecute shows it again on every path
            // that reaches its end.
            runOnUiThread(showprogress);
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = null;
                url = new URL(params[0]);
                Log.d(TAG, "doInBackground: url " + params[0]);

                JSONObject post_data=new JSONObject();
                // Same country id that AddAddress sends with the new address.
                post_data.put("country_id","99");

                Log.d(TAG, post_data.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(post_data));

                writer.flush();
                writer.close();
                os.close();
                int response_code = conn.getResponseCode();
                Log.d(TAG, String.valueOf(response_code));

                // As in AddAddress, a non-200 response leaves result as "", shows a toast and
                // restores the form.
                if (response_code == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = "";

                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    in.close();
                    conn.disconnect();

                } else {
                    message_to_show="Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }

            }catch (Exception e){
                // A failed request leaves result empty, so onPostExecute returns before any
                // spinner or button setup.
                message_to_show="Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String s) {

            s=s.trim();
            Log.d(TAG, "onPostExecute: "+s);
            // After this early return the add button keeps no listener, so the form cannot be
            // submitted.
            if(s.isEmpty()) return; // doInBackground already showed the failure

            try{

                JSONObject data=new JSONObject(s);
                if(data.optString("status").equalsIgnoreCase("1")){

                    // optJSONArray returns null when state_list is absent or not an array; the
                    // length call then throws and ends in the catch below.
                    JSONArray statelist=data.optJSONArray("state_list");

                    // An empty list skips all setup and shows "No Data", leaving the spinner
                    // without an adapter and the button without a listener.
                    if(statelist.length()>0){
                        for(int i=0;i<statelist.length();i++){

                            JSONObject row=statelist.optJSONObject(i);

                            statename.add(row.optString("state_name"));
                            stateid.add(row.optString("id"));

                            // state_code is only logged and is not kept.
                            Log.d(TAG, row.optString("state_code"));
                        }

                        // The adapter shows statename, so spinner positions line up with indexes
                        // in stateid.
                        ArrayAdapter<String> stateadapter = new ArrayAdapter<String>(DeliveryAddressAddActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, statename);
                        spstate.setAdapter(stateadapter);
                        spstate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Selection is only logged; the click handler reads the current
                                // spinner position instead.
                                Log.d(TAG, "onItemSelected: "+statename.get(position)+" "+ stateid.get(position));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        // With setaddress "Y" (any case), the form is prefilled from details
                        // stored through Utility. The phone field is left empty, and the mobile
                        // field gets the stored phone.
                        Bundle extras=getIntent().getExtras();
                        String setaddress=extras!=null? extras.getString("setaddress"):"N";
                        if(setaddress.equalsIgnoreCase("Y")){
                            etname.setText(Utility.getusername(DeliveryAddressAddActivity.this));
                            etmobile.setText(Utility.getuserphone(DeliveryAddressAddActivity.this));
                            etaddressline1.setText(Utility.getuseraddress1(DeliveryAddressAddActivity.this));
                            etaddressline2.setText(Utility.getuseraddress2(DeliveryAddressAddActivity.this));
                            etaddresscity.setText(Utility.getusercity(DeliveryAddressAddActivity.this));
                            etaddresspostalcode.setText(Utility.getuserpostalcode(DeliveryAddressAddActivity.this));
                            // The stored state id is turned into a spinner position through the
                            // parallel stateid list.
                            spstate.setSelection(stateid.indexOf(Utility.getuserstateid(DeliveryAddressAddActivity.this)));
                        }


                        // Attached only here, after the spinner has at least one entry, so the
                        // position lookup in the handler below always finds a row.
                        baddaddress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                String name=etname.getText().toString().trim();
                                String mobile=etmobile.getText().toString().trim();
                                String phone=etphone.getText().toString().trim();
                                String addressline1=etaddressline1.getText().toString().trim();
                                String addressline2=etaddressline2.getText().toString().trim();
                                // The spinner position indexes stateid, so the server gets the
                                // state's id rather than its name.
                                String state=stateid.get(spstate.getSelectedItemPosition());
                                String city=etaddresscity.getText().toString().trim();
                                String postalcode=etaddresspostalcode.getText().toString().trim();

                                String user_id= Utility.getuserid(DeliveryAddressAddActivity.this);

                                // The checks run left to right and stop at the first false, so
                                // only the first bad field is reported. Phone is not checked
                                // because it is optional.
                                if(Utility.checkinput(DeliveryAddressAddActivity.this,etname,name)&&
                                        Utility.checkinput(DeliveryAddressAddActivity.this,etmobile,mobile)&&
                                        Utility.isContactValid(DeliveryAddressAddActivity.this,etmobile,mobile)&&
                                        Utility.checkinput(DeliveryAddressAddActivity.this,etaddressline1,addressline1)&&
                                        Utility.checkinput(DeliveryAddressAddActivity.this,etaddressline2,addressline2)&&
                                        Utility.checkinput(DeliveryAddressAddActivity.this,etaddresscity,city)&&
                                        Utility.checkinput(DeliveryAddressAddActivity.this,etaddresspostalcode,postalcode)){

                                    // When offline, a click does nothing at all.
                                    if(new ConnectionStatus(DeliveryAddressAddActivity.this).isconnected()){
                                        // Type "D" is sent for every address added here. When
                                        // phone is empty the mobile number is sent in both fields,
                                        // so mobile 5550100 with no phone posts 5550100 twice.
                                        new AddAddress("D",name,phone.isEmpty()?mobile:phone,mobile,addressline1,
                                                addressline2,state,city,postalcode,user_id)
                                                .execute("https://shop.example/webservice/category/addUserAddress");
                                    }
                                }
                            }
                        });

                        runOnUiThread(hideprogress);
                    }else{
                        Utility.maketoast(DeliveryAddressAddActivity.this,"No Data");
                    }

                }else{
                    // Status other than "1", or no status at all.
                    Utility.maketoast(DeliveryAddressAddActivity.this,"Sorry! No Data");
                }


            }catch (Exception e){
                // Covers invalid JSON and a missing state_list; states parsed before the error
                // stay in the lists.
                Utility.maketoast(DeliveryAddressAddActivity.this,"Oops! something went wrong");
                e.printStackTrace();
            }
            // Runs after every branch above, including the catch, so the form is visible again
            // even when loading the states failed.
            runOnUiThread(hideprogress);

        }
    }
}
