/*
 * Lets a signed-in user rate a product and write a review, then opens that product's detail screen
 * once the server accepts it. onCreate sends guests to login and otherwise wires the submit
 * button, which checks the rating, the text and the connection before starting PostReview.
 * PostReview shows the spinner and posts user, product, stars and text as JSON in the background.
 * On status "1" it starts ProductDetailFull and finishes. The updatedata flag, cleared when the
 * screen is left and set again in onResume, keeps the progress Runnables from touching views after
 * the user has gone.
 */
package fenritro.com.fenritro.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Toast;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.profile.LoginActivity;

import org.json.JSONObject;

/**
 * Posts a star rating and a text for one product (extra Utility.KEY_PRODUCT_ID) with the form of
 * the PostAReview fragment, then returns to the product. A guest is sent to LoginActivity first.
 */
public class AddReviewActivity extends AppCompatActivity {

    private String TAG = AddReviewActivity.class.getSimpleName();
    ProgressBar progress;
    RatingBar rbreviewstars;
    EditText etreview;
    Button bsubmitreview;
    String message_to_show = "";
    String selected_product_id = "";
    boolean updatedata = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A guest, whose stored user id passes checknull as empty, gets "MainActivity" recorded
        // through Utility.setonsuccess, is sent to LoginActivity, and this screen finishes; the
        // return skips setContentView and the view lookups below.
        if (Utility.checknull(Utility.getuserid(this)).equalsIgnoreCase("")) {
            Utility.setonsuccess(this, "MainActivity");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_add_review);
        setTitle(R.string.title_add_review);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Falls back to an empty id when the intent carries no extras; a Bundle without the key
        // gives null instead.
        selected_product_id = getIntent().getExtras() != null ? getIntent().getExtras().getString(Utility.KEY_PRODUCT_ID) : "";
        progress = (ProgressBar) findViewById(R.id.progress);
        rbreviewstars = (RatingBar) findViewById(R.id.rbreviewstars);
        etreview = (EditText) findViewById(R.id.etreview);
        bsubmitreview = (Button) findViewById(R.id.bsubmitreview);
        bsubmitreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A RatingBar starts at zero stars, so this branch fires until the user picks a
                // rating; only then are the text and the connection checked.
                if (rbreviewstars.getRating() <= 0) {
                    Utility.maketoast(AddReviewActivity.this, getString(R.string.review_rate_first));
                } else if (Utility.checkinput(AddReviewActivity.this, etreview, etreview.getText().toString())
                        && new ConnectionStatus(AddReviewActivity.this).isconnected()) {
                    // The float rating is sent as text, so four stars become "4.0" and three and a
                    // half become "3.5"; the review text is trimmed first.
                    new PostReview(String.valueOf(rbreviewstars.getRating()), etreview.getText().toString().trim())
                            .execute("https://shop.example/webservice/category/addProductReview");
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Clearing updatedata before finish stops a still-running PostReview from showing
                // or hiding the spinner on a closing screen.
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

    /**
     * Disables the submit button while the post is under way, so a second tap cannot start another
     * PostReview; hideprogress enables it again.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.VISIBLE);
                bsubmitreview.setEnabled(false);
            }
        }
    };

    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            if (updatedata) {
                progress.setVisibility(View.GONE);
                bsubmitreview.setEnabled(true);
            }
        }
    };

    /**
     * Reads message_to_show, which the background thread writes just before posting this Runnable;
     * unlike the progress Runnables it ignores updatedata.
     */
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(AddReviewActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    private class PostReview extends AsyncTask<String, Void, String> {
        private final String TAG = PostReview.class.getSimpleName();
        private String result = "";
        String stars, text;

        PostReview(String stars, String text) {
            this.stars = stars;
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs showprogress at
            // once.
            runOnUiThread(showprogress);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.d(TAG, "doInBackground: url " + params[0]);
                JSONObject postdata = new JSONObject();
                postdata.put("user_id", Utility.getuserid(AddReviewActivity.this));
                postdata.put("product_id", selected_product_id);
                postdata.put("product_review_stars", stars);
                postdata.put("product_review_description", text);
                // A null body hides the spinner and shows the connection toast from here, and
                // result keeps its empty start value.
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
                // When doInBackground got no body, the empty result makes this parse throw, so the
                // catch shows its own toast as well.
                JSONObject jo = new JSONObject(result.trim());
                runOnUiThread(hideprogress);
                // Only status "1" counts as posted; the spinner is hidden first, so on any other
                // status the button is enabled again for another try.
                if (jo.optString("status").equalsIgnoreCase("1")) {
                    Utility.maketoast(AddReviewActivity.this, getString(R.string.review_posted));
                    Intent intent = new Intent(AddReviewActivity.this, ProductDetailFull.class);
                    intent.putExtra("product_id", selected_product_id);
                    // FLAG_ACTIVITY_CLEAR_TOP brings back a ProductDetailFull already on the back
                    // stack, dropping the screens above it; the product id travels under the
                    // literal key "product_id".
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Utility.maketoast(AddReviewActivity.this, "Something went wrong.");
                }
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(AddReviewActivity.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }
}
