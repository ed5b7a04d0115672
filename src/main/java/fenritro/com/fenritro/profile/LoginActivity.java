/*
 * Handles a login screen that checks the username and password fields, then sends them to a remote
 * login service and stores the returned profile. attemptLogin runs the field and connectivity
 * checks and then starts UserLoginTask. The task sends a form-encoded POST in the background and
 * parses the JSON reply on the UI thread. On status "1" it saves the user to Utility preferences
 * and TableUser, then opens the destination from Utility.returnintent. mAuthTask limits the screen
 * to one request at a time, and the progress and toast Runnables share the updatedata and
 * message_to_show fields.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Iterator;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.changepassword.ConfirmEmailAddress;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.table.TableUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = "LoginActivity";
    // UI references.
    private EditText etusername, etpassword;
    private View login_form;
    private View login_progress;
    Button blogin;
    TextView tvregister, tvforgetpassword;
    /**
     * Non-null while a request is in flight, so attemptLogin ignores further taps. It is reset to
     * null at the end of onPostExecute, on its early null return, and in onCancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Gates showprogress and hideprogress. Only onBackPressed sets it to false, so queued
     * Runnables stop touching the form and spinner once the user has left.
     */
    boolean updatedata = true;
    /**
     * Written just before maketoast is posted. maketoast reads the field when it runs, so it shows
     * whatever text was stored last.
     */
    String message_to_show = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity itself is the text watcher, the click listener and the editor listener.
        // Only the password field gets the editor listener, so the keyboard action on the username
        // field never starts a login.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(R.layout.activity_login);
        etusername = (EditText) findViewById(R.id.etusername);
        etpassword = (EditText) findViewById(R.id.etpassword);
        login_form = findViewById(R.id.login_form);
        login_progress = findViewById(R.id.login_progress);
        blogin = (Button) findViewById(R.id.blogin);
        tvregister = (TextView) findViewById(R.id.tvregister);
        tvforgetpassword = (TextView) findViewById(R.id.tvforgetpassword);
        etusername.addTextChangedListener(this);
        etpassword.addTextChangedListener(this);
        blogin.setOnClickListener(this);
        tvregister.setOnClickListener(this);
        tvforgetpassword.setOnClickListener(this);
        etpassword.setOnEditorActionListener(this);

    }

    /**
     * Required by TextWatcher but left empty; only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id for the three views that registered this activity as their click
        // listener.
        switch (v.getId()) {
            case R.id.blogin:
                attemptLogin();
                break;
            case R.id.tvregister:
                // Registration opens only when online. Otherwise a dialog offers to go to
                // MainActivity or to reopen this screen.
                if (new ConnectionStatus(this).isconnected()) {
                    startActivity(new Intent(this, RegisterActivity.class));
                    finish();
                } else {
                    // The positive button is labelled "Cancel" and leads to MainActivity. The
                    // negative button, "Try again", replaces this activity with a new
                    // LoginActivity instead of retrying registration directly.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("You are offline")
                            .setCancelable(true)
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    finish();
                                }
                            })
                            .setNegativeButton("Try again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                    startActivity(new Intent(LoginActivity.this, LoginActivity.class));
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case R.id.tvforgetpassword:
                if (new ConnectionStatus(this).isconnected()) {
                    Intent forgetintent = new Intent(LoginActivity.this, ConfirmEmailAddress.class);
                    // Marks the intent with Utility.KEY_CALL_FROM set to "login" before switching
                    // to ConfirmEmailAddress.
                    forgetintent.putExtra(Utility.KEY_CALL_FROM, "login");
                    startActivity(forgetintent);
                    finish();
                } else {
                    Toast.makeText(this, "Please check your internet connection..", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Fires on the custom action id R.id.login or on IME_NULL, which a hardware Enter key
        // produces. Returning true consumes the event; any other action falls through to default
        // handling.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
            attemptLogin();
            return true;
        }
        return false;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // An earlier login is still running, so no second request is started.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        etusername.setError(null);
        etpassword.setError(null);

        // Store values at the time of the login attempt.
        String email = etusername.getText().toString();
        String password = etpassword.getText().toString();

        // The nested checks stop at the first one that fails: username presence, username format,
        // password presence, password validity, and then connectivity. The offline toast therefore
        // appears only for input that already passed every field check.
        if (Utility.checkinput(this, etusername, email)) {
            if (Utility.isEmailContactValid(this, etusername, email)) {
                if (Utility.checkinput(this, etpassword, password)) {
                    if (Utility.isPasswordValid(this, etpassword, password)) {
                        if (new ConnectionStatus(this).isconnected()) {
                            Log.d(TAG, "attemptLogin");
                            // The password goes through Utility.md5 before it reaches the task, so
                            // the task never holds the typed text. mAuthTask is assigned before
                            // execute, so a tap during the request hits the guard above.
                            mAuthTask = new UserLoginTask(this, email, Utility.md5(password));
                            mAuthTask.execute("https://fenritro.example/webservice/category/login");
                        } else {
                            Toast.makeText(this, "Please make sure you are online", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<String, Void, String> {
        /**
         * The activity passed in by attemptLogin; onPostExecute uses it to build the failure
         * dialog.
         */
        Context context;
        private final String username, password;
        /**
         * Remains null unless the server answered HTTP 200. onPostExecute reads null as an error
         * that doInBackground has already reported.
         */
        private String result;

        UserLoginTask(Context context, String email, String password) {
            username = email;
            this.password = password;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs showprogress at
            // once rather than queuing it.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                Log.d(TAG, "doInBackground: url " + params[0]);
                // The JSONObject only collects key/value pairs. getPostDataString turns them into
                // a form body, which matches the Content-Type set below, so the body is not sent
                // as JSON.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("user_email_phone", username);
                postDataParams.put("user_password", password);
                postDataParams.put("device_id", Utility.getDeviceId(LoginActivity.this));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Ten seconds each for connecting and for reading. A timeout throws and lands in
                // the catch below.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                // The writer and stream are closed before getResponseCode so the whole body is
                // sent before the reply is read.
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                // Only 200 counts as success. Any other code, such as 500, shows the
                // connection-problem toast and leaves result null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined without
                    // separators. This does not change how a JSON document parses.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    in.close();
                    conn.disconnect();
                } else {
                    message_to_show = "Sorry!! connection problem..";
                    // doInBackground runs off the UI thread, so the toast and the view change must
                    // be posted to it.
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }
            } catch (Exception e) {
                // Catches every failure in the request, including timeouts, a bad URL, JSON put
                // errors and stream errors, and reports all of them with the same message.
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            return result;
        }

        /**
         * Builds an application/x-www-form-urlencoded body from the object's keys, in the order
         * keys() yields them. For example, {"a":"x y","b":"1&2"} becomes a=x+y&b=1%262, because
         * URLEncoder turns spaces into + and escapes &.
         */
        private String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);
                // The first flag puts an & only between pairs, never before the first one.
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means the failure toast and hideprogress were already posted, so the
            // only step left is to clear the guard so the user can try again.
            if (result == null) {
                mAuthTask = null;
                return;
            }
            // Trims surrounding whitespace before parsing.
            result = result.trim();
            Log.d(TAG, "onPostExecutelogin");
            try {
                JSONObject response = new JSONObject(result);
                // optString returns "" for a missing key. A reply without "status" therefore takes
                // the default branch and shows the wrong-credentials dialog.
                String status = response.optString("status");
                String base_url = response.optString("base_url");
                switch (status) {
                    case "1":
                        runOnUiThread(hideprogress);
                        JSONArray user_details = response.optJSONArray("user_details");
                        for (int i = 0; i < user_details.length(); i++) {
                            JSONObject user = user_details.optJSONObject(i);
                            String id = user.optString("id");
                            String customer_id = Utility.checknull(user.optString("customer_id"));
                            String customer_name = Utility.checknull(user.optString("customer_name"));
                            String customer_type_id = Utility.checknull(user.optString("customer_type_id"));
                            String customer_type_uid = Utility.checknull(user.optString("customer_type_uid"));
                            String customer_company = Utility.checknull(user.optString("customer_company"));
                            String customer_gstn = Utility.checknull(user.optString("customer_gstn"));
                            String customer_email = Utility.checknull(user.optString("customer_email"));
                            String customer_password = Utility.checknull(user.optString("customer_password"));
                            String customer_contact_no = Utility.checknull(user.optString("customer_contact_no"));
                            String customer_address = Utility.checknull(user.optString("customer_address"));
                            String customer_city = Utility.checknull(user.optString("customer_city"));
                            String customer_state = Utility.checknull(user.optString("customer_state"));
                            String customer_country = Utility.checknull(user.optString("customer_country"));
                            String customer_postal_code = Utility.checknull(user.optString("customer_postal_code"));
                            String customer_longitude = Utility.checknull(user.optString("customer_longitude"));
                            String customer_latitude = Utility.checknull(user.optString("customer_latitude"));
                            String customer_created_date = Utility.checknull(user.optString("customer_created_date"));
                            String customer_update_date = Utility.checknull(user.optString("customer_update_date"));
                            String customer_status = Utility.checknull(user.optString("customer_status"));
                            String forgot_key = Utility.checknull(user.optString("forgot_key"));
                            String forgot_start_time = Utility.checknull(user.optString("forgot_start_time"));
                            String forgot_end_time = Utility.checknull(user.optString("forgot_end_time"));
                            String forgot_status = Utility.checknull(user.optString("forgot_status"));
                            String state_name = Utility.checknull(user.optString("state_name"));
                            String customer_type_name = Utility.checknull(user.optString("customer_type_name"));
                            // base_url from the top level of the reply is joined to the relative
                            // path with no separator added. For example, "img/" plus "a.jpg" gives
                            // "img/a.jpg".
                            String customer_profile_image = base_url + Utility.checknull(user.optString("customer_profile"));
                            // These setters run once per array entry, so when the array has
                            // several users the last entry's values are the ones kept.
                            Utility.setuserid(LoginActivity.this, customer_id);
                            Utility.setusername(LoginActivity.this, customer_name);
                            Utility.setuserstateid(LoginActivity.this, customer_state);
                            Utility.setusermail(LoginActivity.this, customer_email);
                            Utility.setuserphone(LoginActivity.this, customer_contact_no);
                            Utility.setuserpassword(LoginActivity.this, customer_password);
                            Utility.setUserProfileImage(LoginActivity.this, customer_profile_image);
                            Utility.setusertypeId(LoginActivity.this, customer_type_id);
                            Utility.setusertype(LoginActivity.this, customer_type_uid);
                            Utility.setuseraddress1(LoginActivity.this, customer_address);
                            Utility.setusercity(LoginActivity.this, customer_city);
                            Utility.setuserpostalcode(LoginActivity.this, customer_postal_code);
                            Utility.setusergstn(LoginActivity.this, customer_gstn);
                            TableUser tuser = new TableUser(LoginActivity.this);
                            tuser.open();
                            // delete_all runs on every pass before insertData, so after the loop
                            // the table holds exactly one row, the last entry.
                            tuser.delete_all();
                            tuser.insertData(id, customer_id, customer_name, customer_type_id, customer_type_uid, customer_company, customer_gstn, customer_email, customer_password, customer_contact_no, customer_address, customer_city, customer_state, customer_country, customer_postal_code, customer_profile_image, customer_longitude, customer_latitude, customer_created_date, customer_update_date, customer_status, forgot_key, forgot_start_time, forgot_end_time, forgot_status, state_name, customer_type_name);
                            tuser.close();
                        }
                        runOnUiThread(hideprogress);
                        // Success leads to the same destination that the up button and the back
                        // button use.
                        startActivity(Utility.returnintent(LoginActivity.this, Utility.getonsuccess(LoginActivity.this)));
                        finish();
                        break;
                    // Any status other than "1", including an empty one, is treated as rejected
                    // credentials.
                    default:
                        runOnUiThread(hideprogress);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(true);
                        builder.setTitle("Failed");
                        builder.setMessage("Login id password incorrect");
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }

            // Runs after either switch branch or the catch, including after finish() on success.
            mAuthTask = null;
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and restores the form when the task is cancelled, since
            // onPostExecute does not run in that case.
            mAuthTask = null;
            runOnUiThread(hideprogress);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit in either field clears the errors on both fields.
        etpassword.setError(null);
        etusername.setError(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar goes to the same destination as a successful login and
        // then closes this screen.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                startActivity(Utility.returnintent(this, Utility.getonsuccess(this)));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. Setting updatedata to false afterwards stops
        // pending show or hide Runnables from changing the views of a closing screen.
        super.onBackPressed();
        updatedata = false;
        startActivity(Utility.returnintent(this, Utility.getonsuccess(this)));
        finish();
    }

    /**
     * Swaps the form for the progress view; it does nothing once updatedata is false.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                login_progress.setVisibility(View.VISIBLE);
                login_form.setVisibility(View.GONE);
            }

        }
    };
    /**
     * The reverse of showprogress: brings back the form and hides the spinner, gated by the same
     * flag.
     */
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                login_progress.setVisibility(View.GONE);
                login_form.setVisibility(View.VISIBLE);
            }

        }
    };
    /**
     * Uses LENGTH_LONG and reads message_to_show only when it runs, not when it is posted.
     */
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(LoginActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };
}
