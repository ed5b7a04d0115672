/*
 * Loads the offers for the logged-in user and lists them. onCreate starts GetOfferList only when
 * ConnectionStatus reports a connection. Its background step POSTs the user id, and onPostExecute
 * parses the reply into OfferAndSceme items that OfferAdapter renders row by row. The background
 * step touches the UI only through the three Runnables, and each of them checks updatedata. Back,
 * Up and onDestroy clear that flag, and onResume sets it again. message_to_show carries a failure
 * text from the worker thread to maketoast, so it must be set before that Runnable is posted.
 */
package fenritro.com.fenritro.offer_wallet;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.OfferAndSceme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current offers (heading, coupon code, terms), fetched once in onCreate. With none, a plain
 * "no offers" text shows instead of the list.
 */
public class ActivityOfferScheme extends AppCompatActivity {
    private static final String TAG = ActivityOfferScheme.class.getSimpleName();
    ProgressBar progress;
    ListView listView;
    TextView tvempty;
    /**
     * Written on the worker thread just before maketoast is posted; maketoast reads whatever value
     * the field holds when it finally runs.
     */
    String message_to_show = "";
    /**
     * Gates every Runnable below: false once the screen is leaving, so queued work that arrives
     * late changes no views and shows no toast.
     */
    boolean updatedata = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_scheme);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        progress = (ProgressBar) findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.listView);
        tvempty = (TextView) findViewById(R.id.tvempty);
        // Without a connection nothing is requested and no adapter is ever set.
        if (new ConnectionStatus(ActivityOfferScheme.this).isconnected()) {
            new GetOfferList().execute("https://shop.example/webservice/category/getOfferList");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Cleared before finish so Runnables still queued from GetOfferList skip their view
            // work.
            updatedata = false;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does what Up does: the gate goes off first, then the screen finishes.
        updatedata = false;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground re-enables the gated Runnables.
        updatedata = true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        updatedata = false;
    }

    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata)
                progress.setVisibility(View.VISIBLE);
        }
    };
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata)
                progress.setVisibility(View.GONE);
        }
    };
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            if (updatedata)
                Toast.makeText(ActivityOfferScheme.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    /** POSTs user_id; status "1" lists offer_list, "0" means there are no offers. */
    private class GetOfferList extends AsyncTask<String, Void, String> {
        private final String TAG = GetOfferList.class.getSimpleName();
        /**
         * Stays empty unless the POST returns a body, so every failure path hands an empty string
         * to onPostExecute.
         */
        private String result = "";

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs the Runnable at
            // once rather than queuing it.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject postdata = new JSONObject();
                postdata.put("user_id", Utility.getuserid(ActivityOfferScheme.this));
                String body = Utility.post(params[0], postdata);
                // A null body is treated as a connection problem: progress is hidden first, then
                // the message is set and only after that is the toast posted.
                if (body != null) {
                    result = body;
                } else {
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                }
            } catch (Exception e) {
                // Any exception, including one thrown while building the JSON body, ends here with
                // the server message.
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
                // An empty result from a failed request throws here. The catch then hides progress
                // and shows the generic toast as well.
                JSONObject jo = new JSONObject(result.trim());
                ArrayList<OfferAndSceme> offers = new ArrayList<>();
                JSONArray ary = jo.optJSONArray("offer_list");
                // Only status "1" together with an offer_list array fills the list. Status "0" or
                // a missing array leaves it empty, which shows tvempty. For example, status "1"
                // with a two-element offer_list gives two rows.
                if (jo.optString("status").equalsIgnoreCase("1") && ary != null) {
                    for (int i = 0; i < ary.length(); i++) {
                        JSONObject o = ary.optJSONObject(i);
                        offers.add(new OfferAndSceme(o.optString("offer_coupon_id"), o.optString("offer_coupon_code"),
                                o.optString("offer_heading"), o.optString("offer_terms_condition")));
                    }
                }
                // An adapter is set even for zero offers, replacing any earlier list.
                listView.setAdapter(new OfferAdapter(ActivityOfferScheme.this, offers));
                tvempty.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
                runOnUiThread(hideprogress);
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(ActivityOfferScheme.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    private class OfferAdapter extends ArrayAdapter<OfferAndSceme> {

        OfferAdapter(Context context, ArrayList<OfferAndSceme> offers) {
            // Resource id 0 is passed because getView inflates item_offer itself instead of
            // letting ArrayAdapter do it.
            super(context, 0, offers);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused when the ListView supplies one; only a null convertView is
            // inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_offer, parent, false);
            }
            OfferAndSceme offer = getItem(position);
            // The code line is built with the activity's getString, which formats the coupon code
            // into the offer_coupon_code string resource.
            if (offer != null) {
                ((TextView) convertView.findViewById(R.id.tvofferheading)).setText(offer.offer_heading);
                ((TextView) convertView.findViewById(R.id.tvoffercode)).setText(getString(R.string.offer_coupon_code, offer.offer_coupon_code));
                ((TextView) convertView.findViewById(R.id.tvofferterms)).setText(offer.offer_terms_condition);
            }
            return convertView;
        }
    }
}
