/*
 * Lists the notifications the server holds for the signed-in user, or for this device when no one
 * is signed in, and opens a notification's link when its row is tapped. onCreate wires the tap
 * handler and, if online, starts GetNotificationList once. That task posts user_id or device_id
 * and builds Notification objects from notification_list. It then sets a NotificationAdapter and
 * shows tvempty when nothing came back. updatedata, cleared on back, up and destroy and set in
 * onResume, gates all three UI Runnables so none of them acts on a screen being closed.
 */
package fenritro.com.fenritro.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.Notification;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notifications for this user (or, for a guest, this device), fetched once in onCreate. A
 * notification with a link opens it when tapped.
 */
public class ActivityNotification extends AppCompatActivity {
    private static final String TAG = ActivityNotification.class.getSimpleName();
    ProgressBar progress;
    ListView listView;
    TextView tvempty;
    String message_to_show = "";
    boolean updatedata = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // getSupportActionBar returns null when the theme provides no action bar, hence the check
        // before enabling the up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        progress = (ProgressBar) findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.listView);
        tvempty = (TextView) findViewById(R.id.tvempty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The link comes from the Notification the adapter holds at that position; an
                // empty link makes the tap do nothing, and any other is handed to an app that
                // handles ACTION_VIEW for that Uri.
                String link = Utility.checknull(((Notification) parent.getItemAtPosition(position)).notification_link);
                if (!link.equalsIgnoreCase(""))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
        // Offline, no request is sent, so neither the list nor tvempty is updated.
        if (new ConnectionStatus(ActivityNotification.this).isconnected()) {
            new GetNotificationList().execute("https://shop.example/webservice/category/getNotificationList");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Clearing updatedata first keeps a late task from touching the spinner or showing a
            // toast after finish.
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
            // GONE takes the spinner out of the layout entirely, leaving its space to the other
            // views.
            if (updatedata)
                progress.setVisibility(View.GONE);
        }
    };
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            // Unlike the two review screens, this toast is gated too, so no error toast appears
            // after the user has left.
            if (updatedata)
                Toast.makeText(ActivityNotification.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    /** POSTs user_id, or device_id for a guest; status "1" lists notification_list, "0" means none. */
    private class GetNotificationList extends AsyncTask<String, Void, String> {
        private final String TAG = GetNotificationList.class.getSimpleName();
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
                // A signed-in user is identified by user_id; otherwise the request carries the id
                // from Utility.getDeviceId under device_id.
                if (!Utility.getuserid(ActivityNotification.this).equalsIgnoreCase(""))
                    postdata.put("user_id", Utility.getuserid(ActivityNotification.this));
                else
                    postdata.put("device_id", Utility.getDeviceId(ActivityNotification.this));
                // A null body hides the spinner and shows the connection toast; the empty result
                // then reaches onPostExecute, whose parse throws into its catch.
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
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "onPostExecute: " + result);
            try {
                JSONObject jo = new JSONObject(result.trim());
                ArrayList<Notification> notifications = new ArrayList<>();
                JSONArray ary = jo.optJSONArray("notification_list");
                // Both status "1" and a present array are needed, otherwise notifications stays
                // empty; for example status "0" gives an adapter with no rows and a visible
                // tvempty.
                if (jo.optString("status").equalsIgnoreCase("1") && ary != null) {
                    for (int i = 0; i < ary.length(); i++) {
                        JSONObject o = ary.optJSONObject(i);
                        notifications.add(new Notification(o.optString("notification_id"), o.optString("notification_heading"),
                                o.optString("notification_description"), o.optString("notification_link")));
                    }
                }
                // The adapter is set even for an empty list, and tvempty is shown exactly when no
                // notification was parsed.
                listView.setAdapter(new NotificationAdapter(ActivityNotification.this, notifications));
                tvempty.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                runOnUiThread(hideprogress);
            } catch (Exception e) {
                runOnUiThread(hideprogress);
                Utility.maketoast(ActivityNotification.this, "Oops! something went wrong");
                e.printStackTrace();
            }
        }
    }

    private class NotificationAdapter extends ArrayAdapter<Notification> {

        NotificationAdapter(Context context, ArrayList<Notification> notifications) {
            // Resource id 0 is passed because getView inflates item_notification itself.
            super(context, 0, notifications);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled rows are reused, and only their heading and description texts are replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);
            }
            Notification notification = getItem(position);
            if (notification != null) {
                ((TextView) convertView.findViewById(R.id.tvnotificationheading)).setText(notification.notification_heading);
                ((TextView) convertView.findViewById(R.id.tvnotificationdescription)).setText(notification.notification_description);
            }
            return convertView;
        }
    }
}
