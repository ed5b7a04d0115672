/*
 * Fetches and displays the wallet balance. onCreate wires the Load money button and, when
 * ConnectionStatus reports a connection, starts GetWalletBalance. Its background POST of the user
 * id ends in onPostExecute, which writes the formatted balance into tvwalletbalance. While the
 * request runs, showprogress swaps the form for the progress bar and hideprogress swaps them back.
 * Every Runnable checks updatedata, which leaving the screen clears and onResume sets again.
 * message_to_show passes a failure text from the worker thread to maketoast.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;

import org.json.JSONObject;

/**
 * The logged-in user's wallet balance, fetched on every create. Load money opens
 * ActivityWalletTopUp with the balance shown here and finishes, because the top-up screen
 * re-creates this one on Up, Back and after its payment.
 */
public class ActivityWallet extends AppCompatActivity {
    private static final String TAG = ActivityWallet.class.getSimpleName();
    ProgressBar progress;
    LinearLayout form;
    TextView tvwalletbalance;
    Button bloadmoney;
    String message_to_show = "";
    /**
     * False once the screen is leaving; the Runnables then skip their view changes and toasts.
     */
    boolean updatedata = true;

    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.VISIBLE);
                // Hiding the form while loading also means Load money cannot be pressed before the
                // balance has arrived.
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
                Toast.makeText(ActivityWallet.this, message_to_show, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        progress = (ProgressBar) findViewById(R.id.progress);
        form = (LinearLayout) findViewById(R.id.form);
        tvwalletbalance = (TextView) findViewById(R.id.tvwalletbalance);
        bloadmoney = (Button) findViewById(R.id.bloadmoney);
        bloadmoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so late Runnables from GetWalletBalance leave this finishing
                // screen alone.
                updatedata = false;
                Intent intent = new Intent(ActivityWallet.this, ActivityWalletTopUp.class);
                // The extra carries the displayed text, currency prefix included, not a bare
                // number. If the fetch has not finished yet, it is whatever tvwalletbalance holds
                // at that moment.
                intent.putExtra("wallet_balance", tvwalletbalance.getText().toString());
                startActivity(intent);
                finish();
            }
        });
        // Without a connection nothing is fetched, showprogress never runs and the form stays as
        // the layout sets it.
        if (new ConnectionStatus(ActivityWallet.this).isconnected()) {
            new GetWalletBalance().execute("https://shop.example/webservice/category/getWalletBalance");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            updatedata = false;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        updatedata = false;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatedata = true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        updatedata = false;
    }

    /** POSTs user_id; status "1" shows wallet_balance. */
    private class GetWalletBalance extends AsyncTask<String, Void, String> {
        private final String TAG = GetWalletBalance.class.getSimpleName();
        /**
         * Stays empty unless a body comes back, so a failed request hands an empty string to
         * onPostExecute.
         */
        private String result = "";

        @Override
        protected void onPreExecute() {
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject postdata = new JSONObject();
                postdata.put("user_id", Utility.getuserid(ActivityWallet.this));
                String body = Utility.post(params[0], postdata);
                // A null body counts as a connection problem: progress is hidden, then the toast
                // text is set before maketoast is posted.
                if (body != null) {
                    result = body;
                } else {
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
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "onPostExecute: " + result);
            try {
                // An empty result throws here and lands in the catch with the generic toast.
                JSONObject res = new JSONObject(result.trim());
                if (res.optString("status").equalsIgnoreCase("1")) {
                    // The balance is parsed by Utility.getdoble and printed with two decimals
                    // after the currency string. A parsed 150.5 therefore shows as the Rs
                    // resource, a space, and 150.50.
                    tvwalletbalance.setText(getString(R.string.Rs) + " "
                            + String.format("%.2f", Utility.getdoble(res.optString("wallet_balance"))));
                } else {
                    // Any status other than "1" keeps the previous balance text and only reports
                    // the failure.
                    Utility.maketoast(ActivityWallet.this, "Process failed");
                }
                // Runs immediately because this is already the UI thread, so the form reappears in
                // both the success and the failure branch.
                runOnUiThread(hideprogress);
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(ActivityWallet.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }
}
