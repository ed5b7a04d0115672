/*
 * Shows the questions and answers for one product in a list. onCreate reads the product id from
 * the intent extras. When ConnectionStatus reports a connection, it starts GetFaqList, which posts
 * the id to the FAQ service off the main thread and passes the reply text to onPostExecute. There
 * the reply is parsed into FAQ objects, and CustomItemCardAdapter draws each one as a question and
 * answer row. The progress bar is shown and hidden through runnables that check the shared
 * updatedata flag. Failures set message_to_show and then post the maketoast runnable.
 */
package fenritro.com.fenritro.main;

import android.annotation.SuppressLint;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.FAQ;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQActivity extends AppCompatActivity {

    private String TAG = FAQActivity.class.getSimpleName();
    /**
     * Built only after a reply with status 1 and a non-empty product_faq array arrives; until then
     * the list has no adapter.
     */
    CustomItemCardAdapter custom_item_card_adapter;
    ArrayList<FAQ> itemcarditem;
    ProgressBar progress;
    ListView listView;
    /**
     * Written on the background thread just before maketoast is posted, so the toast shows
     * whichever message was set last.
     */
    String message_to_show = "";
    String selected_product_id = "";
    /**
     * Gates the progress bar runnables. It is true from creation and from onResume, and false
     * after onDestroy or when leaving by Back or Up.
     */
    boolean updatedata = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        progress = (ProgressBar) findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.listView);
        // Falls back to an empty id when the activity starts without extras; GetFaqList later
        // reads this field on its worker thread.
        selected_product_id = getIntent().getExtras() != null ? getIntent().getExtras().getString(Utility.KEY_PRODUCT_ID):"";
        ConnectionStatus connectionStatus = new ConnectionStatus(FAQActivity.this);
        // With no connection no request is made, so the list stays empty.
        if (connectionStatus.isconnected()) {
            new GetFaqList().execute("https://shop.example/webservice/category/getFaqByProductId");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                updatedata = false;
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Super is not called here; finish alone closes the screen.
        updatedata = false;
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatedata = true;
    }


    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy: ");
        super.onDestroy();
        updatedata = false;
    }
    /**
     * Runnables check the flag when they run, so a task that finishes after the screen is destroyed
     * leaves the bar alone.
     */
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
                progress.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Reads message_to_show when it runs on the UI thread, not when it is posted.
     */
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(FAQActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * The URL arrives as the first argument. The result field holds the reply body and stays empty
     * when the request gets a non-200 status or throws.
     */
    private class GetFaqList extends AsyncTask<String, Void, String> {
        private final String TAG = GetFaqList.class.getSimpleName();
        private String result = "";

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
                URL url;
                url = new URL(params[0]);
                Log.d(TAG,"doInBackground: url "+params[0]);
                JSONObject postDataParams = new JSONObject();

                // The request body carries only the product id.
                postDataParams.put("product_id", selected_product_id);



                Log.d(TAG, postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each give up after 8000 ms, and the exception goes to the
                // catch below.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Utility.getPostDataString turns the JSON object into the request body; closing
                // the writer and stream finishes sending it before the response code is read.
                writer.write(Utility.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.valueOf(responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the body is joined into one line, which JSON
                    // parsing does not need.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    in.close();
                    conn.disconnect();
                } else {
                    // A non-200 status reports the problem from here and leaves result empty;
                    // onPostExecute still runs with that empty string.
                    runOnUiThread(hideprogress);
                    message_to_show = "Sorry!! connection problem..";
                    FAQActivity.this.runOnUiThread(maketoast);
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(hideprogress);
                message_to_show = "Sorry!! sever not responding..";
                FAQActivity.this.runOnUiThread(maketoast);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {

            result = result.trim();
            Log.d(TAG, "onPostExecute: " + result);

            try {
                // An empty result, as after a failed request, cannot be parsed, so it lands in the
                // catch below, which hides the bar and shows a second message.
                JSONObject jo = new JSONObject(result.trim());

                // Only status 1, in any letter case, fills the list; any other status just hides
                // the bar. For example, status 1 with a product_faq array of two objects yields
                // two rows.
                if (jo.optString("status").equalsIgnoreCase("1")) {
                    JSONArray ary = jo.optJSONArray("product_faq");
                    itemcarditem = new ArrayList<>();
                    // An empty array sets no new adapter, so the list keeps whatever it showed
                    // before.
                    if (ary.length() > 0) {
                        for (int i = 0; i < ary.length(); i++) {
                            // optString gives an empty string for a missing key, so absent fields
                            // become empty text instead of throwing.
                            JSONObject jo1 = ary.optJSONObject(i);

                            String id = jo1.optString("id");
                            String product_faq_id =jo1.optString("product_faq_id");
                            String product_id =jo1.optString("product_id");
                            String product_faq_question =jo1.optString("product_faq_question");
                            String product_faq_answer =jo1.optString("product_faq_answer");
                            String product_faq_status =jo1.optString("product_faq_status");
                            String created_by =jo1.optString("created_by");
                            String created_date =jo1.optString("created_date");
                            String update_date = jo1.optString("update_date");

                            itemcarditem.add(new FAQ(id,product_faq_id, product_id, product_faq_question, product_faq_answer,product_faq_status, created_by, created_date, update_date));
                        }
                        custom_item_card_adapter = new CustomItemCardAdapter(FAQActivity.this, itemcarditem);
                        listView.setAdapter(custom_item_card_adapter);

                    }

                    runOnUiThread(hideprogress);
                } else {
                    runOnUiThread(hideprogress);
                }

            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(FAQActivity.this, "Oops! something went wrong");
                e.printStackTrace();
            }

        }
    }

    /**
     * Resource 0 is passed because getView inflates R.layout.item_faq itself.
     */
    private class CustomItemCardAdapter extends ArrayAdapter<FAQ> {

        Context context;

        CustomItemCardAdapter(Context context, ArrayList<FAQ> faqs) {

            super(context, 0, faqs);
            this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @Override
        @NonNull
        public View getView(int itemposition, View convertView, @NonNull ViewGroup parent) {

            final FAQ item_card = getItem(itemposition);

            // A recycled row is reused and only a fresh one is inflated; both texts are set again
            // for each non-null item, so reused rows show the current entry.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_faq, parent, false);
            }

            TextView tv_question = (TextView) convertView.findViewById(R.id.tv_question);
            TextView tv_answer = (TextView) convertView.findViewById(R.id.tv_answer);


            if (item_card != null) {
                tv_question.setText("Que. : "+item_card.product_faq_question);
                tv_answer.setText("Ans. : "+item_card.product_faq_answer);

            }
            return convertView;
        }
    }
}
