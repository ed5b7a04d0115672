/*
 * Displays the stored profile of the logged-in user without any network call. onCreate opens
 * TableUser, reads the row for Utility.getuserid into a User, and closes the cursor and the table.
 * It then fills the text views and resolves the state id to a name through two parallel lists from
 * Utility. Edit, Up and Back each start a new screen and finish this one.
 */
package fenritro.com.fenritro.profile;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.model.StateName;
import fenritro.com.fenritro.model.User;
import fenritro.com.fenritro.table.TableUser;

/**
 * Shows the logged-in user's profile from TableUser, read afresh on every create (EditProfile
 * comes back here with no extras). Edit opens EditProfile; back returns to MainActivity, which
 * finished when it opened this screen.
 */
public class MyProfile extends AppCompatActivity {

    /**
     * Stays null when no row matches the stored user id; the text views then keep their layout
     * values.
     */
    User user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setContentView(R.layout.activity_my_profile);
        setTitle(R.string.title_my_profile);

        TableUser tableUser = new TableUser(MyProfile.this);
        tableUser.open();
        // Columns are passed to User by position, 0 through 26, so the constructor's parameter
        // order must follow the table's column order. Only the first row is read.
        Cursor cr = tableUser.select_all_where_user_id(Utility.getuserid(MyProfile.this));
        if (cr.moveToFirst())
            user = new User(
                    cr.getString(0), cr.getString(1), cr.getString(2), cr.getString(3),
                    cr.getString(4), cr.getString(5), cr.getString(6), cr.getString(7),
                    cr.getString(8), cr.getString(9), cr.getString(10), cr.getString(11),
                    cr.getString(12), cr.getString(13), cr.getString(14), cr.getString(15),
                    cr.getString(16), cr.getString(17), cr.getString(18), cr.getString(19),
                    cr.getString(20), cr.getString(21), cr.getString(22), cr.getString(23),
                    cr.getString(24), cr.getString(25), cr.getString(26));
        // Closed before the views are filled, since everything needed has already been copied into
        // user.
        cr.close();
        tableUser.close();

        if (user != null) {
            // The state name for the stored state id, as EditProfile finds it.
            List<String> statecode = Utility.getstatecode();
            List<StateName> statelist = Utility.getstatelist();
            String state_name = "";
            // statecode and statelist are read as parallel lists: a stored id equal to statecode
            // entry 3 shows the name in statelist entry 3. The match ignores case. With no match
            // the state line stays blank, and if several entries matched, the last one would win.
            for (int j = 0; j < statecode.size(); j++) {
                if (statecode.get(j).equalsIgnoreCase(Utility.checknull(user.customer_state)))
                    state_name = statelist.get(j).state_name;
            }
            ((TextView) findViewById(R.id.tvname)).setText(Utility.checknull(user.customer_name));
            ((TextView) findViewById(R.id.tvmail)).setText(Utility.checknull(user.customer_email));
            ((TextView) findViewById(R.id.tvphone)).setText(Utility.checknull(user.customer_contact_no));
            ((TextView) findViewById(R.id.tvaddress)).setText(Utility.checknull(user.customer_address));
            ((TextView) findViewById(R.id.tvcity)).setText(Utility.checknull(user.customer_city));
            ((TextView) findViewById(R.id.tvstate)).setText(state_name);
            ((TextView) findViewById(R.id.tvpostalcode)).setText(Utility.checknull(user.customer_postal_code));
        }

        Button bedit = (Button) findViewById(R.id.bedit);
        bedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyProfile.this, EditProfile.class));
                // Finished so this screen does not stay under EditProfile.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does exactly what Back does below.
                startActivity(new Intent(MyProfile.this, MainActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(MyProfile.this, MainActivity.class));
        finish();
    }
}
