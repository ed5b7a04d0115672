/*
 * Robolectric unit tests call Utility's static helpers directly, with the application as Context.
 * They check its form encoding of a JSONObject, its tax, discount and shipping sums, its EditText
 * validators, its mapping of screen names to Intents, and its parsing of null and numeric text.
 */
package fenritro.com.fenritro.help;

import android.content.Context;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.main.MyCart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Robolectric supplies the application for each test; it backs the validators' EditTexts and
     * the Intents that returnintent builds.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void formEncodesKeysAndValues() throws Exception {
        JSONObject json = new JSONObject();
        // Spaces become "+", and "&" and "=" are percent-escaped so a value cannot split the pair:
        // a b&c=d encodes to a+b%26c%3Dd.
        json.put("search_key", "a b&c=d");
        // Non-ASCII characters are encoded as their UTF-8 bytes, so Ñ becomes %C3%91 and ₹ becomes
        // %E2%82%B9.
        json.put("name", "Ñandú ₹");
        // An array value is encoded as its JSON text, so ["x"] becomes %5B%22x%22%5D; the expected
        // string also keeps the keys in insertion order.
        json.put("product_attributes", new JSONArray().put("x"));
        assertEquals("search_key=a+b%26c%3Dd&name=%C3%91and%C3%BA+%E2%82%B9&product_attributes=%5B%22x%22%5D",
                Utility.getPostDataString(json));
    }

    @Test
    public void priceMaths() {
        // applytax returns the price with tax added (100 at 18% gives 118), while gettax returns
        // only the 18.
        assertEquals(118, Utility.applytax(100, 18), 1e-9);
        assertEquals(18, Utility.gettax(100, 18), 1e-9);
        // a tax-inclusive 118 at 18% is 100 before tax, and 118 again after it
        assertEquals(118, Utility.applytax(118 * 100 / (18 + 100.0), 18), 1e-9);
        // Discount types match without regard to case: "fix" takes 10 off 100, "Percent" takes 20%
        // off, and an unknown type leaves the price unchanged.
        assertEquals(90, Utility.applydiscount(100, "fix", 10), 1e-9);
        assertEquals(80, Utility.applydiscount(100, "Percent", 20), 1e-9);
        assertEquals(100, Utility.applydiscount(100, "Other", 20), 1e-9);
        // getdiscount returns only the amount. A fixed 10 per unit over 3 units gives 30, 20% of
        // 300 gives 60, and an empty type gives 0.
        assertEquals(30, Utility.getdiscount(300, "Fix", 10, 3), 1e-9);
        assertEquals(60, Utility.getdiscount(300, "PERCENT", 20, 3), 1e-9);
        assertEquals(0, Utility.getdiscount(300, "", 20, 3), 1e-9);
        // Fixed shipping of 40 is charged once, but with "Quantity" and 2 it is doubled to 80. 5
        // percent of 500 gives 25, and an empty type gives 0.
        assertEquals(40, Utility.getshipping(500, "Fix", 40, "", 0, 3), 1e-9);
        assertEquals(80, Utility.getshipping(500, "Fix", 40, "Quantity", 2, 3), 1e-9);
        assertEquals(25, Utility.getshipping(500, "Percent", 5, "", 0, 3), 1e-9);
        assertEquals(0, Utility.getshipping(500, "", 5, "", 0, 3), 1e-9);
        // applyshipping adds the shipping amount to the price, so 500 plus 5% is 525.
        assertEquals(525, Utility.applyshipping(500, "Percent", 5, "", 0, 3), 1e-9);
    }

    @Test
    public void validatorsAcceptOrSetError() {
        // Each case goes through valid(), which also checks the field's error, so the returned
        // boolean and the error state must agree.
        assertTrue(valid("checkinput", "x"));
        assertFalse(valid("checkinput", " "));
        assertTrue(valid("isEmailValid", "a.b@shop.example"));
        assertFalse(valid("isEmailValid", "a.b@"));
        // Ten digits pass as a contact number, and five digits fail.
        assertTrue(valid("isContactValid", "9876543210"));
        assertFalse(valid("isContactValid", "98765"));
        // Either a contact number or an email address passes, but plain text such as "abc" does
        // not.
        assertTrue(valid("isEmailContactValid", "9876543210"));
        assertTrue(valid("isEmailContactValid", "a@b.in"));
        assertFalse(valid("isEmailContactValid", "abc"));
        assertTrue(valid("isPasswordValid", "secret"));
        assertFalse(valid("isPasswordValid", "abc"));
    }

    /**
     * A new EditText is made for each call, so no error carries over from an earlier check. Any
     * rule name not matched falls through to isPasswordValid. The field must show an error exactly
     * when the validator returns false.
     */
    private boolean valid(String rule, String text) {
        EditText et = new EditText(ctx);
        boolean ok;
        switch (rule) {
            case "checkinput": ok = Utility.checkinput(ctx, et, text); break;
            case "isEmailValid": ok = Utility.isEmailValid(ctx, et, text); break;
            case "isContactValid": ok = Utility.isContactValid(ctx, et, text); break;
            case "isEmailContactValid": ok = Utility.isEmailContactValid(ctx, et, text); break;
            default: ok = Utility.isPasswordValid(ctx, et, text);
        }
        if (ok) assertNull(et.getError()); else assertNotNull(et.getError());
        return ok;
    }

    @Test
    public void returnintentMapsScreenNames() {
        // Only "MyCart" maps to the cart screen; a misspelling, an empty string and null all fall
        // back to MainActivity.
        assertEquals(MyCart.class.getName(), Utility.returnintent(ctx, "MyCart").getComponent().getClassName());
        for (String s : new String[]{"MainActivity", "MainActiity", "", null})
            assertEquals(MainActivity.class.getName(), Utility.returnintent(ctx, s).getComponent().getClassName());
    }

    @Test
    public void checknullAndGetdobleOnBadInput() {
        // checknull turns both null and the literal text "null" into an empty string.
        assertEquals("", Utility.checknull(null));
        assertEquals("", Utility.checknull("null"));
        assertEquals("abc", Utility.checknull("abc"));
        // getdoble returns 0 for null, empty or partly numeric text such as "12abc", and trims
        // surrounding spaces before parsing " 12.5 ".
        assertEquals(0, Utility.getdoble(null), 0);
        assertEquals(0, Utility.getdoble(""), 0);
        assertEquals(0, Utility.getdoble("12abc"), 0);
        assertEquals(12.5, Utility.getdoble(" 12.5 "), 0);
    }
}
