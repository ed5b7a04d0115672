/*
 * Fills the mobile field from KEY_MOBILE_NO, or from the stored user phone when that is empty and
 * the flow is not login. It then posts the edited number with resend "1" to ask for an OTP. The
 * type read in onCreate steers three things: whether user_id is sent, where back goes, and what
 * goes on to OTPActivity. postClass acts as a busy flag, set by the click handler and cleared
 * first in onPostExecute.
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
import fenritro.com.fenritro.main.MainActivity;

import org.json.JSONObject;

/**
 * First step of the password change (from MainActivity, KEY_CALL_FROM "main", the logged-in user's
 * mobile) and second of the forgotten password (KEY_CALL_FROM "login", the mobile found by
 * ConfirmEmailAddress). It shows the mobile, asks the server for an OTP as OTPActivity's Resend does
 * (user_id only when not from login), then opens OTPActivity with the call-from and the mobile.
 */
public class ConfirmMobileNo extends AppCompatActivity {
    private static final String TAG = ConfirmMobileNo.class.getSimpleName();
    ProgressBar progress;
    LinearLayout form;
    EditText etmobile;
    Button bsendotp;
    /**
     * type is "" when there are no extras, and every check below treats that as the non-login
     * case.
     */
    String type, mobileno;
    PostClass postClass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_confirm_mobile_no);
        setTitle(R.string.title_confirm_mobile);
        type = getIntent().getExtras() != null ? Utility.checknull(getIntent().getExtras().getString(Utility.KEY_CALL_FROM)) : "";
        mobileno = getIntent().getExtras() != null ? Utility.checknull(getIntent().getExtras().getString(Utility.KEY_MOBILE_NO)) : "";
        // From the drawer the mobile is the logged-in user's.
        if (mobileno.equalsIgnoreCase("") && !type.equalsIgnoreCase("login"))
            mobileno = Utility.getuserphone(ConfirmMobileNo.this);
        progress = (ProgressBar) findViewById(R.id.progress);
        form = (LinearLayout) findViewById(R.id.form);
        etmobile = (EditText) findViewById(R.id.etmobile);
        // The field stays editable, so the number posted is whatever the user leaves in it, not
        // necessarily mobileno.
        etmobile.setText(mobileno);
        bsendotp = (Button) findViewById(R.id.bsendotp);
        bsendotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = etmobile.getText().toString().trim();
                // Nothing is sent while postClass is non-null; validation stops at the first
                // failing check.
                if (postClass == null && Utility.checkinput(ConfirmMobileNo.this, etmobile, mobile)
                        && Utility.isContactValid(ConfirmMobileNo.this, etmobile, mobile)) {
                    if (new ConnectionStatus(ConfirmMobileNo.this).isconnected()) {
                        // The user id is read even in the login flow, where doInBackground leaves
                        // it out of the request.
                        postClass = new PostClass(ConfirmMobileNo.this, Utility.getuserid(ConfirmMobileNo.this), mobile);
                        postClass.execute("https://service.example/webservice/category/checkChangePassword");
                    } else {
                        Utility.maketoast(ConfirmMobileNo.this, "Please check your connection");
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

    // The screen before finished when it opened this one, so back starts it again.
    @Override
    public void onBackPressed() {
        // A login flow goes back to ConfirmEmailAddress with its call-from, and any other flow to
        // MainActivity.
        Intent intent = new Intent(ConfirmMobileNo.this, type.equalsIgnoreCase("login") ? ConfirmEmailAddress.class : MainActivity.class);
        intent.putExtra(Utility.KEY_CALL_FROM, type);
        startActivity(intent);
        finish();
    }

    private void showprogress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        form.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class PostClass extends AsyncTask<String, Void, String> {
        Context context;
        String userid, mobile;

        PostClass(Context context, String userid, String mobile) {
            this.context = context;
            this.userid = userid;
            this.mobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            showprogress(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null on any exception, which onPostExecute shows as no server response.
            String result = null;
            try {
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject jsonObject = new JSONObject();
                // The login flow identifies the user by mobile_no alone and sends no user_id.
                if (!type.equalsIgnoreCase("login"))
                    jsonObject.put("user_id", userid);
                jsonObject.put("mobile_no", mobile);
                jsonObject.put("resend", "1");
                result = Utility.post(params[0], jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before the reply is read, so a failure of any kind still lets the user
            // retry.
            postClass = null;
            showprogress(false);
            if (result == null) {
                Utility.maketoast(context, "Sorry!! sever not responding..");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result.trim());
                // A missing status gives "" and falls to default. On 1 the number actually posted,
                // not the prefilled one, goes to OTPActivity. On 0 the user stays to correct it.
                switch (jsonObject.optString("status")) {
                    case "1": {
                        Utility.maketoast(context, "OTP sent successfully..");
                        Intent intent = new Intent(ConfirmMobileNo.this, OTPActivity.class);
                        intent.putExtra(Utility.KEY_CALL_FROM, type);
                        intent.putExtra(Utility.KEY_MOBILE_NO, mobile);
                        startActivity(intent);
                        // Taken off the back stack; coming back here needs a new start, as
                        // onBackPressed in the other screens does.
                        finish();
                    }
                    break;
                    case "0": {
                        Utility.showfailed(context, "Problem to send OTP to this mobile number");
                    }
                    break;
                    default:
                        Utility.maketoast(context, "Sorry!! Unknown error..");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reply text that is not valid JSON ends here.
                Utility.maketoast(context, "Oops! something went wrong");
            }
        }
    }
}
