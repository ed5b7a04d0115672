/*
 * Lets the user top up a wallet: it shows the balance passed in the launching intent, validates
 * the entered amount, starts a payment through the payment gateway and, on success, posts the
 * gateway transaction id and amount to the server with WalletTopUpTask. The background task and
 * the UI share state through fields. message_to_show is written before maketoast is posted, and
 * the showprogress and hideprogress runnables swap the progress bar with the form. updatedata
 * gates all three runnables. Each outcome either opens PaymentStatus with status "s" or "f" and
 * finishes, or shows a toast and brings the form back.
 */
package fenritro.com.fenritro.offer_wallet;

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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.PaymentStatus;
import fenritro.com.fenritro.help.Utility;

import com.payumoney.core.PayUmoneyGateway;
import com.payumoney.core.response.ConnectionError;

import org.json.JSONObject;

public class ActivityWalletTopUp extends AppCompatActivity {
    private static final String TAG = ActivityWalletTopUp.class.getSimpleName();
    Button bloadwallet;
    /**
     * Written from the background thread just before maketoast is posted, so the toast shows the
     * latest failure text.
     */
    String message_to_show = "";
    /**
     * Starts true and is set again in onResume; cleared when leaving through back, home or
     * onDestroy.
     */
    boolean updatedata = true;
    ProgressBar progress;
    LinearLayout form;
    int amount = 0;
    private TextView tvwalletbalance;
    EditText etamountoload;
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            // Every UI runnable checks updatedata, so a task finishing after onDestroy, back or home
            // does not touch the views or show a toast.
            if (updatedata) {
                progress.setVisibility(View.VISIBLE);
                form.setVisibility(View.GONE);
            }
        }
    };
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.GONE);
                form.setVisibility(View.VISIBLE);
            }
        }
    };
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                Toast.makeText(ActivityWalletTopUp.this, message_to_show, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_topup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        tvwalletbalance = (TextView) findViewById(R.id.tvwalletbalance);
        progress = (ProgressBar) findViewById(R.id.progress);
        form = (LinearLayout) findViewById(R.id.form);
        etamountoload = (EditText) findViewById(R.id.etamountoload);
        bloadwallet = (Button) findViewById(R.id.bloadwallet);
        // The balance text comes only from the "wallet_balance" extra, after Utility.checknull,
        // and is not fetched here.
        tvwalletbalance.setText(Utility.checknull(getIntent().getStringExtra("wallet_balance")));

        bloadwallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local String holds the amount as typed, and it is what gets sent both to
                // the gateway and to the server.
                String  amount = etamountoload.getText().toString().trim();
                // Payment starts only when the input passes Utility.checkinput and
                // ConnectionStatus reports a connection; otherwise the click does nothing further
                // here.
                if (Utility.checkinput(ActivityWalletTopUp.this,etamountoload,amount)){
                    ConnectionStatus status=new ConnectionStatus(ActivityWalletTopUp.this);
                    if (status.isconnected()) PayUmoneyGateway.startPayment(amount, new PayUmoneyGateway.PaymentListener() {
                        @Override
                        public void onPaymentSuccess(String transactionId) {
                            // The gateway transaction id is sent with the same amount string so
                            // the server can credit the wallet for this payment.
                            new WalletTopUpTask(transactionId, amount).execute("https://shop.example/webservice/category/walletTopUp");
                        }

                        @Override
                        public void onPaymentFailure(ConnectionError error) {
                            // Failure goes to PaymentStatus with status "f", the wallet origin and
                            // the error text; finish removes this screen from the back stack.
                            startActivity(new Intent(ActivityWalletTopUp.this, PaymentStatus.class).putExtra("status", "f")
                                    .putExtra(Utility.KEY_CALL_FROM, "wallet").putExtra("message", error.toString()));
                            finish();
                        }
                    });
                }

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemid = item.getItemId();
        if (itemid == android.R.id.home) {
            // Cleared before navigating so any task still running will not update views or toast
            // on a finishing activity.
            updatedata = false;
            startActivity(new Intent(this, ActivityWallet.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume; onDestroy, back and home clear it.
        updatedata = true;

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        updatedata = false;
    }

    @Override
    public void onBackPressed() {
        updatedata = false;
        Intent intent = new Intent(this, ActivityWallet.class);
        startActivity(intent);
        finish();
    }


    /**
     * Runs on the UI thread, then in the background, then on the UI thread again. onPreExecute
     * shows progress, doInBackground posts the top-up and returns the raw response body, and
     * onPostExecute reads the status field. The field result stays "" on any failure, which
     * onPostExecute uses as the signal to stop.
     */
    private class WalletTopUpTask extends AsyncTask<String, Void, String> {
        private final String TAG = WalletTopUpTask.class.getSimpleName();
        private String result = "";
        String transaction_id,paid_amount;

        public WalletTopUpTask(String transaction_id, String paid_amount) {
            this.transaction_id = transaction_id;
            this.paid_amount = paid_amount;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs the runnable at
            // once.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject postdata = new JSONObject();
                // The JSON object only collects the fields; it is converted below by
                // Utility.getPostDataString into the form-encoded request body.
                postdata.put("user_id", Utility.getuserid(ActivityWalletTopUp.this));
                postdata.put("amount",paid_amount);
                postdata.put("transaction_id", transaction_id);

                Log.d(TAG, postdata.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // An 8 second connect or read timeout raises an exception, which lands in the
                // catch block and shows the server-not-responding toast.
                urlConnection.setReadTimeout(8000 /* milliseconds */);
                urlConnection.setConnectTimeout(8000 /* milliseconds */);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);


                OutputStream os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(Utility.getPostDataString(postdata));
                writer.flush();
                writer.close();
                // Closing the output stream ends the request body; getResponseCode then sends the
                // request and waits for the reply.
                os.close();

                int responsecode = urlConnection.getResponseCode();

                Log.d(TAG, String.valueOf(responsecode));

                if (responsecode == HttpURLConnection.HTTP_OK) {

                    // Lines are joined without separators, which is fine for a single JSON
                    // document.
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder sb = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                    }
                    result = sb.toString();
                    in.close();
                    urlConnection.disconnect();
                } else {
                    // result is left empty here, so onPostExecute returns early and does not hide
                    // progress or toast a second time.
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(hideprogress);
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
            }
            // result starts as "" and is only assigned a StringBuilder string, so onPostExecute
            // can call trim on it.
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty result means doInBackground already showed the failure and hid the progress.
            String data = result.trim();
            Log.d(TAG, "onPostExecute: " + data);
            if (data.isEmpty()) return;
            try {

                JSONObject res = new JSONObject(data);
                // optString yields "" when "status" is missing; in that case neither branch
                // matches and only the progress is hidden.
                String status = res.optString("status");
                // Status "1" means the server credited the wallet, so PaymentStatus opens with
                // status "s" and this screen finishes.
                if (status.equalsIgnoreCase("1")) {
                    Intent intent = new Intent(ActivityWalletTopUp.this,PaymentStatus.class);
                    intent.putExtra("status","s");
                    intent.putExtra(Utility.KEY_CALL_FROM,"wallet");
                    startActivity(intent);
                    finish();
                } else if (status.equalsIgnoreCase("0")) {
                    Utility.maketoast(ActivityWalletTopUp.this, "Process failed");
                }
                // Runs for "0", for unknown statuses, and after the success branch; in the last
                // case the activity is already finishing.
                runOnUiThread(hideprogress);

            } catch (Exception e) {
                // Reached when the body is not valid JSON, for example an HTML error page returned
                // with HTTP 200.
                runOnUiThread(hideprogress);
                Utility.maketoast(ActivityWalletTopUp.this,"Oops! something went wrong");
                e.printStackTrace();
            }

        }
    }
}
