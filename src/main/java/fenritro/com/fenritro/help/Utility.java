/*
 * Static helpers that the screens call directly; none keeps mutable static state, so state lives
 * in one private SharedPreferences file and the local tables. post encodes its JSONObject through
 * getPostDataString and returns the body or null, and every input check ends in seterror. applytax
 * and applyshipping add what gettax and getshipping compute. Every stored value goes through
 * prefs, getvalue and setvalue, and USER_KEYS decides which of them logout removes. setmycartbadge
 * counts the cart table on each call, so callers call it again after the cart changes.
 */
package fenritro.com.fenritro.help;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.main.MyCart;
import fenritro.com.fenritro.model.StateName;
import fenritro.com.fenritro.table.DataHandlerCart;
import fenritro.com.fenritro.table.TableUser;

/**
 * Shared helpers: extra keys, form encoding, input checks, the cart price maths, the values kept in
 * SharedPreferences (each getter returns "" while its value is unset), the state list, the cart
 * badge and the logout task.
 */
public class Utility {

    /**
     * PaymentStatus compares the value under this extra name with "wallet" to choose its texts and
     * next screen.
     */
    public static final String KEY_CALL_FROM = "call_from";
    public static final String KEY_MOBILE_NO = "mobile_no";
    // The same name the other screens pass as a literal.
    public static final String KEY_PRODUCT_ID = "product_id";

    private static final String TAG = "Utility";
    /**
     * The one SharedPreferences file that every getter and setter here uses. Renaming it would
     * leave every value saved under the old file unread.
     */
    private static final String PREF_NAME = "fenritro_pref";

    /**
     * Key names inside that file. Changing one leaves the value saved under the old name unread.
     */
    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String USER_MAIL = "user_mail";
    private static final String USER_PHONE = "user_phone";
    private static final String USER_STATE_ID = "user_state_id";
    private static final String USER_PASSWORD = "user_password";
    private static final String USER_PROFILE_IMAGE = "user_profile_image";
    private static final String USER_TYPE = "user_type";
    private static final String USER_TYPE_ID = "user_type_id";
    private static final String USER_ADDRESS1 = "user_address1";
    private static final String USER_ADDRESS2 = "user_address2";
    private static final String USER_CITY = "user_city";
    private static final String USER_POSTAL_CODE = "user_postal_code";
    private static final String USER_GSTN = "user_gstn";
    private static final String USER_SHOP_ESTABLISHMENT_ID = "user_shop_establishment_id";
    private static final String ON_SUCCESS = "on_success";
    private static final String ORDER_FINAL_AMOUNT = "order_final_amount";
    private static final String TEMP_SELECTED_CATEGORY = "temp_selected_category";
    private static final String TEMP_SELECTED_TYPE = "temp_selected_type";
    /**
     * Kept out of USER_KEYS, so getDeviceId returns the same fallback id after logout.
     */
    private static final String DEVICE_ID = "device_id";

    // The values of the logged-in user, removed on logout.
    private static final String[] USER_KEYS = {USER_ID, USER_NAME, USER_MAIL, USER_PHONE, USER_STATE_ID,
            USER_PASSWORD, USER_PROFILE_IMAGE, USER_TYPE, USER_TYPE_ID, USER_ADDRESS1, USER_ADDRESS2,
            USER_CITY, USER_POSTAL_CODE, USER_GSTN, USER_SHOP_ESTABLISHMENT_ID};

    /*=====================================================text and numbers======================================================*/

    /**
     * Builds key=value pairs joined by '&', each URL-encoded as UTF-8. For example, mobile_no 98
     * and resend 1 become mobile_no=98&resend=1. A JSONArray value is sent as its JSON text.
     */
    public static String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);
            // first puts '&' only between pairs, so an empty object gives "" and a single pair
            // gets no separator.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // URLEncoder turns a space into '+' and '&' into %26, so a value cannot break the pair
            // format. JSONObject.NULL is sent as the text null.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /** POSTs params form-encoded to url (8 s timeouts) and returns the response body, or null when the answer is not HTTP 200. */
    public static String post(String url, JSONObject params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 8000 ms. A slow connect, or a gap that long while reading, throws
        // SocketTimeoutException to the caller.
        conn.setReadTimeout(8000);
        conn.setConnectTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // The body is written and the writer closed before getResponseCode, which then sends the
        // request and waits for the status.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(getPostDataString(params));
        writer.flush();
        writer.close();
        os.close();
        // Any status other than 200, 201 included, returns null without reading the body.
        // DeliveryAddressActivity treats that null as a connection problem.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            return null;
        // The reader uses the platform default charset, which is UTF-8 on Android, while the
        // request is written as explicit UTF-8.
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line breaks, so a multi-line body comes back joined, e.g. "{" and "}" on
        // two lines give "{}".
        while ((line = in.readLine()) != null)
            sb.append(line);
        return sb.toString();
    }

    /** A cancelable "Failed" dialog with the message and a "Try again" button that closes it. */
    public static void showfailed(Context context, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(true);
        alertDialog.setTitle("Failed");
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // null, and the "null" that optString gives for a JSON null, become "".
    public static String checknull(String value) {
        return value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    // Anything that is not a number, "" included, reads as 0.
    public static double getdoble(String value) {
        try {
            // checknull runs first, so null, "null", "" and "abc" all give 0, while " 12.5 " gives
            // 12.5 after the trim.
            return Double.parseDouble(checknull(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void maketoast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // Lower-case hex MD5 of the UTF-8 bytes.
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // ANDROID_ID, or a random id kept for this install when the device gives none.
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or "null" ANDROID_ID is treated as absent.
        if (!checknull(id).equalsIgnoreCase(""))
            return id;
        // The stored fallback is read before a new one is made, so a UUID is generated once and
        // then reused on later calls.
        id = getvalue(context, DEVICE_ID);
        if (id.equalsIgnoreCase("")) {
            id = UUID.randomUUID().toString();
            setvalue(context, DEVICE_ID, id);
        }
        return id;
    }

    /*=====================================================input checks======================================================*/

    public static boolean checkinput(Context context, EditText editText, String text) {
        // Whitespace-only text counts as empty. Each check marks the field, focuses it and returns
        // false on failure, so callers can stop at the first false.
        if (text == null || text.trim().isEmpty())
            return seterror(editText, "This field is required");
        return true;
    }

    public static boolean isEmailValid(Context context, EditText editText, String text) {
        if (!isemail(text))
            return seterror(editText, "Enter a valid email address");
        return true;
    }

    // A mobile number is 10 digits.
    public static boolean isContactValid(Context context, EditText editText, String text) {
        if (!iscontact(text))
            return seterror(editText, "Enter a valid 10 digit mobile number");
        return true;
    }

    public static boolean isEmailContactValid(Context context, EditText editText, String text) {
        if (!isemail(text) && !iscontact(text))
            return seterror(editText, "Enter a valid email address or mobile number");
        return true;
    }

    public static boolean isPasswordValid(Context context, EditText editText, String text) {
        // Length is counted on the raw, untrimmed text, and null fails; e.g. "abc12" (5) fails and
        // "abc123" passes.
        if (text == null || text.length() < 6)
            return seterror(editText, "Password must have at least 6 characters");
        return true;
    }

    private static boolean isemail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    private static boolean iscontact(String text) {
        // Exactly ten ASCII digits after trimming, so a leading +91 or spaces inside fail.
        return text != null && text.trim().matches("[0-9]{10}");
    }

    /**
     * Always returns false, so each check can return this call directly.
     */
    private static boolean seterror(EditText editText, String error) {
        editText.setError(error);
        editText.requestFocus();
        return false;
    }

    /*=====================================================price maths======================================================*/

    public static double applytax(double price, double tax) {
        // tax is a percent, e.g. price 200 at tax 18 gives 200 + 36 = 236.
        return price + gettax(price, tax);
    }

    // "Fix" takes the value off the price, "Percent" takes that share of it; other types change nothing.
    public static double applydiscount(double price, String type, double value) {
        // Types compare ignoring case, and type must not be null because equalsIgnoreCase is
        // called on it; e.g. on 250, "percent" 10 gives 225 and "Fix" 30 gives 220.
        if (type.equalsIgnoreCase("Fix"))
            return price - value;
        if (type.equalsIgnoreCase("Percent"))
            return price - price * value / 100;
        return price;
    }

    public static double gettax(double amount, double tax) {
        // Only the tax part, e.g. amount 500 at 5 gives 25.
        return amount * tax / 100;
    }

    // The discount of a whole line: a "Fix" discount counts once per unit, a "Percent" one is a
    // share of the subtotal.
    public static double getdiscount(double subtotal, String type, double value, double qty) {
        // e.g. Fix 10 with qty 3 gives 30, while Percent 10 on subtotal 450 gives 45 whatever the
        // qty.
        if (type.equalsIgnoreCase("Fix"))
            return value * qty;
        if (type.equalsIgnoreCase("Percent"))
            return subtotal * value / 100;
        return 0;
    }

    // The shipping charge of a line: "Fix" is the value, "Percent" that share of the amount; other
    // types charge nothing. When a multiply type and a positive multiply value are given, a "Fix"
    // charge is taken once for every started multiply-value units.
    public static double getshipping(double amount, String type, double value, String multiplytype, double multiplyvalue, double qty) {
        if (type.equalsIgnoreCase("Fix")) {
            if (!checknull(multiplytype).equalsIgnoreCase("") && multiplyvalue > 0)
                return value * Math.ceil(qty / multiplyvalue);
            return value;
        }
        if (type.equalsIgnoreCase("Percent"))
            return amount * value / 100;
        return 0;
    }

    public static double applyshipping(double amount, String type, double value, String multiplytype, double multiplyvalue, double qty) {
        // The amount plus its shipping, e.g. 1000 with Percent 2 gives 1020.
        return amount + getshipping(amount, type, value, multiplytype, multiplyvalue, qty);
    }

    /*=====================================================stored values======================================================*/

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getvalue(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void setvalue(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // get right after a set sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getuserid(Context context) {
        return getvalue(context, USER_ID);
    }

    public static void setuserid(Context context, String value) {
        setvalue(context, USER_ID, value);
    }

    public static String getusername(Context context) {
        return getvalue(context, USER_NAME);
    }

    public static void setusername(Context context, String value) {
        setvalue(context, USER_NAME, value);
    }

    public static String getusermail(Context context) {
        return getvalue(context, USER_MAIL);
    }

    public static void setusermail(Context context, String value) {
        setvalue(context, USER_MAIL, value);
    }

    public static String getuserphone(Context context) {
        return getvalue(context, USER_PHONE);
    }

    public static void setuserphone(Context context, String value) {
        setvalue(context, USER_PHONE, value);
    }

    public static String getuserstateid(Context context) {
        return getvalue(context, USER_STATE_ID);
    }

    public static void setuserstateid(Context context, String value) {
        setvalue(context, USER_STATE_ID, value);
    }

    /**
     * Only a setter exists here; the key is in USER_KEYS, so logout removes it.
     */
    public static void setuserpassword(Context context, String value) {
        setvalue(context, USER_PASSWORD, value);
    }

    /**
     * Only a setter exists here; the key is in USER_KEYS, so logout removes it.
     */
    public static void setUserProfileImage(Context context, String value) {
        setvalue(context, USER_PROFILE_IMAGE, value);
    }

    // The user record's customer_type_uid, sent as user_type.
    public static String getusertype(Context context) {
        return getvalue(context, USER_TYPE);
    }

    public static void setusertype(Context context, String value) {
        setvalue(context, USER_TYPE, value);
    }

    // The user record's customer_type_id, sent as type_id.
    public static String getusertypeId(Context context) {
        return getvalue(context, USER_TYPE_ID);
    }

    public static void setusertypeId(Context context, String value) {
        setvalue(context, USER_TYPE_ID, value);
    }

    public static String getuseraddress1(Context context) {
        return getvalue(context, USER_ADDRESS1);
    }

    public static void setuseraddress1(Context context, String value) {
        setvalue(context, USER_ADDRESS1, value);
    }

    // The user record has no second address line, so this stays "".
    public static String getuseraddress2(Context context) {
        return getvalue(context, USER_ADDRESS2);
    }

    public static String getusercity(Context context) {
        return getvalue(context, USER_CITY);
    }

    public static void setusercity(Context context, String value) {
        setvalue(context, USER_CITY, value);
    }

    public static String getuserpostalcode(Context context) {
        return getvalue(context, USER_POSTAL_CODE);
    }

    public static void setuserpostalcode(Context context, String value) {
        setvalue(context, USER_POSTAL_CODE, value);
    }

    public static String getusergstn(Context context) {
        return getvalue(context, USER_GSTN);
    }

    public static void setusergstn(Context context, String value) {
        setvalue(context, USER_GSTN, value);
    }

    // The user record has no shop establishment id, so this stays "".
    public static String getusershopestablishmentid(Context context) {
        return getvalue(context, USER_SHOP_ESTABLISHMENT_ID);
    }

    /**
     * ON_SUCCESS is not in USER_KEYS, so it survives logout.
     */
    public static String getonsuccess(Context context) {
        return getvalue(context, ON_SUCCESS);
    }

    public static void setonsuccess(Context context, String value) {
        setvalue(context, ON_SUCCESS, value);
    }

    // "0" until a total is stored, so it always parses as a double.
    public static String getorderfinalamount(Context context) {
        return prefs(context).getString(ORDER_FINAL_AMOUNT, "0");
    }

    /**
     * ORDER_FINAL_AMOUNT is not in USER_KEYS, so the last stored total survives logout.
     */
    public static void setorderfinalamount(Context context, String value) {
        setvalue(context, ORDER_FINAL_AMOUNT, value);
    }

    /**
     * The temp values are not in USER_KEYS, so they survive logout.
     */
    public static String getTempSelectedCategory(Context context) {
        return getvalue(context, TEMP_SELECTED_CATEGORY);
    }

    public static void setTempSelectedCategory(Context context, String value) {
        setvalue(context, TEMP_SELECTED_CATEGORY, value);
    }

    public static String getTempSelectedType(Context context) {
        return getvalue(context, TEMP_SELECTED_TYPE);
    }

    public static void setTempSelectedType(Context context, String value) {
        setvalue(context, TEMP_SELECTED_TYPE, value);
    }

    /*=====================================================navigation and states======================================================*/

    // "MyCart" opens the cart; every other name, the misspelt "MainActiity" included, opens MainActivity.
    public static Intent returnintent(Context context, String screen) {
        // The match ignores case. A null screen opens MainActivity because the literal is the
        // receiver.
        if ("MyCart".equalsIgnoreCase(screen))
            return new Intent(context, MyCart.class);
        return new Intent(context, MainActivity.class);
    }

    // The server's states (country 99); 1492 Maharashtra is the home state.
    public static List<StateName> getstatelist() {
        // A new list is built on every call, so a caller may change its copy freely.
        List<StateName> list = new ArrayList<>();
        list.add(new StateName(1480, 99, "Andhra Pradesh", "AP", 1));
        list.add(new StateName(1481, 99, "Bihar", "BR", 1));
        list.add(new StateName(1482, 99, "Delhi", "DL", 1));
        list.add(new StateName(1483, 99, "Gujarat", "GJ", 1));
        list.add(new StateName(1484, 99, "Karnataka", "KA", 1));
        list.add(new StateName(1485, 99, "Kerala", "KL", 1));
        list.add(new StateName(1486, 99, "Madhya Pradesh", "MP", 1));
        list.add(new StateName(1492, 99, "Maharashtra", "MH", 1));
        list.add(new StateName(1493, 99, "Punjab", "PB", 1));
        list.add(new StateName(1494, 99, "Rajasthan", "RJ", 1));
        list.add(new StateName(1495, 99, "Tamil Nadu", "TN", 1));
        list.add(new StateName(1496, 99, "Uttar Pradesh", "UP", 1));
        list.add(new StateName(1497, 99, "West Bengal", "WB", 1));
        return list;
    }

    // In the order of getstatelist(); each entry is the state id, which EditProfile matches with
    // the user's customer_state.
    public static List<String> getstatecode() {
        // Built from getstatelist, so entry i here matches entry i there, e.g. index 7 holds
        // Maharashtra's id.
        List<String> list = new ArrayList<>();
        for (StateName state : getstatelist())
            list.add(state.state_id);
        return list;
    }

    /*=====================================================cart badge======================================================*/

    // Shows the number of lines in the local cart table on the toolbar's cart icon.
    public static void setmycartbadge(Context context, Activity activity) {
        // The cart table is opened only to count rows; the cursor and handler are both closed
        // before any view work.
        DataHandlerCart cart = new DataHandlerCart(context);
        cart.open();
        Cursor cr = cart.returnAllData();
        int count = cr.getCount();
        cr.close();
        cart.close();

        ImageView iv_cart = (ImageView) activity.findViewById(R.id.iv_cart);
        // Screens without the toolbar cart icon stop here after counting.
        if (iv_cart == null)
            return;
        Drawable icon = iv_cart.getDrawable();
        // If the icon already carries a badge from an earlier call, the bare icon under it is
        // taken back, so badges never stack; e.g. going from 2 to 3 replaces the old layer.
        if (icon instanceof LayerDrawable && ((LayerDrawable) icon).getNumberOfLayers() == 2
                && ((LayerDrawable) icon).getDrawable(1) instanceof CartBadge)
            icon = ((LayerDrawable) icon).getDrawable(0);
        // A count of 0 puts back the bare icon, which removes any earlier badge.
        if (count > 0) {
            CartBadge badge = new CartBadge(String.valueOf(count));
            // With no drawable set on the view, the badge alone fills it.
            iv_cart.setImageDrawable(icon == null ? badge : new LayerDrawable(new Drawable[]{icon, badge}));
        } else {
            iv_cart.setImageDrawable(icon);
        }
        // The count also becomes the content description, e.g. "3", so accessibility services can
        // read it.
        iv_cart.setContentDescription(String.valueOf(count));
    }

    // A red dot with the count, in the top right corner of the icon.
    private static class CartBadge extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String count;

        CartBadge(String count) {
            this.count = count;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The radius is a quarter of the shorter side, so the dot spans half of it; e.g. 96x96
            // bounds give radius 24 at (right-24, top+24), touching the top and right edges.
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float cx = bounds.right - radius, cy = bounds.top + radius;
            paint.setColor(Color.RED);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 1.3f);
            // ascent is negative, so subtracting half of descent+ascent moves the baseline down
            // enough to center the text on cy.
            canvas.drawText(count, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because only the circle is painted and the rest of the bounds stays
            // clear.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /*=====================================================logout======================================================*/

    /**
     * Posts user_id and device_id to the logout URL given to execute(). Whatever the server
     * answers, it then forgets the user (stored values, TableUser, local cart) and starts
     * MainActivity again, so the drawer offers Login.
     */
    public static class UserLogoutTask extends AsyncTask<String, Void, String> {

        private Context context;
        private ProgressBar progress;

        public UserLogoutTask(Context context, ProgressBar progress) {
            this.context = context;
            this.progress = progress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progress must not be null; it is shown here and hidden again in onPostExecute.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("user_id", getuserid(context));
                postDataParams.put("device_id", getDeviceId(context));
                // The answer does not matter: the user is logged out locally either way.
                Log.d(TAG, "logout: " + post(params[0], postDataParams));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progress.setVisibility(View.GONE);

            // Only USER_KEYS are removed; DEVICE_ID, ON_SUCCESS, ORDER_FINAL_AMOUNT and the temp
            // values stay.
            SharedPreferences.Editor editor = prefs(context).edit();
            for (String key : USER_KEYS)
                editor.remove(key);
            editor.apply();

            TableUser tableUser = new TableUser(context);
            tableUser.open();
            tableUser.delete_all();
            tableUser.close();

            // With the cart table emptied, the next setmycartbadge call counts 0 and shows no
            // badge.
            DataHandlerCart cart = new DataHandlerCart(context);
            cart.open();
            cart.delete_all();
            cart.close();

            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears every activity in the task before MainActivity
            // starts, so Back cannot return to a screen of the logged-out user.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
