/*
 * Edits the signed-in user's profile: it loads the stored user row from the local TableUser
 * database into the form and a state spinner, then posts the edited fields to a web service on a
 * background task. attemptUpdate builds a UserUpdateTask, and the mAuthTask field keeps a second
 * request from starting while one is in flight. On a status "1" reply, the task saves the returned
 * user details to Utility's setters and to the local table, then returns to MyProfile. Background
 * and UI code share message_to_show and three Runnables posted through runOnUiThread, which show a
 * toast and switch between the progress bar and the form.
 */
package fenritro.com.fenritro.profile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.model.StateName;
import fenritro.com.fenritro.model.User;
import fenritro.com.fenritro.table.TableUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditProfile extends AppCompatActivity {
  /**
   * Log tag for the request URL, the JSON body, the response code and the trimmed reply.
   */
  private String TAG = EditProfile.class.getSimpleName();
  /**
   * Gates both progress Runnables. It starts true and is not reassigned in this class, so the
   * progress bar and form always swap when those Runnables run.
   */
  boolean updatedata = true;
  /**
   * Set on the background thread or in onPostExecute just before maketoast is posted. The toast
   * shows whatever value the field holds when the Runnable runs.
   */
  String message_to_show = "";
  /**
   * Filled in onCreate. Its order matches the spinner adapter, so a spinner position indexes
   * straight into this list.
   */
  List<StateName> statelist = new ArrayList<>();

  EditText etname, etmail, etcontact, etaddress, etpostalcode, etcity;
  Spinner spstate;
  Button bupdate;
  ScrollView form;
  ProgressBar progress;

  /**
   * Stays null when no local row matches the stored user id, and then the form is left empty.
   */
  User user = null;

  /**
   * Non-null while an update request is running. attemptUpdate returns early while it is set, and
   * onPostExecute and onCancelled clear it.
   */
  UserUpdateTask mAuthTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    setContentView(R.layout.activity_edit_profile);

    progress = (ProgressBar) findViewById(R.id.progress);
    form = (ScrollView) findViewById(R.id.form);
    etname = (EditText) findViewById(R.id.etname);
    etmail = (EditText) findViewById(R.id.etmail);
    etcontact = (EditText) findViewById(R.id.etcontact);
    etaddress = (EditText) findViewById(R.id.etaddress);
    etpostalcode = (EditText) findViewById(R.id.etpostalcode);
    etcity = (EditText) findViewById(R.id.etcity);
    spstate = (Spinner) findViewById(R.id.spstate);
    bupdate = (Button) findViewById(R.id.bupdate);

    // Spinner labels are copied from statelist in the same order, so spinner position i and
    // statelist index i refer to the same state.
    statelist = Utility.getstatelist();

    List<String> temp_state_list = new ArrayList<>();

    for (int i = 0; i < statelist.size(); i++) {
      temp_state_list.add(statelist.get(i).state_name);
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditProfile.this, R.layout.spinner_item, temp_state_list);
    spstate.setAdapter(adapter);

    TableUser tableUser = new TableUser(EditProfile.this);
    tableUser.open();
    // Reads the local row for the user id held by Utility. The User constructor takes the 27
    // columns by position, so its argument order must match the table's column order.
    Cursor cr = tableUser.select_all_where_user_id(Utility.getuserid(EditProfile.this));
    if (cr.moveToFirst())
      user = new User(
          cr.getString(0), cr.getString(1), cr.getString(2), cr.getString(3),
          cr.getString(4), cr.getString(5), cr.getString(6), cr.getString(7),
          cr.getString(8), cr.getString(9), cr.getString(10), cr.getString(11),
          cr.getString(12), cr.getString(13), cr.getString(14), cr.getString(15),
          cr.getString(16), cr.getString(17), cr.getString(18), cr.getString(19),
          cr.getString(20), cr.getString(21), cr.getString(22), cr.getString(23),
          cr.getString(24), cr.getString(25), cr.getString(26));
    cr.close();
    tableUser.close();

    List<String> statecode = Utility.getstatecode();
    String temp_state_name = "";
    // statecode index j is paired with statelist index j. A code matches if it contains the stored
    // state value, and a later match overwrites an earlier one. For example, if the stored value
    // is "5" and the codes are "5" at 0 and "15" at 3, index 3's name is chosen.
    for (int j = 0; j < statecode.size(); j++) {
      if (user != null && statecode.get(j).contains(user.customer_state)) {
        temp_state_name = statelist.get(j).state_name;
      }
    }

    if (user != null) {
      etname.setText(Utility.checknull(user.customer_name));
      etmail.setText(Utility.checknull(user.customer_email));
      etcontact.setText(Utility.checknull(user.customer_contact_no));
      etaddress.setText(Utility.checknull(user.customer_address));
      etcity.setText(Utility.checknull(user.customer_city));
      etpostalcode.setText(Utility.checknull(user.customer_postal_code));
      // ArrayAdapter.getPosition gives -1 when temp_state_name is not among the labels, for
      // example when it stayed empty because no code matched.
      spstate.setSelection(adapter.getPosition(temp_state_name));
    }

    bupdate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        attemptUpdate();
      }
    });
  }

  /**
   * Reads the form on the UI thread, so the task gets plain strings. The state id comes from
   * statelist at the spinner's position, not from the label text.
   */
  private void attemptUpdate() {
    // Ignores taps while an earlier request is still running.
    if (mAuthTask != null) {
      return;
    }

    String tuname = etname.getText().toString();
    String tumail = etmail.getText().toString();
    String tucontact = etcontact.getText().toString();
    String tustateid = statelist.get(spstate.getSelectedItemPosition()).state_id;
    String tucity = etcity.getText().toString();
    String tuaddress = etaddress.getText().toString();
    String tupostalcode = etpostalcode.getText().toString();

    if (new ConnectionStatus(EditProfile.this).isconnected()) {
      // The fifth argument is passed to the task as user_country and is always the fixed "99". The
      // user id is read again from Utility, not from the loaded User.
      mAuthTask = new UserUpdateTask(EditProfile.this, Utility.getuserid(this), tuname, tumail, tucontact, "99", tustateid, tucity, tuaddress, tupostalcode);
      mAuthTask.execute("https://app.example/webservice/category/updateUserProfile");
    } else {
      Toast.makeText(EditProfile.this, "Please make sure you are online", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action-bar Up button opens MyProfile as a new activity and closes this one, not
      // relying on the back stack.
      case android.R.id.home:
        Intent intent = new Intent(EditProfile.this, MyProfile.class);
        startActivity(intent);
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // super.onBackPressed finishes this activity first, and MyProfile is then started explicitly
    // as well.
    super.onBackPressed();
    Intent intent = new Intent(EditProfile.this, MyProfile.class);
    startActivity(intent);
    finish();
  }

  /**
   * Posted from both the background thread and onPostExecute, so the Toast is always built on the
   * UI thread.
   */
  private Runnable maketoast = new Runnable() {
    @Override
    public void run() {
      Toast.makeText(EditProfile.this, message_to_show, Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Hides the form while the request runs so the user cannot edit or resubmit.
   */
  private Runnable showprogress = new Runnable() {
    @Override
    public void run() {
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

  /**
   * Carries the form values captured by attemptUpdate. The response body goes into the result
   * field, which onPostExecute reads in place of its parameter.
   */
  private class UserUpdateTask extends AsyncTask<String, Void, String> {
    Context context;
    String user_id, user_name, user_mail, user_contact, user_country, user_state, user_city, user_address, user_postal_code;
    private String result = "";

    UserUpdateTask(Context context, String user_id, String user_name, String user_mail, String user_contact, String user_country, String user_state, String user_city, String user_address, String user_postal_code) {
      this.context = context;
      this.user_id = user_id;
      this.user_name = user_name;
      this.user_mail = user_mail;
      this.user_contact = user_contact;
      this.user_country = user_country;
      this.user_state = user_state;
      this.user_city = user_city;
      this.user_address = user_address;
      this.user_postal_code = user_postal_code;
    }

    @Override
    protected void onPreExecute() {
      // onPreExecute already runs on the UI thread, so runOnUiThread runs showprogress at once.
      runOnUiThread(showprogress);
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      try {
        // params[0] is the endpoint URL passed to execute() in attemptUpdate.
        URL url = new URL(params[0]);
        Log.d(TAG, "doInBackground: url " + params[0]);
        // The fields are first gathered in a JSONObject only so getPostDataString can iterate them
        // into a form-encoded body. The JSON text itself is only logged.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("user_name", user_name);
        jsonObject.put("user_mail", user_mail);
        jsonObject.put("user_contact", user_contact);
        jsonObject.put("user_country", user_country);
        jsonObject.put("user_state", user_state);
        jsonObject.put("user_city", user_city);
        jsonObject.put("user_address", user_address);
        jsonObject.put("user_postal_code", user_postal_code);

        Log.d(TAG, jsonObject.toString());

        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 8000 ms. A timeout throws and ends in the catch block below.
        httpURLConnection.setReadTimeout(8000);
        httpURLConnection.setConnectTimeout(8000);
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        OutputStream outputStream = httpURLConnection.getOutputStream();
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        bufferedWriter.write(getPostDataString(jsonObject));
        bufferedWriter.flush();
        // The writer must be flushed and closed before getResponseCode, which completes the
        // request and waits for the reply.
        bufferedWriter.close();
        outputStream.close();
        int response_code = httpURLConnection.getResponseCode();
        Log.d(TAG, String.valueOf(response_code));
        if (response_code == HttpURLConnection.HTTP_OK) {
          // The lines are joined with no separators. That is enough because onPostExecute parses
          // the body as a single JSON object.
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
          message_to_show = "Sorry!! connection problem..";
          runOnUiThread(maketoast);
          runOnUiThread(hideprogress);
        }
      } catch (Exception e) {
        message_to_show = "Sorry!! sever not responding..";
        runOnUiThread(maketoast);
        runOnUiThread(hideprogress);
      }
      return String.valueOf(result);
    }

    /**
     * Turns every key of the object into key=value pairs joined by "&", with both parts
     * URL-encoded as UTF-8. For example, user_id "7" and user_name "A B" give
     * "user_id=7&user_name=A+B". The pair order is whatever keys() returns.
     */
    private String getPostDataString(JSONObject params) throws Exception {

      StringBuilder result = new StringBuilder();
      boolean first = true;

      Iterator<String> itr = params.keys();

      while (itr.hasNext()) {

        String key = itr.next();
        Object value = params.get(key);

        // The first pair gets no leading "&", and each later pair gets one.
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
    protected void onPostExecute(String request_result) {
      // Empty means the request failed or returned no body. Error paths in doInBackground have
      // already shown their toast.
      if (result.isEmpty()) {
        mAuthTask = null;
        return;
      }
      result = result.trim();
      Log.d(TAG, "onPostExecute: " + result);
      try {
        JSONObject jsonObject = new JSONObject(result);
        String status = jsonObject.optString("status");
        String base_url = jsonObject.optString("base_url");
        // The status is compared as a string: "0" is failure, "1" is success, and anything else,
        // including a missing key that optString turns into "", goes to default.
        switch (status) {
          case "0":
            message_to_show = "Failed";
            runOnUiThread(maketoast);
            runOnUiThread(hideprogress);
            break;
          case "1":
            message_to_show = "Updated successfully";
            runOnUiThread(maketoast);
            runOnUiThread(hideprogress);
            // Each element overwrites the same preferences and clears the table before inserting,
            // so if several elements arrive only the last one stays stored.
            JSONArray jsonArray = jsonObject.optJSONArray("user_details");
            for (int a = 0; a < jsonArray.length(); a++) {
              JSONObject josno = jsonArray.optJSONObject(a);
              String this_id = josno.optString("id");
              String customer_id = Utility.checknull(josno.optString("customer_id"));
              String customer_name = Utility.checknull(josno.optString("customer_name"));
              String customer_type_id = Utility.checknull(josno.optString("customer_type_id"));
              String customer_type_uid = Utility.checknull(josno.optString("customer_type_uid"));
              String customer_company = Utility.checknull(josno.optString("customer_company"));
              String customer_gstn = Utility.checknull(josno.optString("customer_gstn"));
              String customer_email = Utility.checknull(josno.optString("customer_email"));
              String customer_password = Utility.checknull(josno.optString("customer_password"));
              String customer_contact_no = Utility.checknull(josno.optString("customer_contact_no"));
              String customer_address = Utility.checknull(josno.optString("customer_address"));
              String customer_city = Utility.checknull(josno.optString("customer_city"));
              String customer_state = Utility.checknull(josno.optString("customer_state"));
              String customer_country = Utility.checknull(josno.optString("customer_country"));
              String customer_postal_code = Utility.checknull(josno.optString("customer_postal_code"));
              String customer_longitude = Utility.checknull(josno.optString("customer_longitude"));
              String customer_latitude = Utility.checknull(josno.optString("customer_latitude"));
              String customer_created_date = Utility.checknull(josno.optString("customer_created_date"));
              String customer_update_date = Utility.checknull(josno.optString("customer_update_date"));
              String customer_status = Utility.checknull(josno.optString("customer_status"));
              String forgot_key = Utility.checknull(josno.optString("forgot_key"));
              String forgot_start_time = Utility.checknull(josno.optString("forgot_start_time"));
              String forgot_end_time = Utility.checknull(josno.optString("forgot_end_time"));
              String forgot_status = Utility.checknull(josno.optString("forgot_status"));
              String state_name = Utility.checknull(josno.optString("state_name"));
              String customer_type_name = Utility.checknull(josno.optString("customer_type_name"));
              // The stored profile value is joined to base_url from the same reply to make a full
              // image location. With an empty base_url, the relative value is stored as is.
              String customer_profile = base_url + Utility.checknull(josno.optString("customer_profile"));

              Utility.setuserid(EditProfile.this, customer_id);
              Utility.setusername(EditProfile.this, customer_name);
              Utility.setusermail(EditProfile.this, customer_email);
              Utility.setuserstateid(EditProfile.this, customer_state);
              Utility.setuserphone(EditProfile.this, customer_contact_no);
              Utility.setuserpassword(EditProfile.this, customer_password);
              Utility.setUserProfileImage(EditProfile.this, customer_profile);
              Utility.setusertypeId(EditProfile.this, customer_type_id);
              Utility.setusertype(EditProfile.this, customer_type_uid);
              Utility.setuseraddress1(EditProfile.this, customer_address);
              Utility.setusercity(EditProfile.this, customer_city);
              Utility.setuserpostalcode(EditProfile.this, customer_postal_code);
              Utility.setusergstn(EditProfile.this, customer_gstn);

              final TableUser tableUser = new TableUser(EditProfile.this);
              tableUser.open();
              // Deleting all rows first keeps the table to the single current user, which onCreate
              // later reads back by user id.
              tableUser.delete_all();
              tableUser.insertData(this_id, customer_id, customer_name, customer_type_id, customer_type_uid, customer_company, customer_gstn, customer_email, customer_password, customer_contact_no, customer_address, customer_city, customer_state, customer_country, customer_postal_code, customer_profile,
                  customer_longitude, customer_latitude, customer_created_date, customer_update_date, customer_status, forgot_key, forgot_start_time, forgot_end_time, forgot_status, state_name, customer_type_name);
              tableUser.close();
            }

            // The UI returns to MyProfile only on success. For "0" or an unknown status, the form
            // stays open for another try.
            Intent intent = new Intent(EditProfile.this, MyProfile.class);
            startActivity(intent);
            finish();
            runOnUiThread(hideprogress);
            break;
          default:
            message_to_show = "Sorry!! Unknown error..";
            runOnUiThread(maketoast);
            runOnUiThread(hideprogress);
            break;
        }
      } catch (Exception e) {
        message_to_show = "Sorry!! sever not responding..";
        runOnUiThread(maketoast);
        runOnUiThread(hideprogress);
      }
      // Cleared on every path after a non-empty reply, so the user can submit again.
      mAuthTask = null;
    }

    @Override
    protected void onCancelled() {
      // Without this, attemptUpdate would ignore every later tap after a cancel.
      mAuthTask = null;
      runOnUiThread(hideprogress);
    }
  }
}
