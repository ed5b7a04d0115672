/*
 * Shows every review of one product in a list. onCreate reads the product id and, when a
 * connection is available, starts GetReviewList. That task posts the id as JSON, turns each entry
 * of product_reviews into a Review and hands the list to ReviewAdapter. ReviewAdapter fills one
 * item_review row per Review with name, stars, text and date. updatedata is cleared when the user
 * leaves and set in onResume, and the progress Runnables check it before touching the spinner.
 */
package fenritro.com.fenritro.main;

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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.Review;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All reviews of one product (extra Utility.KEY_PRODUCT_ID), newest first as the server sends
 * them; opened from "View all N reviews" on ProductDetailFull.
 */
public class ReviewActivity extends AppCompatActivity {

    private String TAG = ReviewActivity.class.getSimpleName();
    ProgressBar progress;
    ListView listView;
    String message_to_show = "";
    String selected_product_id = "";
    boolean updatedata = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        setTitle(R.string.title_reviews);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progress = (ProgressBar) findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.listView);
        // Without extras the id is empty, and the request is still sent with that empty
        // product_id.
        selected_product_id = getIntent().getExtras() != null ? getIntent().getExtras().getString(Utility.KEY_PRODUCT_ID) : "";
        // With no connection no request is made, so the list stays without an adapter.
        if (new ConnectionStatus(ReviewActivity.this).isconnected()) {
            new GetReviewList().execute("https://shop.example/webservice/category/getReviewByProductId");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Clearing updatedata before finish keeps a late GetReviewList from changing the
                // spinner of a closing screen.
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
            // INVISIBLE hides the spinner but keeps its space in the layout.
            if (updatedata)
                progress.setVisibility(View.INVISIBLE);
        }
    };

    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            // message_to_show is set on the background thread right before this Runnable is
            // posted; the toast is not gated by updatedata.
            Toast.makeText(ReviewActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    private class GetReviewList extends AsyncTask<String, Void, String> {
        private final String TAG = GetReviewList.class.getSimpleName();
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
                postdata.put("product_id", selected_product_id);
                // A null body hides the spinner and shows the connection toast; result then stays
                // empty, so the parse in onPostExecute throws and its catch runs too.
                String body = Utility.post(params[0], postdata);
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
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "onPostExecute: " + result);
            try {
                JSONObject jo = new JSONObject(result.trim());
                // Any status other than "1" leaves the list without an adapter; the spinner is
                // still hidden below.
                if (jo.optString("status").equalsIgnoreCase("1")) {
                    JSONArray ary = jo.optJSONArray("product_reviews");
                    ArrayList<Review> reviews = new ArrayList<>();
                    // If product_reviews is absent, ary is null and ary.length() throws, which the
                    // catch handles by hiding the spinner and showing the generic toast.
                    for (int i = 0; i < ary.length(); i++) {
                        JSONObject o = ary.optJSONObject(i);
                        // The eleven fields are passed in the order Review's constructor takes
                        // them; optString turns a missing field into an empty string.
                        reviews.add(new Review(o.optString("id"), o.optString("product_review_id"), o.optString("product_id"),
                                o.optString("user_name"), o.optString("user_email"), o.optString("product_review_stars"),
                                o.optString("product_review_description"), o.optString("product_review_status"),
                                o.optString("create_by"), o.optString("create_date"), o.optString("update_date")));
                    }
                    listView.setAdapter(new ReviewAdapter(ReviewActivity.this, reviews));
                }
                runOnUiThread(hideprogress);
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(ReviewActivity.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    private class ReviewAdapter extends ArrayAdapter<Review> {

        ReviewAdapter(Context context, ArrayList<Review> reviews) {
            // Resource id 0 is passed because getView inflates item_review itself instead of
            // letting ArrayAdapter bind a single TextView.
            super(context, 0, reviews);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows that scroll off screen come back as convertView and are refilled rather than
            // inflated again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_review, parent, false);
            }
            Review review = getItem(position);
            // The stars arrive as text and go through Utility.getdoble before the cast to float
            // that the RatingBar needs.
            if (review != null) {
                ((TextView) convertView.findViewById(R.id.tv_review_name)).setText(review.user_name);
                ((RatingBar) convertView.findViewById(R.id.rb_review_stars)).setRating((float) Utility.getdoble(review.product_review_stars));
                ((TextView) convertView.findViewById(R.id.tv_review_text)).setText(review.product_review_description);
                ((TextView) convertView.findViewById(R.id.tv_review_date)).setText(review.create_date);
            }
            return convertView;
        }
    }
}
