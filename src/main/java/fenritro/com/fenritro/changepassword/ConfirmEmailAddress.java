/*
 * Takes an email or mobile and posts it as user_email_phone in a PostClass task. On status 1 it
 * goes on to ConfirmMobileNo with the reply's mobile_no and the same KEY_CALL_FROM. postClass
 * doubles as a busy flag: a click starts a task only while it is null, and onPostExecute clears it
 * before anything else. showprogress swaps the form for the spinner while the request runs.
 */
package fenritro.com.fenritro.changepassword;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.profile.LoginActivity;

import org.json.JSONObject;

/**
 * First step of the forgotten password (from LoginActivity, KEY_CALL_FROM "login"): the user gives
 * the registered email or mobile, the server answers with the account's mobile number, and the flow
 * goes on to ConfirmMobileNo with the same call-from and that mobile.
 */
public class ConfirmEmailAddress extends AppCompatActivity {
    private static final String TAG = ConfirmEmailAddress.class.getSimpleName();
    ProgressBar progress;
    LinearLayout form;
    EditText etemailmobile;
    Button bcontinue;
    /**
     * Call-from value handed on down the flow; it defaults to "login" when the intent has no
     * extras.
     */
    String type;
    /**
     * Non-null while a request runs, so a second tap cannot start a second request.
     */
    PostClass postClass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_confirm_email_address);
        setTitle(R.string.title_forgot_password);
        // When extras exist but lack KEY_CALL_FROM, the value comes from Utility.checknull rather
        // than the "login" default.
        type = getIntent().getExtras() != null ? Utility.checknull(getIntent().getExtras().getString(Utility.KEY_CALL_FROM)) : "login";
        progress = (ProgressBar) findViewById(R.id.progress);
        form = (LinearLayout) findViewById(R.id.form);
        etemailmobile = (EditText) findViewById(R.id.etemailmobile);
        bcontinue = (Button) findViewById(R.id.bcontinue);
        bcontinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailmobile = etemailmobile.getText().toString().trim();
                // The checks run in order and stop at the first failure, so the email-or-mobile
                // check sees only input that checkinput accepted.
                if (postClass == null && Utility.checkinput(ConfirmEmailAddress.this, etemailmobile, emailmobile)
                        && Utility.isEmailContactValid(ConfirmEmailAddress.this, etemailmobile, emailmobile)) {
                    // Offline, no task is created and postClass stays null, so the user can tap
                    // again.
                    if (new ConnectionStatus(ConfirmEmailAddress.this).isconnected()) {
                        postClass = new PostClass(ConfirmEmailAddress.this, emailmobile);
                        postClass.execute("https://service.example/webservice/category/getUserMobile");
                    } else {
                        Utility.maketoast(ConfirmEmailAddress.this, "Please check your connection");
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // LoginActivity finished when it opened this screen, so back starts it again.
    @Override
    public void onBackPressed() {
        startActivity(new Intent(ConfirmEmailAddress.this, LoginActivity.class));
        finish();
    }

    /**
     * With true the form, and so its button, is hidden for the duration of the request; false
     * brings it back.
     */
    private void showprogress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        form.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class PostClass extends AsyncTask<String, Void, String> {
        Context context;
        String emailmobile;

        PostClass(Context context, String emailmobile) {
            this.context = context;
            this.emailmobile = emailmobile;
        }

        @Override
        protected void onPreExecute() {
            showprogress(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null when building or posting throws, and onPostExecute reports that as no
            // server response.
            String result = null;
            try {
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_email_phone", emailmobile);
                result = Utility.post(params[0], jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared first so that every outcome below, including a parse error, allows another
            // attempt.
            postClass = null;
            showprogress(false);
            if (result == null) {
                Utility.maketoast(context, "Sorry!! sever not responding..");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result.trim());
                // optString gives "" for a missing status, which falls to default. Status 1 moves
                // on and finishes this screen; 0 means no matching account and keeps the user here
                // to correct the input.
                switch (jsonObject.optString("status")) {
                    case "1": {
                        Intent intent = new Intent(ConfirmEmailAddress.this, ConfirmMobileNo.class);
                        intent.putExtra(Utility.KEY_CALL_FROM, type);
                        intent.putExtra(Utility.KEY_MOBILE_NO, jsonObject.optString("mobile_no"));
                        startActivity(intent);
                        // Finishing takes this screen off the back stack; ConfirmMobileNo's back
                        // starts it again.
                        finish();
                    }
                    break;
                    case "0": {
                        Utility.showfailed(context, "No account is registered with this Email/ Mobile");
                    }
                    break;
                    default:
                        Utility.maketoast(context, "Sorry!! Unknown error..");
                        break;
                }
            } catch (Exception e) {
                // A reply that is not valid JSON ends here with a general toast.
                e.printStackTrace();
                Utility.maketoast(context, "Oops! something went wrong");
            }
        }
    }
}
