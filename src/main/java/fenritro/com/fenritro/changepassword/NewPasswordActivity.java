/*
 * Checks two password fields, hashes the new password with Utility.md5 on the main thread and
 * posts it with either mobile_no (login flow) or user_id. type and mobileno are read from the
 * intent once in onCreate. They decide the request body and, through done, the screen opened on
 * success or back. postClass keeps requests from overlapping and is cleared as soon as a reply
 * arrives.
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
import fenritro.com.fenritro.profile.LoginActivity;

import org.json.JSONObject;

/**
 * Last step of the password change, after OTPActivity accepted the OTP. The new password, typed
 * twice, goes to the server as md5 with the user id, or with the mobile in the forgotten-password
 * flow (KEY_CALL_FROM "login"). Then LoginActivity opens (login flow) or MainActivity.
 */
public class NewPasswordActivity extends AppCompatActivity {
    private static final String TAG = NewPasswordActivity.class.getSimpleName();
    ProgressBar progress;
    LinearLayout form;
    EditText etnewpassword, etconfirmpassword;
    Button bchangepassword;
    /**
     * Both become "" when the intent has no extras; mobileno is sent only in the login flow.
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
        setContentView(R.layout.activity_new_password);
        setTitle(R.string.title_new_password);
        type = getIntent().getExtras() != null ? Utility.checknull(getIntent().getExtras().getString(Utility.KEY_CALL_FROM)) : "";
        mobileno = getIntent().getExtras() != null ? Utility.checknull(getIntent().getExtras().getString(Utility.KEY_MOBILE_NO)) : "";
        progress = (ProgressBar) findViewById(R.id.progress);
        form = (LinearLayout) findViewById(R.id.form);
        etnewpassword = (EditText) findViewById(R.id.etnewpassword);
        etconfirmpassword = (EditText) findViewById(R.id.etconfirmpassword);
        bchangepassword = (Button) findViewById(R.id.bchangepassword);
        bchangepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = etnewpassword.getText().toString();
                String confirmpassword = etconfirmpassword.getText().toString();
                // Clears an earlier mismatch error so it does not linger after the user fixes the
                // text.
                etconfirmpassword.setError(null);
                // Only the new password gets the strength check; the confirm field only has to be
                // non-empty by checkinput before the comparison. Neither field is trimmed, so
                // "abc1" and "abc1 " count as different.
                if (postClass == null && Utility.checkinput(NewPasswordActivity.this, etnewpassword, password)
                        && Utility.isPasswordValid(NewPasswordActivity.this, etnewpassword, password)
                        && Utility.checkinput(NewPasswordActivity.this, etconfirmpassword, confirmpassword)) {
                    // Exact, case-sensitive comparison; a mismatch marks the confirm field and
                    // sends nothing.
                    if (!password.equals(confirmpassword)) {
                        etconfirmpassword.setError("Passwords do not match");
                        return;
                    }
                    if (new ConnectionStatus(NewPasswordActivity.this).isconnected()) {
                        // The user id is read in both flows, and doInBackground picks it or the
                        // mobile by type. Only the md5 digest of the password is put in the
                        // request.
                        postClass = new PostClass(NewPasswordActivity.this, Utility.getuserid(NewPasswordActivity.this), mobileno, Utility.md5(password));
                        postClass.execute("https://service.example/webservice/category/changePassword");
                    } else {
                        Utility.maketoast(NewPasswordActivity.this, "Please check your connection");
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

    // OTPActivity finished when it opened this screen; back leaves the flow unchanged.
    @Override
    public void onBackPressed() {
        done();
    }

    // Back to where the flow started: the login screen, or the main screen.
    private void done() {
        startActivity(new Intent(NewPasswordActivity.this, type.equalsIgnoreCase("login") ? LoginActivity.class : MainActivity.class));
        finish();
    }

    private void showprogress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        form.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class PostClass extends AsyncTask<String, Void, String> {
        Context context;
        String userid, mobile, password;

        PostClass(Context context, String userid, String mobile, String password) {
            this.context = context;
            this.userid = userid;
            this.mobile = mobile;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            showprogress(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Null on any exception, which onPostExecute reports as the server not responding.
            String result = null;
            try {
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject jsonObject = new JSONObject();
                // The login flow has no user id: the mobile the OTP went to names the user.
                if (type.equalsIgnoreCase("login"))
                    jsonObject.put("mobile_no", mobile);
                else
                    jsonObject.put("user_id", userid);
                jsonObject.put("new_password", password);
                result = Utility.post(params[0], jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before the reply is handled so any outcome allows another submit.
            postClass = null;
            showprogress(false);
            if (result == null) {
                Utility.maketoast(context, "Sorry!! sever not responding..");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(result.trim());
                // Status 1 ends the flow through done, the same exit as back. 0 keeps the form for
                // another try. A missing status is "" and reaches default.
                switch (jsonObject.optString("status")) {
                    case "1": {
                        Utility.maketoast(context, "Password changed successfully..");
                        done();
                    }
                    break;
                    case "0": {
                        Utility.showfailed(context, "Problem to change the password");
                    }
                    break;
                    default:
                        Utility.maketoast(context, "Sorry!! Unknown error..");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Replies that are not valid JSON end here.
                Utility.maketoast(context, "Oops! something went wrong");
            }
        }
    }
}
