/*
 * Drives the account screens end to end under Robolectric by typing into fields, clicking buttons
 * and following each started activity with Screens.next. act clicks and then waits on
 * Screens.await until the screen starts another activity or shows a new dialog or toast, so the
 * requests behind a button finish before the asserts. Results are checked in three places: the
 * views, the values Utility keeps (user id, state id, name) together with the TableUser row, and
 * the server itself through server.call. Tests that create accounts use unique() values so they
 * collide neither with the fixed account that has user id 101 nor with one another.
 */
package fenritro.com.fenritro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import fenritro.com.fenritro.changepassword.ConfirmEmailAddress;
import fenritro.com.fenritro.changepassword.ConfirmMobileNo;
import fenritro.com.fenritro.changepassword.NewPasswordActivity;
import fenritro.com.fenritro.changepassword.OTPActivity;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.profile.EditProfile;
import fenritro.com.fenritro.profile.LoginActivity;
import fenritro.com.fenritro.profile.MyProfile;
import fenritro.com.fenritro.profile.RegisterActivity;
import fenritro.com.fenritro.table.TableUser;
import fenritro.stub.BackendServer;

import java.time.Duration;

import static fenritro.com.fenritro.Screens.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: log in, register, profile, change and forgotten password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Gives the tests direct access to the backend. call posts to an endpoint by name, scheme
     * reports the scheme a request used, and lastOtp returns the latest OTP sent to a mobile
     * number.
     */
    private final BackendServer server = StandIn.up();

    @Test
    public void logInStoresTheUserAndOpensMain() {
        // The fixed account's email and password; the log-out test logs the same account in by
        // mobile number.
        Activity login = drawer(main(), R.id.nav_login);
        type(login, R.id.etusername, "asha@example.com");
        type(login, R.id.etpassword, "secret12");
        act(login, R.id.blogin);
        Activity main = Screens.next(login);
        assertTrue(main instanceof MainActivity);
        // A login must store the user id, fill the drawer header, write the local user row with
        // the name in column 2, and switch the drawer from Login to Logout.
        assertEquals("101", Utility.getuserid(main));
        assertEquals("Asha Patil", text(header(main), R.id.tvusername));
        assertEquals("Asha Patil", tableUser(main, "101")[2]);
        assertFalse(menu(main).findItem(R.id.nav_login).isVisible());
        assertTrue(menu(main).findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void logInShowsFieldErrorsAndRejectsAWrongPassword() {
        Activity login = drawer(main(), R.id.nav_login);
        // The field checks show no dialog or toast and start nothing, so these clicks call
        // performClick directly, because act would have nothing to wait for.
        login.findViewById(R.id.blogin).performClick();
        assertEquals("This field is required", error(login, R.id.etusername));
        // A string with @ but no domain fails the email check.
        type(login, R.id.etusername, "asha@");
        login.findViewById(R.id.blogin).performClick();
        assertEquals("Enter a valid email address or mobile number", error(login, R.id.etusername));
        // A ten-digit number passes as a mobile, so the next error moves to the password field.
        type(login, R.id.etusername, "9876543210");
        type(login, R.id.etpassword, "12345");
        login.findViewById(R.id.blogin).performClick();
        assertEquals("Password must have at least 6 characters", error(login, R.id.etpassword));
        // Six characters pass the local check, so the request reaches the server, which rejects
        // the password with a dialog.
        type(login, R.id.etpassword, "secret13");
        act(login, R.id.blogin);
        assertEquals("Login id password incorrect", dialogMessage());
        // A refused login starts nothing and stores no user id.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", Utility.getuserid(login));
    }

    @Test
    public void registerCreatesTheUserAndLogsIn() {
        String[] u = unique();
        Activity main = register(u[0], u[1]);
        assertTrue(main instanceof MainActivity);
        assertEquals("Thanku for the Registration..", ShadowToast.getTextOfLatestToast());
        assertEquals("Ravi Kumar", text(header(main), R.id.tvusername));
        String id = Utility.getuserid(main);
        // Column 9 of the local row holds the mobile number.
        assertEquals(u[1], tableUser(main, id)[9]);
        // The id the app stored must match the one the server returns for a fresh login.
        assertEquals(id, login(u[0], "secret99").optJSONArray("user_details").optJSONObject(0).optString("customer_id"));
        // Spinner position 7, chosen in fill, is expected to be stored as state id 1492.
        assertEquals("1492", Utility.getuserstateid(main));
    }

    @Test
    public void registerRefusesAnEmailOrMobileAlreadyUsed() {
        Activity reg = Screens.start(RegisterActivity.class, new Intent());
        String[] u = unique();
        fill(reg, "asha@example.com", u[1]);
        ((CheckBox) reg.findViewById(R.id.cbterms)).setChecked(false);
        // The terms check runs before any request, so a toast appears at once and no wait is
        // needed.
        reg.findViewById(R.id.bregister).performClick();
        assertEquals("You Can't Login Without Accepting Terms and Conditions", ShadowToast.getTextOfLatestToast());
        ((CheckBox) reg.findViewById(R.id.cbterms)).setChecked(true);
        // The email belongs to the fixed account, so the server refuses it with a dialog.
        act(reg, R.id.bregister);
        assertEquals("You are already registered with this Mobile/ Email. Please try again with other Mobile/ Email", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        type(reg, R.id.etmail, u[0]);
        // A fresh email paired with the fixed account's mobile number is refused as well, this
        // time with a toast.
        type(reg, R.id.etcontact, "9876543210");
        act(reg, R.id.bregister);
        assertEquals("Already Registered user", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reg).getNextStartedActivity());
        // Status "0" from a direct login proves that no account was created under the fresh email.
        assertEquals("0", login(u[0], "secret99").optString("status"));
        assertEquals("", Utility.getuserid(reg));
    }

    @Test
    public void myProfileShowsTheUserAndEditSavesChanges() {
        String[] u = unique();
        Activity main = register(u[0], u[1]);
        // Tapping the drawer header opens MyProfile.
        header(main).performClick();
        Activity profile = Screens.next(main);
        assertTrue(profile instanceof MyProfile);
        // All visible texts are collected from the window, so each value only has to appear
        // somewhere on screen.
        String shown = Screens.texts(profile.getWindow().getDecorView());
        for (String s : new String[]{"Ravi Kumar", u[0], u[1], "12 Hill Road", "Pune", "Maharashtra", "411001"})
            assertTrue(s, shown.contains(s));
        profile.findViewById(R.id.bedit).performClick();
        Activity edit = Screens.next(profile);
        assertTrue(edit instanceof EditProfile);
        assertEquals("Pune", ((EditText) edit.findViewById(R.id.etcity)).getText().toString());
        type(edit, R.id.etcity, "Surat");
        ((Spinner) edit.findViewById(R.id.spstate)).setSelection(3);
        // City changed and spinner moved to position 3, which the profile is expected to show as
        // Gujarat.
        act(edit, R.id.bupdate);
        assertEquals("Updated successfully", ShadowToast.getTextOfLatestToast());
        // The update request must have gone over https.
        assertEquals("https", server.scheme("updateUserProfile"));
        profile = Screens.next(edit);
        assertTrue(profile instanceof MyProfile);
        assertEquals("Surat", text(profile, R.id.tvcity));
        assertEquals("Gujarat", text(profile, R.id.tvstate));
        // The change must reach the server, not only the local table.
        assertEquals("Surat", login(u[0], "secret99").optJSONArray("user_details").optJSONObject(0).optString("customer_city"));
        // Back from the profile lands on MainActivity.
        profile.onBackPressed();
        assertTrue(Screens.next(profile) instanceof MainActivity);
    }

    @Test
    public void changePasswordFromTheDrawer() {
        String[] u = unique();
        Activity confirm = drawer(register(u[0], u[1]), R.id.nav_changepassword);
        assertTrue(confirm instanceof ConfirmMobileNo);
        // ConfirmMobileNo opens with the logged-in user's mobile number already filled in.
        assertEquals(u[1], ((EditText) confirm.findViewById(R.id.etmobile)).getText().toString());
        act(confirm, R.id.bsendotp);
        Activity otp = Screens.next(confirm);
        assertTrue(otp instanceof OTPActivity);
        // Sending creates an OTP on the server for that number.
        assertTrue(server.lastOtp(u[1]) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // resend opens once its countdown has run
        // Resend replaces the OTP, and the test then enters the newest code, which must be
        // accepted.
        act(otp, R.id.bresend);
        assertEquals("OTP sent successfully..", ShadowToast.getTextOfLatestToast());
        String second = server.lastOtp(u[1]);
        Activity next = newPassword(otp, second, "newpass1");
        assertEquals("Password changed successfully..", ShadowToast.getTextOfLatestToast());
        assertTrue(next instanceof MainActivity);
        // Afterwards only the new password logs in.
        assertEquals("1", login(u[0], "newpass1").optString("status"));
        assertEquals("0", login(u[0], "secret99").optString("status"));
    }

    @Test
    public void forgottenPasswordFromLogin() {
        String[] u = unique();
        // The account is created directly on the server, so the app holds no local row or stored
        // id for it. Its password is stored as the hash Utility.md5 produces.
        server.call("addSocialUser", q("customer_name", "Mira Shah", "customer_email", u[0], "customer_contact_no", u[1],
                "customer_password", Utility.md5("secret99"), "customer_state", "1492"));
        Activity login = drawer(main(), R.id.nav_login);
        login.findViewById(R.id.tvforgetpassword).performClick();
        Activity forgot = Screens.next(login);
        // The forgot link leads to ConfirmEmailAddress, which finds the account by email and
        // passes its mobile number on.
        assertTrue(forgot instanceof ConfirmEmailAddress);
        type(forgot, R.id.etemailmobile, u[0]);
        act(forgot, R.id.bcontinue);
        Activity confirm = Screens.next(forgot);
        assertEquals(u[1], ((EditText) confirm.findViewById(R.id.etmobile)).getText().toString());
        act(confirm, R.id.bsendotp);
        Activity otp = Screens.next(confirm);
        // The OTP screen is marked as reached from login. This flow ends on LoginActivity, while
        // the drawer flow above ends on MainActivity.
        assertEquals("login", otp.getIntent().getStringExtra(Utility.KEY_CALL_FROM));
        login = newPassword(otp, server.lastOtp(u[1]), "fresh456");
        assertTrue(login instanceof LoginActivity);
        assertEquals("0", login(u[0], "secret99").optString("status"));
        // The new password works with the mobile number as the login id.
        type(login, R.id.etusername, u[1]);
        type(login, R.id.etpassword, "fresh456");
        act(login, R.id.blogin);
        Activity main = Screens.next(login);
        assertEquals("Mira Shah", Utility.getusername(main));
    }

    @Test
    public void passwordStepsRejectUnknownUserWrongOtpAndMismatchedPasswords() {
        String[] u = unique();
        server.call("addSocialUser", q("customer_name", "Mira Shah", "customer_email", u[0], "customer_contact_no", u[1],
                "customer_password", Utility.md5("secret99"), "customer_state", "1492"));
        // Started directly with the same KEY_CALL_FROM value that the login flow passes.
        Activity forgot = Screens.start(ConfirmEmailAddress.class, new Intent().putExtra(Utility.KEY_CALL_FROM, "login"));
        // An address with no account gives a dialog and no next screen.
        type(forgot, R.id.etemailmobile, "nobody@example.com");
        act(forgot, R.id.bcontinue);
        assertEquals("No account is registered with this Email/ Mobile", dialogMessage());
        assertNull(shadowOf(forgot).getNextStartedActivity());
        // The mobile number is accepted as the lookup key just as an email is.
        type(forgot, R.id.etemailmobile, u[1]);
        act(forgot, R.id.bcontinue);
        Activity confirm = Screens.next(forgot);
        act(confirm, R.id.bsendotp);
        Activity otp = Screens.next(confirm);
        // Prefixing 0 gives a code one digit longer than the one sent, so it can never match.
        type(otp, R.id.etotp, "0" + server.lastOtp(u[1]));
        act(otp, R.id.bconfirm);
        assertEquals("OTP is Incorrect", dialogMessage());
        assertNull(shadowOf(otp).getNextStartedActivity());
        type(otp, R.id.etotp, server.lastOtp(u[1]));
        act(otp, R.id.bconfirm);
        Activity pass = Screens.next(otp);
        assertTrue(pass instanceof NewPasswordActivity);
        // Two six-character passwords that differ fail on the confirm field.
        type(pass, R.id.etnewpassword, "fresh4");
        type(pass, R.id.etconfirmpassword, "fresh5");
        pass.findViewById(R.id.bchangepassword).performClick();
        assertEquals("Passwords do not match", error(pass, R.id.etconfirmpassword));
        // Matching five-character passwords fail on length, and the error is reported on the
        // new-password field.
        type(pass, R.id.etnewpassword, "fresh");
        type(pass, R.id.etconfirmpassword, "fresh");
        pass.findViewById(R.id.bchangepassword).performClick();
        assertEquals("Password must have at least 6 characters", error(pass, R.id.etnewpassword));
        assertNull(shadowOf(pass).getNextStartedActivity());
        // Leaving NewPasswordActivity with Back goes to LoginActivity and keeps the old password.
        pass.onBackPressed();
        assertTrue(Screens.next(pass) instanceof LoginActivity);
        assertEquals("1", login(u[0], "secret99").optString("status"));
    }

    @Test
    public void logOutClearsTheUserAndShowsTheGuestDrawer() {
        Activity login = drawer(main(), R.id.nav_login);
        // The fixed account again, this time logged in by mobile number.
        type(login, R.id.etusername, "9876543210");
        type(login, R.id.etpassword, "secret12");
        act(login, R.id.blogin);
        Activity main = Screens.next(login);
        menu(main).performIdentifierAction(R.id.nav_logout, 0);
        // Logout is a drawer item rather than a button, so act does not apply; the wait ends when
        // MainActivity starts the next screen.
        Screens.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity guest = Screens.next(main);
        // After logout the stored id is empty, the header reads Guest, the drawer is back to
        // Login, and the local row for user 101 is gone.
        assertEquals("", Utility.getuserid(guest));
        assertEquals("Guest", text(header(guest), R.id.tvusername));
        assertTrue(menu(guest).findItem(R.id.nav_login).isVisible());
        assertFalse(menu(guest).findItem(R.id.nav_logout).isVisible());
        assertNull(tableUser(guest, "101"));
    }

    // ------------------------------------------------------------------ helpers

    private static Activity main() {
        Activity main = Screens.start(MainActivity.class, new Intent());
        // Waits until MainActivity's initial load has hidden its progress bar, so drawer actions
        // run on a loaded screen.
        Screens.await(() -> main.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return main;
    }

    private static Menu menu(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private static View header(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static Activity drawer(Activity main, int item) {
        // Fires the drawer item as if it were tapped, then returns the activity it started.
        menu(main).performIdentifierAction(item, 0);
        return Screens.next(main);
    }

    /** Clicks and waits until the screen starts another, shows a dialog or a toast. */
    private static void act(Activity a, int button) {
        // The latest dialog and toast from before the click. The wait compares them by reference,
        // so a new toast counts even when its text repeats the previous one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Toast toast = ShadowToast.getLatestToast();
        a.findViewById(button).performClick();
        Screens.await(() -> shadowOf(a).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != dialog || ShadowToast.getLatestToast() != toast);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // Null when the field shows no error.
        return e == null ? null : e.toString();
    }

    private static String dialogMessage() {
        // Reads the message view of the latest dialog, where an AlertDialog shows its text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String[] tableUser(Activity a, String id) {
        TableUser t = new TableUser(a);
        t.open();
        Cursor cr = t.select_all_where_user_id(id);
        // Null when no row exists for the id, which the log-out test relies on.
        String[] row = null;
        if (cr.moveToFirst()) {
            row = new String[cr.getColumnCount()];
            // Every column as a string, in table order.
            for (int i = 0; i < row.length; i++) row[i] = cr.getString(i);
        }
        cr.close();
        t.close();
        return row;
    }

    private static String[] unique() {
        String d = String.valueOf(System.nanoTime());
        // A 7 followed by the last nine digits of nanoTime makes a ten-digit mobile number; d =
        // "123456789012345" gives 7789012345, and the email is built from that number.
        String mobile = "7" + d.substring(d.length() - 9);
        return new String[]{"u" + mobile + "@example.com", mobile};
    }

    private org.json.JSONObject login(String user, String password) {
        // Calls the server's login directly, hashing the password with Utility.md5 in the same
        // form the addSocialUser calls store it; status "1" means the login was accepted.
        return server.call("login", q("user_email_phone", user, "user_password", Utility.md5(password)));
    }

    private static void fill(Activity reg, String mail, String mobile) {
        // Fills every registration field with fixed values, which the profile test expects to see
        // again, then picks spinner position 7 and ticks the terms box.
        type(reg, R.id.etname, "Ravi Kumar");
        type(reg, R.id.etmail, mail);
        type(reg, R.id.etcontact, mobile);
        type(reg, R.id.etaddress, "12 Hill Road");
        type(reg, R.id.etcity, "Pune");
        type(reg, R.id.etpostalcode, "411001");
        type(reg, R.id.etpassword, "secret99");
        ((Spinner) reg.findViewById(R.id.spstate)).setSelection(7);
        ((CheckBox) reg.findViewById(R.id.cbterms)).setChecked(true);
    }

    /** Registers through MainActivity's Login, then Login's register link; returns the screen opened after. */
    private static Activity register(String mail, String mobile) {
        Activity login = drawer(main(), R.id.nav_login);
        // Registration is reached through the login screen's register link, not by starting
        // RegisterActivity directly.
        login.findViewById(R.id.tvregister).performClick();
        Activity reg = Screens.next(login);
        assertTrue(reg instanceof RegisterActivity);
        fill(reg, mail, mobile);
        act(reg, R.id.bregister);
        return Screens.next(reg);
    }

    /** Enters the OTP, then the new password twice; returns the screen opened after. */
    private static Activity newPassword(Activity otp, String code, String password) {
        type(otp, R.id.etotp, code);
        act(otp, R.id.bconfirm);
        Activity pass = Screens.next(otp);
        assertTrue(pass instanceof NewPasswordActivity);
        type(pass, R.id.etnewpassword, password);
        type(pass, R.id.etconfirmpassword, password);
        act(pass, R.id.bchangepassword);
        return Screens.next(pass);
    }
}
