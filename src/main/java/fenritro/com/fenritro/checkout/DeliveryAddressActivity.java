/*
 * Lists the user's delivery addresses and lets a tap change the default before the order summary.
 * onCreate binds the views and, when a network is connected, runs an AddressTask with no address
 * id to fetch the list. A tapped row runs an AddressTask with that row's id, and a successful
 * change runs a fresh list fetch. Each fetch refills the shared addresses list, which the adapter
 * reads directly, and then notifies it on the UI thread. showprogress and hideprogress swap the
 * spinner and the form around each request.
 */
package fenritro.com.fenritro.checkout;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MyCart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's delivery addresses (type "D") with the default one marked. Tapping an address makes
 * it the default; Add opens DeliveryAddressAddActivity ("setaddress" = "N"); Continue opens
 * OrderSummeryActivity, which shows the default address.
 */
public class DeliveryAddressActivity extends AppCompatActivity {
    private static final String TAG = "DeliveryAddressActivity";
    ListView listaddress;
    TextView tvnoaddress;
    ProgressBar address_progress;
    LinearLayout address_form;
    /**
     * Written just before maketoast is posted. The runnable reads it only when it runs, so it
     * shows whatever text was last written by then.
     */
    String message_to_show = "";
    /**
     * The list AddressAdapter was built on, holding one object from the server's user_address
     * array per row. It is only cleared and refilled in place, never reassigned, because the
     * adapter holds this same list.
     */
    ArrayList<JSONObject> addresses = new ArrayList<>();
    AddressAdapter addressAdapter;

    /**
     * Hiding the form while the spinner shows keeps the list and both buttons out of reach during
     * a request.
     */
    private Runnable showprogress = new Runnable() {
        @Override
        public void run() {
            address_progress.setVisibility(View.VISIBLE);
            address_form.setVisibility(View.GONE);
        }
    };
    private Runnable hideprogress = new Runnable() {
        @Override
        public void run() {
            address_progress.setVisibility(View.GONE);
            address_form.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Posted with runOnUiThread because doInBackground, which sets message_to_show, runs off the
     * UI thread.
     */
    private Runnable maketoast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(DeliveryAddressActivity.this, message_to_show, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_address);
        // The up arrow sends android.R.id.home, which onOptionsItemSelected routes to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listaddress = (ListView) findViewById(R.id.listaddress);
        tvnoaddress = (TextView) findViewById(R.id.tvnoaddress);
        address_progress = (ProgressBar) findViewById(R.id.address_progress);
        address_form = (LinearLayout) findViewById(R.id.address_form);
        Button baddnewaddress = (Button) findViewById(R.id.baddnewaddress);
        Button bcontinueaddress = (Button) findViewById(R.id.bcontinueaddress);

        // The adapter is attached before any task starts, so onPostExecute can always call
        // notifyDataSetChanged on it.
        addressAdapter = new AddressAdapter();
        listaddress.setAdapter(addressAdapter);
        listaddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes addresses directly because the adapter shows that list
                // in order. While offline a tap does nothing.
                if (new ConnectionStatus(DeliveryAddressActivity.this).isconnected())
                    new AddressTask(addresses.get(position).optString("user_address_id"))
                            .execute("https://shop.example/webservice/category/setDefaultAddress");
            }
        });
        baddnewaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeliveryAddressActivity.this, DeliveryAddressAddActivity.class);
                // The add screen receives "N" under setaddress. This screen finishes, so it is not
                // left under the add screen on the back stack.
                intent.putExtra("setaddress", "N");
                startActivity(intent);
                finish();
            }
        });
        bcontinueaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue is ignored while offline; otherwise the order summary replaces this
                // screen.
                if (new ConnectionStatus(DeliveryAddressActivity.this).isconnected()) {
                    startActivity(new Intent(DeliveryAddressActivity.this, OrderSummeryActivity.class));
                    finish();
                }
            }
        });

        // The first list fetch. With no connection, the list stays empty and tvnoaddress keeps the
        // visibility the layout gives it.
        if (new ConnectionStatus(this).isconnected()) {
            new AddressTask(null).execute("https://shop.example/webservice/category/showUserAddressList");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and the up arrow always open the cart and finish this screen instead of popping the
     * back stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MyCart.class));
        finish();
    }

    private class AddressAdapter extends ArrayAdapter<JSONObject> {
        AddressAdapter() {
            // Resource id 0 is passed because getView inflates item_delivery_address itself rather
            // than letting ArrayAdapter inflate a row.
            super(DeliveryAddressActivity.this, 0, addresses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Every field, the default tag included, is set on each
            // call, so a reused row never keeps another address's text.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_delivery_address, parent, false);
            // optString gives "" for a missing key, so gaps show as empty parts between the
            // commas, e.g. "Flat 2, , Pune, ...".
            JSONObject address = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvaddressname)).setText(address.optString("user_address_name")
                    + "  " + address.optString("user_address_mobile"));
            ((TextView) convertView.findViewById(R.id.tvaddressdetail)).setText(address.optString("user_address_1") + ", "
                    + address.optString("user_address_2") + ", " + address.optString("user_address_city") + ", "
                    + address.optString("state_name") + ", " + address.optString("country_name") + " - "
                    + address.optString("user_address_postalcode"));
            // Only the exact string "1" marks the default; any other value, or none, hides the
            // tag.
            convertView.findViewById(R.id.tvaddressdefault).setVisibility(
                    address.optString("user_address_default").equals("1") ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /**
     * Without an address id it lists the user's delivery addresses (showUserAddressList); with one
     * it makes that address the default (setDefaultAddress) and then lists them again.
     */
    private class AddressTask extends AsyncTask<String, Void, String> {
        private final String TAG = AddressTask.class.getSimpleName();
        /**
         * Stays "" when the request returns null or throws, and that is what onPostExecute then
         * receives.
         */
        private String result = "";
        /**
         * null selects list mode and a value selects set-default mode. It decides both the posted
         * fields and how onPostExecute reads the answer.
         */
        private final String user_address_id;

        AddressTask(String user_address_id) {
            this.user_address_id = user_address_id;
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
                postdata.put("user_id", Utility.getuserid(DeliveryAddressActivity.this));
                // Set-default posts user_id and user_address_id. Listing posts user_id and
                // user_address_type "D" so the server returns only delivery addresses.
                if (user_address_id != null)
                    postdata.put("user_address_id", user_address_id);
                else
                    postdata.put("user_address_type", "D");
                Log.d(TAG, postdata.toString());
                // Utility.post returns null for any non-200 answer and throws on network errors.
                // Each path here shows its own toast and brings the form back.
                String body = Utility.post(params[0], postdata);
                if (body != null) {
                    result = body;
                } else {
                    message_to_show = "Sorry!! connection problem..";
                    runOnUiThread(maketoast);
                    runOnUiThread(hideprogress);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message_to_show = "Sorry!! sever not responding..";
                runOnUiThread(maketoast);
                runOnUiThread(hideprogress);
            }
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String result) {
            result = result.trim();
            Log.d(TAG, "onPostExecute: " + result);
            try {
                JSONObject data = new JSONObject(result);
                String status = data.optString("status");
                // In set-default mode the list is left as it is. On status "1" a new list task
                // fetches it again with the new default marked.
                if (user_address_id != null) {
                    if (status.equalsIgnoreCase("1")) {
                        Utility.maketoast(DeliveryAddressActivity.this, "Default address changed");
                        new AddressTask(null).execute("https://shop.example/webservice/category/showUserAddressList");
                    } else {
                        Utility.maketoast(DeliveryAddressActivity.this, "Something went wrong.");
                    }
                } else {
                    // Cleared before the status check, so a list answer with any status other than
                    // "1" leaves no rows and shows tvnoaddress.
                    addresses.clear();
                    if (status.equalsIgnoreCase("1")) {
                        // optJSONArray gives null when the key is missing. The length() call then
                        // throws, and the catch shows the generic toast.
                        JSONArray array = data.optJSONArray("user_address");
                        for (int i = 0; i < array.length(); i++)
                            addresses.add(array.optJSONObject(i));
                    }
                    addressAdapter.notifyDataSetChanged();
                    tvnoaddress.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                Utility.maketoast(DeliveryAddressActivity.this, "Oops! something went wrong");
                e.printStackTrace();
            }
            // Runs after both branches and after the catch, so the form returns once the answer
            // has been handled.
            runOnUiThread(hideprogress);
        }
    }
}
