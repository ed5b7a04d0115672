/*
 * Checks a one-time password for the change-password flow and lets the user ask for a new one.
 * Confirm and resend each start a PostClass task that form-posts the mobile number, the user id
 * unless type is login, and either the OTP or a resend flag to the checkChangePassword endpoint,
 * then acts on the reply's status field. Status 1 after confirm opens NewPasswordActivity; after
 * resend it restarts the lock. A Handler countdown keeps resend locked for RESEND_DURATION seconds
 * after the screen opens and after each successful resend. The task, listeners and runnables share
 * the active, postClass and message_to_show fields, and a spinner replaces the form while a
 * request is in flight.
 */
package fenritro.com.fenritro.changepassword;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import java.net.URLEncoder;
import java.util.Iterator;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;

import org.json.JSONObject;

public class OTPActivity extends AppCompatActivity {
    ProgressBar progress;
    LinearLayout form;
    /**
     * type and mobileno come from the launching intent and are passed on unchanged to whichever
     * screen opens next; type also decides whether user_id is sent.
     */
    String type,mobileno;
    EditText etotp;
    Button bconfirm,bresend;

    /**
     * Gates the resend click: it becomes true when the countdown reaches zero and goes back to
     * false after a successful resend.
     */
    boolean active=false;
    /**
     * Counted in seconds, since countdown decrements once per 1000 ms post.
     */
    private final int RESEND_DURATION=2;
    int count=RESEND_DURATION;TextView tv_count;
    /**
     * Built on the main thread during field setup, so countdown runs on the UI thread and may touch views.
     */
    Handler handler=new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        progress= (ProgressBar) findViewById(R.id.progress);
        form= (LinearLayout) findViewById(R.id.form);
        // Falls back to an empty string only when the intent carries no extras bundle; a bundle
        // without the key gives getString's null instead.
        type=getIntent().getExtras()!=null?getIntent().getExtras().getString(Utility.KEY_CALL_FROM):"";
        mobileno=getIntent().getExtras()!=null?getIntent().getExtras().getString(Utility.KEY_MOBILE_NO):"";

        etotp= (EditText) findViewById(R.id.etotp);
        bconfirm= (Button) findViewById(R.id.bconfirm);
        bresend= (Button) findViewById(R.id.bresend);
        tv_count= (TextView) findViewById(R.id.tv_count);

        bconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newotp=etotp.getText().toString().trim();
                if (Utility.checkinput(OTPActivity.this, etotp, newotp)) {
                    if(new ConnectionStatus(OTPActivity.this).isconnected()){
                        String userid=Utility.getuserid(OTPActivity.this);
                        // Each click builds a fresh PostClass and stores it in postClass, which
                        // the task's completion, cancel and failure paths set back to null.
                        postClass=new PostClass(OTPActivity.this, userid, mobileno, newotp);
                        postClass.execute("https://service.example/webservice/category/checkChangePassword");
                    }else {
                        Toast.makeText(OTPActivity.this, "Please check your connection", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Starts the first countdown at once, so resend is locked when the screen opens; the
        // listener below ignores taps until countdown sets active.
        handler.postDelayed(countdown, 1000);
        bresend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(active){
                    if (new ConnectionStatus(OTPActivity.this).isconnected()) {
                        String userid=Utility.getuserid(OTPActivity.this);
                        // The literal "resend" in the otp slot makes the task send resend=1
                        // instead of an otp field and pick resend-specific messages for the reply.
                        postClass=new PostClass(OTPActivity.this, userid, mobileno, "resend");
                        postClass.execute("https://service.example/webservice/category/checkChangePassword");
                    }else {
                        Toast.makeText(OTPActivity.this, "Please check your connection", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Only recolours the button; it stays clickable, and the click handler checks active itself.
     */
    public void toggelbutton(boolean active) {
        if(active)
            bresend.setBackgroundColor(ContextCompat.getColor(this, R.color.green));
        else
            bresend.setBackgroundColor(ContextCompat.getColor(this,R.color.greenback));
    }

    //        *********************** For OptionMenu ********************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up and back both restart ConfirmMobileNo carrying type and finish this screen,
                // instead of popping the back stack.
                Intent intent=new Intent(OTPActivity.this,ConfirmMobileNo.class);
                intent.putExtra(Utility.KEY_CALL_FROM,type);
                startActivity(intent);
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent(OTPActivity.this,ConfirmMobileNo.class);
        intent.putExtra(Utility.KEY_CALL_FROM,type);
        startActivity(intent);
        finish();
    }
//    *******************************************************

    private class PostClass extends AsyncTask<String, Void, String> {
        String TAG = PostClass.class.getSimpleName();
        Context context;
        String result,userid,mobile,otp;

        /**
         * context is this activity; onPostExecute uses it as the owner of the failure dialog.
         */
        PostClass(Context context, String userid, String mobile, String otp) {
            this.userid = userid;
            this.mobile = mobile;
            this.otp = otp;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so the form is swapped for the spinner
            // before the request starts.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject jsonObject = new JSONObject();
                // The login flow omits user_id; every other type sends it, and the comparison
                // ignores case.
                if(!type.equalsIgnoreCase("login"))
                    jsonObject.put("user_id", userid);
                jsonObject.put("mobile_no", mobile);
                if(otp.equalsIgnoreCase("resend"))
                    jsonObject.put("resend", "1");
                else
                    jsonObject.put("otp", otp);
                // only the field names are logged, never the OTP itself
                Log.d(TAG, String.valueOf(jsonObject.names()));

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Read and connect each time out after 10000 ms; a timeout throws into the catch
                // below.
                httpURLConnection.setReadTimeout(1000 * 10);
                httpURLConnection.setConnectTimeout(1000 * 10);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The JSONObject is only a key/value holder here: the body goes out form-encoded,
                // matching the Content-Type set above.
                bufferedWriter.write(getPostDataString(jsonObject));
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                // Only a 200 reply fills result; any other code leaves it null, so onPostExecute
                // returns early.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                    bufferedReader.close();
                    httpURLConnection.disconnect();
                } else {
                    postClass=null;
                    // This runs on the worker thread, so the toast and view changes are posted to
                    // the UI thread; message_to_show is set first because maketoast reads the
                    // field when it runs.
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }
            } catch (Exception e) {
                postClass=null;
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            // A failed request returns null, and onPostExecute then does nothing more.
            return result;
        }

        /**
         * Joins key=value pairs with "&", URL-encoding each side in UTF-8, in the order the
         * JSONObject iterator yields keys. For example, mobile_no "555 0100" and resend "1" give
         * "mobile_no=555+0100&resend=1", since the encoder turns a space into "+".
         */
        private String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr=params.keys();
            while(itr.hasNext()){
                String key= itr.next();
                Object value = params.get(key);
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
            if (result == null) return;
            result = result.trim();
            Log.d(TAG, "onPostExecutelogin: " + result);
            try {
                JSONObject jsonObject1 = new JSONObject(result);
                // optString gives "" for a missing status, which falls to default; a body that is
                // not JSON throws into the catch below.
                switch (jsonObject1.optString("status")) {
                    case "1": {
                        runOnUiThread(hideprogress);
                        if(otp.equalsIgnoreCase("resend")){
                            Toast.makeText(OTPActivity.this, "OTP sent successfully..", Toast.LENGTH_LONG).show();
                            // Locks resend again and restarts the timer; count was already reset
                            // to RESEND_DURATION when it last reached zero.
                            active=false;
                            handler.postDelayed(countdown,1000);
                        }else {
                            // A confirmed OTP moves on to NewPasswordActivity with the same type
                            // and mobile number, and this screen closes.
                            Intent intent=new Intent(OTPActivity.this,NewPasswordActivity.class);
                            intent.putExtra(Utility.KEY_CALL_FROM,type);
                            intent.putExtra(Utility.KEY_MOBILE_NO,mobile);
                            startActivity(intent);
                            finish();
                        }

                    }break;
                    case "0": {
                        runOnUiThread(hideprogress);
                        // Status 0 keeps the user here with a dismissible dialog, so they can
                        // retype the OTP or wait to resend.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setCancelable(true);
                        alertDialog.setTitle("Failed");
                        if(otp.equalsIgnoreCase("resend"))
                            alertDialog.setMessage("Problem to Resend OTP");
                        else
                            alertDialog.setMessage("OTP is Incorrect");
                        alertDialog.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }break;
                    default: {
                        runOnUiThread(hideprogress);
                        message_to_show = "Sorry!! Unknown error..";
                        runOnUiThread(maketoast);
                    }break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            // Runs after every branch and after the catch, so postClass is always cleared and the
            // form shown again (a failed request did both in doInBackground).
            postClass=null;
            runOnUiThread(hideprogress);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so it does the same cleanup here.
            postClass=null;
            runOnUiThread(hideprogress);
        }
    }

    PostClass postClass = null;

//        **************************** T0 SHOW PROGRESSBAR ***********************************
    private Runnable showprogress=new Runnable() {
        @Override
        public void run() {
            // The whole form is hidden while a request runs, so neither button can be tapped until
            // hideprogress restores it.
            progress.setVisibility(View.VISIBLE);
            form.setVisibility(View.GONE);
        }
    };
    private Runnable hideprogress=new Runnable() {
        @Override
        public void run() {
            progress.setVisibility(View.GONE);
            form.setVisibility(View.VISIBLE);
        }
    };
//    *******************************************************************************************

//        ********************** To show message **************************************
    String message_to_show = "";
    private Runnable maketoast=new Runnable() {
        @Override
        public void run() {
            // Shows whatever message_to_show holds when the runnable executes, not when it was
            // posted.
            Toast.makeText(OTPActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };
//    *******************************************************************************************

    Runnable countdown= new Runnable() {
        @Override
        public void run() {
            // With RESEND_DURATION 2, the first tick makes count 1: resend stays disabled, "1" is
            // shown and the tick reposts. The next tick makes it 0: resend is enabled, the counter
            // is hidden and count resets to 2, so the button is blocked for about two seconds.
            count--;
            if(count==0){
                active=true;
                toggelbutton(active);
                tv_count.setVisibility(View.GONE);
                count=RESEND_DURATION;
            }else {
                active=false;
                toggelbutton(active);
                tv_count.setVisibility(View.VISIBLE);
                tv_count.setText(""+count);
                // Each tick reposts itself only while count is above zero, so the chain stops by
                // itself once resend is enabled.
                handler.postDelayed(countdown,1000);
            }
        }
    };

}
