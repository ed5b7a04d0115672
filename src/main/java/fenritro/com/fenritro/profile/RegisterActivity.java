/*
 * Collects a new user's registration details from a form, validates them, and posts them as
 * URL-encoded form fields to a web service on a background AsyncTask. attemptRegister copies the
 * field text into the activity's String fields and starts a UserRegisterTask. That task's
 * doInBackground writes the request and buffers a 200 response body into result. onPostExecute
 * parses the JSON status and either stores the returned user details in preferences and TableUser
 * and opens the success screen, or shows a toast or dialog. mAuthTask blocks a second submission
 * until the task ends, message_to_show feeds maketoast, and updatedata stops progress toggling
 * once back is pressed.
 */
package fenritro.com.fenritro.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.StateName;
import fenritro.com.fenritro.table.TableUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements TextWatcher {
    private String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Non-null while a registration request is outstanding. attemptRegister returns at once in
     * that case, and both onPostExecute and onCancelled set it back to null so the user can submit
     * again.
     */
    private UserRegisterTask mAuthTask = null;
    private View register_form;
    private View register_progress;
    //progress bar variables
    boolean updatedata = true;
    /**
     * Written just before each runOnUiThread(maketoast), from the background thread as well as the
     * UI thread. The toast shows whatever this field holds when the runnable actually runs.
     */
    String message_to_show = "";

    //text view
    TextView tvalreadyregister;
    //edit text
    EditText etname, etmail, etpassword, etcontact, etaddress, etcity,etpostalcode;
    //buttons
    Button bregister;
    Spinner spstate;
    CheckBox cbterms;

    /**
     * Snapshot of the form taken at the moment of a registration attempt, so later edits do not
     * change what the task was built with.
     */
    String name = "", mail = "", password = "", contact = "", address = "", city = "",postal_code="";
    /**
     * Replaced in onCreate by Utility.getstatelist(). Spinner positions index this list directly,
     * so the selected position picks the state_id that is sent to the server.
     */
    List<StateName> statelist = new ArrayList<>();

    //to show toast on screen
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(RegisterActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };
    //function to show progress view
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            // Progress and form are swapped together, so exactly one of them is visible whenever
            // updatedata is true.
            if (updatedata) {
                register_progress.setVisibility(View.VISIBLE);
                register_form.setVisibility(View.GONE);
            }
        }
    };
    //function to hide progress view
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                register_progress.setVisibility(View.GONE);
                register_form.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_register);
        register_form = findViewById(R.id.register_form);
        register_progress = findViewById(R.id.register_progress);

        //initialize edit text
        etname=findViewById(R.id.etname);
        etmail=findViewById(R.id.etmail);
        etpassword=findViewById(R.id.etpassword);
        etcontact=findViewById(R.id.etcontact);
        etaddress=findViewById(R.id.etaddress);
        etcity=findViewById(R.id.etcity);
        etpostalcode=findViewById(R.id.etpostalcode);

        //text view
        tvalreadyregister=findViewById(R.id.tvalreadyregister);

        //buttons
        bregister = findViewById(R.id.bregister);
        spstate=findViewById(R.id.spstate);

        cbterms = findViewById(R.id.cbterms);
        //populate spinner for state name
        statelist = Utility.getstatelist();
        List<String> namelist = new ArrayList<>();
        // Builds a name list in the same order as statelist. Position 2 in the spinner therefore
        // shows statelist.get(2).state_name and later maps back to that entry's state_id.
        for (int i = 0; i < statelist.size(); i++) {
            namelist.add(statelist.get(i).state_name);
        }
        ArrayAdapter<String> statetypeadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, namelist);
        spstate.setAdapter(statetypeadapter);


        bregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        // Every form field reports edits to this activity. afterTextChanged then clears the error
        // markers left by a previous failed validation.
        etname.addTextChangedListener(this);
        etmail.addTextChangedListener(this);
        etpassword.addTextChangedListener(this);
        etcontact.addTextChangedListener(this);
        etaddress.addTextChangedListener(this);
        etcity.addTextChangedListener(this);
       etpostalcode.addTextChangedListener(this);
    }

    //function to register user
    private void attemptRegister() {
        // Stops a second tap from starting a parallel request while one is still running.
        if (mAuthTask != null) {
            return;
        }
        // Store values at the time of the registration attempt.
        name = etname.getText().toString();
        mail = etmail.getText().toString();
        password = etpassword.getText().toString();
        contact = etcontact.getText().toString();
        address = etaddress.getText().toString();
        city = etcity.getText().toString();
        postal_code= etpostalcode.getText().toString();

        // The && chain runs left to right and stops at the first check that returns false, so
        // later fields are not checked in that attempt. The order is name, email presence then
        // isEmailValid, contact presence then isContactValid, address, city, and password presence
        // then isPasswordValid.
        if (Utility.checkinput(this, etname, name) && Utility.checkinput(this, etmail, mail) && Utility.isEmailValid(this, etmail, mail) && Utility.checkinput(this, etcontact, contact) && Utility.isContactValid(this, etcontact, contact) && Utility.checkinput(this, etaddress, address) && Utility.checkinput(this, etcity, city) && Utility.checkinput(this, etpassword, password) && Utility.isPasswordValid(this, etpassword, password)) {
            if (cbterms.isChecked()) {
                //you can make post request
                if (new ConnectionStatus(this).isconnected()) {
                    // The spinner must have a selection, because its position indexes statelist to
                    // get state_id. Country is passed as the fixed string "99", and the password
                    // is passed as the value Utility.md5 returns for it.
                    mAuthTask = new UserRegisterTask(this, name, mail, contact, address, city, statelist.get(spstate.getSelectedItemPosition()).state_id, "99", Utility.md5(password),postal_code);
                    // The endpoint is the task's single parameter, which doInBackground reads as
                    // strings[0].
                    mAuthTask.execute("https://app-backend.example/webservice/category/addSocialUser");
                } else
                    Toast.makeText(this, "Please make sure you are online", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(this, "You Can't Login Without Accepting Terms and Conditions", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit in any watched field clears the error markers on these six fields at once, not
        // just on the edited one.
        etname.setError(null);
        etmail.setError(null);
        etpassword.setError(null);
        etcontact.setError(null);
        etaddress.setError(null);
        etcity.setError(null);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate leads back to LoginActivity. This activity is finished
        // so it is not left on the back stack.
        if (id == android.R.id.home) {
            Intent intentToLaunch = new Intent(this, LoginActivity.class);
            startActivity(intentToLaunch);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so that any progress runnable still queued by the task no
        // longer changes the views.
        updatedata = false;
        Intent intentToLaunch = new Intent(this, LoginActivity.class);
        startActivity(intentToLaunch);
        finish();
    }
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Sends one registration request off the UI thread and handles the server's reply. Only the
     * doInBackground body runs on the worker thread; onPreExecute, onPostExecute and onCancelled
     * run on the UI thread.
     */
    private class UserRegisterTask extends AsyncTask<String, Void, String> {
        /**
         * Copies of the values captured in attemptRegister. password already holds the hashed form
         * passed in.
         */
        String name, mail, contact, address, city, state, country, password,postal_code;
        Context context;
        /**
         * Stays "" unless a 200 response body is read. onPostExecute treats an empty value as
         * "nothing to process", because the failure paths here have already shown a toast.
         */
        String result = "";


        UserRegisterTask(Context context, String name, String mail, String contact, String address, String city, String state, String country, String password, String postal_code) {
            this.name = name;
            this.mail = mail;
            this.contact = contact;
            this.address = address;
            this.city = city;
            this.state = state;
            this.country = country;
            this.password = password;
            this.context = context;
            this.postal_code= postal_code;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs showprogress
            // immediately rather than posting it.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                URL url = new URL(strings[0]);
                Log.d(TAG, "doInBackground: url " + strings[0]);
                // Fields are gathered in a JSONObject only as a key/value container.
                // getPostDataString then flattens them into form encoding, so the body is not
                // JSON.
                JSONObject joregister = new JSONObject();
                joregister.put("customer_type_uid", Utility.getusertypeId(RegisterActivity.this));
                joregister.put("customer_name", name);
                joregister.put("customer_email", mail);
                joregister.put("customer_contact_no", contact);
                joregister.put("customer_password", password);
                joregister.put("customer_country", country);
                joregister.put("customer_state", state);
                joregister.put("customer_city", city);
                joregister.put("customer_address", address);
                joregister.put("customer_postal_code", postal_code);
                joregister.put("device_id", Utility.getDeviceId(RegisterActivity.this));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both connect and read give up after 8000 ms. A timeout throws, which the catch
                // below turns into the "not responding" toast.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getPostDataString(joregister));
                writer.flush();
                writer.close();
                outputStream.close();

                int responseCode = conn.getResponseCode(); // To Check for 200
                Log.d(TAG, String.valueOf(responseCode));
                // Only HTTP 200 leads to reading a body. Any other code leaves result empty and
                // reports a connection problem instead.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    StringBuilder sb = new StringBuilder();

                    // readLine drops line terminators, so a multi-line body is joined without
                    // newlines. This does not affect the JSON parsing done later.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    in.close();
                    conn.disconnect();

                } else {
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }

            } catch (Exception e) {
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            // onPostExecute reads the result field rather than this return value, so both paths
            // see the same text.
            return String.valueOf(result);

        }

        /**
         * Builds an application/x-www-form-urlencoded body from every key in params, in the order
         * params.keys() yields them. For example {"customer_name":"A B","customer_city":"X&Y"}
         * becomes customer_name=A+B&customer_city=X%26Y. A value's toString() is encoded, so
         * non-string values are sent as their text form.
         */
        private String getPostDataString(JSONObject params) throws Exception {

            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();

            while (itr.hasNext()) {

                String key = itr.next();
                Object value = params.get(key);

                // The first pair gets no leading "&". Every later pair is preceded by one, so an
                // empty JSONObject yields an empty string.
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                // URLEncoder turns spaces into "+" and escapes "&" and "=". This keeps a value
                // from breaking the pair structure.
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means doInBackground already reported the failure and restored the
            // form. Only the mAuthTask guard needs releasing here.
            if (result.isEmpty()) {
                RegisterActivity.this.mAuthTask = null;
                return;
            }
            // Leading or trailing whitespace around the body is removed before it is handed to the
            // JSONObject parser.
            result = result.trim().toString();
            Log.d(TAG, "onPostExecute: " + result);
            try {
                JSONObject jans = new JSONObject(result);
                // optString returns "" for a missing status, so a reply without one falls to the
                // default branch. The values "1", "2" and "0" select success, already registered
                // and failure.
                switch (jans.optString("status")) {
                    case "1":
                        message_to_show = "Thanku for the Registration..";
                        runOnUiThread(maketoast);
                        // If user_details is missing, optJSONArray returns null and the length
                        // call throws. The catch below then shows the "not responding" toast after
                        // the success toast.
                        JSONArray jarrayuserdetail=jans.optJSONArray("user_details");
                        for(int ii=0;ii<jarrayuserdetail.length();ii++)
                        {
                            JSONObject jobdetail=jarrayuserdetail.optJSONObject(ii);
                            // id is taken as returned, while every other detail field goes through
                            // Utility.checknull before it is stored.
                            String id =jobdetail.optString("id");
                            String customer_id =Utility.checknull(jobdetail.optString("customer_id"));
                            String customer_name =Utility.checknull(jobdetail.optString("customer_name"));
                            String customer_type_id =Utility.checknull(jobdetail.optString("customer_type_id"));
                            String customer_type_uid =Utility.checknull(jobdetail.optString("customer_type_uid"));
                            String customer_company =Utility.checknull(jobdetail.optString("customer_company"));
                            String customer_gstn =Utility.checknull(jobdetail.optString("customer_gstn"));
                            String customer_email =Utility.checknull(jobdetail.optString("customer_email"));
                            String customer_password =Utility.checknull(jobdetail.optString("customer_password"));
                            String customer_contact_no =Utility.checknull(jobdetail.optString("customer_contact_no"));
                            String customer_address =Utility.checknull(jobdetail.optString("customer_address"));
                            String customer_city =Utility.checknull(jobdetail.optString("customer_city"));
                            String customer_state =Utility.checknull(jobdetail.optString("customer_state"));
                            String customer_country =Utility.checknull(jobdetail.optString("customer_country"));
                            String customer_postal_code =Utility.checknull(jobdetail.optString("customer_postal_code"));
                            String customer_longitude =Utility.checknull(jobdetail.optString("customer_longitude"));
                            String customer_latitude =Utility.checknull(jobdetail.optString("customer_latitude"));
                            String customer_created_date =Utility.checknull(jobdetail.optString("customer_created_date"));
                            String customer_update_date =Utility.checknull(jobdetail.optString("customer_update_date"));
                            String customer_status =Utility.checknull(jobdetail.optString("customer_status"));
                            String forgot_key =Utility.checknull(jobdetail.optString("forgot_key"));
                            String forgot_start_time =Utility.checknull(jobdetail.optString("forgot_start_time"));
                            String forgot_end_time=Utility.checknull(jobdetail.optString("forgot_end_time"));
                            String forgot_status =Utility.checknull(jobdetail.optString("forgot_status"));
                            String state_name =Utility.checknull(jobdetail.optString("state_name"));
                            String customer_type_name=Utility.checknull(jobdetail.optString("customer_type_name"));
                            // The stored profile value is base_url from the top-level reply,
                            // followed by the entry's customer_profile path.
                            String customer_profile=jans.optString("base_url")+Utility.checknull(jobdetail.optString("customer_profile"));

                            //add user details and store it
                            Utility.setuserid(RegisterActivity.this,customer_id);
                            Utility.setusername(RegisterActivity.this,customer_name);
                            Utility.setusermail(RegisterActivity.this,customer_email);
                            Utility.setuserphone(RegisterActivity.this,customer_contact_no);
                            Utility.setuserstateid(RegisterActivity.this,customer_state);
                            Utility.setuserpassword(RegisterActivity.this,customer_password);
                            Utility.setUserProfileImage(RegisterActivity.this,customer_profile);
                            Utility.setusertypeId(RegisterActivity.this,customer_type_id);
                            Utility.setusertype(RegisterActivity.this,customer_type_uid);
                            Utility.setuseraddress1(RegisterActivity.this,customer_address);
                            Utility.setusercity(RegisterActivity.this,customer_city);
                            Utility.setuserpostalcode(RegisterActivity.this,customer_postal_code);
                            Utility.setusergstn(RegisterActivity.this,customer_gstn);
                            //add data to tableuser
                            TableUser tableuser=new TableUser(RegisterActivity.this);
                            tableuser.open();
                            // The table is emptied before each insert, so it holds a single user
                            // row. If user_details has several entries, only the last one remains.
                            tableuser.delete_all();
                            tableuser.insertData(id,customer_id,customer_name,customer_type_id,customer_type_uid,customer_company,customer_gstn,customer_email,customer_password,customer_contact_no,customer_address,customer_city,customer_state,customer_country,customer_postal_code,customer_profile,customer_longitude,customer_latitude,customer_created_date,customer_update_date,customer_status,forgot_key,forgot_start_time,forgot_end_time,forgot_status,state_name,customer_type_name);
                            tableuser.close();
                        }
                        //now open the screen set for a successful login
                        startActivity(Utility.returnintent(RegisterActivity.this, Utility.getonsuccess(RegisterActivity.this)));
                        finish();
                        runOnUiThread(hideprogress);
                        break;
                    case "2":
                        //already registered
                        message_to_show = "Already Registered user";
                        runOnUiThread(maketoast);
                        runOnUiThread(hideprogress);
                        // context is the activity passed to the constructor. The dialog cannot be
                        // cancelled, so it closes only through OK and the user stays on the form
                        // to change the mobile or email.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setTitle("Already Registered");
                        alertDialogBuilder.setMessage("You are already registered with this Mobile/ Email. Please try again with other Mobile/ Email");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialogBuilder.show();
                        break;
                    // A failure status shows a dialog whose OK button returns to LoginActivity and
                    // finishes this screen, unlike status "2", which keeps the form open.
                    case "0":
                        AlertDialog.Builder alertDialogBuilders = new AlertDialog.Builder(context);
                        alertDialogBuilders.setCancelable(false);
                        alertDialogBuilders.setTitle("Registration failed");
                        alertDialogBuilders.setMessage("Sorry we can not process your registration right now. Please try again latter..");
                        alertDialogBuilders.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Intent intentToLaunch = new Intent(RegisterActivity.this, LoginActivity.class);
                                startActivity(intentToLaunch);
                                finish();
                            }
                        });
                        alertDialogBuilders.show();
                        runOnUiThread(hideprogress);
                        break;
                    // This branch also covers a reply whose status is missing or has any value
                    // other than "0", "1" or "2".
                    default:
                        message_to_show = "Sorry!! Unknown error..";
                        runOnUiThread(maketoast);
                        runOnUiThread(hideprogress);
                        break;
                }
            } catch (Exception e) {
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            // Releases the guard after every parsed reply, so a later tap on the register button
            // can start a new task.
            RegisterActivity.this.mAuthTask = null;

        }

        @Override
        protected void onCancelled() {
            RegisterActivity.this.mAuthTask = null;
            runOnUiThread(hideprogress);
        }
    }
}
