/*
 * Robolectric tests for order history, order tracking, reorder and the bill screen, each opened as
 * a user would, from the drawer or a list row, and checked against the BackendServer. Shared
 * helpers page through a list by scrolling to its loading footer (rows), scroll a bill down to its
 * totals footer (billEnd), and read, compare and put back user 101's cart on the server (cart,
 * restoreCart). Tests that change server state either use a freshly created account or restore the
 * cart in a finally block, because the server's data outlives a single test. Touch mode is set
 * before each test so lists page as on a phone.
 */
package fenritro.com.fenritro.oldorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.Screens;
import fenritro.com.fenritro.StandIn;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.main.MyCart;
import fenritro.stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order history, reorder, tracking and bill, from the drawer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Runs once per test, since JUnit builds a new instance for each test, so every test starts
     * with a reachable backend even after one that made it unreachable.
     */
    private final BackendServer server = StandIn.up();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneInTouchMode() {
        // as on a phone: a list keeps its place, and the next page loads when it is scrolled to its end
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Arguments are alternating keys and values, passed through Screens.q.
     */
    private JSONObject call(String endpoint, String... kv) {
        return server.call(endpoint, Screens.q(kv));
    }

    private Activity drawer(int item) {
        // A new MainActivity is started on each call, so a test calling drawer twice opens each
        // screen from a fresh main screen.
        MainActivity main = Screens.start(MainActivity.class, new Intent(app, MainActivity.class));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return Screens.next(main);
    }

    /** Waits for a list's first page, then scrolls to its end until the loading footer goes. */
    private static List<View> rows(ListView list, boolean all) {
        // The first wait ends when the adapter holds more than the footer alone (a loaded row) or
        // the footer is gone (empty or complete list); a count of 1 with the footer still shown
        // means nothing has loaded yet.
        Screens.await(() -> list.getAdapter().getCount() > 1 || list.getFooterViewsCount() == 0);
        while (all && list.getFooterViewsCount() > 0) {
            int n = list.getAdapter().getCount();
            // Selecting the last position, the footer, is what makes the list fetch its next page;
            // with 10 rows plus footer the count is 11, position 10 is selected, and the loop
            // waits for more than 11 or no footer.
            list.setSelection(n - 1);
            Screens.await(() -> list.getAdapter().getCount() > n || list.getFooterViewsCount() == 0);
        }
        List<View> rows = new ArrayList<>();
        // Footers are left out, and each row is built fresh from the adapter, so rows that are off
        // screen are included too.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static String text(View row) {
        // Joining texts with '|' turns a whole row into one line that assertions can match
        // exactly.
        return Screens.texts(row).replace('\n', '|');
    }

    /** Shows the whole bill as a user scrolling down it would; returns its totals footer. */
    private static String billEnd(BillActivity bill) {
        ListView list = bill.findViewById(R.id.listbillitem);
        // The bill is ready once it has lines and its spinner is no longer visible.
        Screens.await(() -> !bill.itemcarditem.isEmpty() && bill.progress.getVisibility() != View.VISIBLE);
        // Scrolls 100 pixels at a time until the last item is visible, letting the main looper run
        // between steps, so the totals footer is reached as by a user scrolling down.
        while (list.getLastVisiblePosition() < list.getAdapter().getCount() - 1) {
            list.scrollListBy(100);
            Screens.await(() -> true);
        }
        return text(bill.totalfooter);
    }

    private Intent bill(String order) {
        // These are the extras the lists pass when opening a bill; the date is left empty here
        // because nothing under test reads it back.
        return new Intent(app, BillActivity.class).putExtra("order_id", order).putExtra("unic_order_id", order)
                .putExtra("billing_address_id", "1").putExtra("order_date_time", "");
    }

    private static void click(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        Screens.await(() -> true);
    }

    private static String dialogText(Dialog d) {
        return Screens.texts(d.getWindow().getDecorView()).replace('\n', '|');
    }

    private Map<String, Integer> cart(String user) {
        Map<String, Integer> m = new HashMap<>();
        // Maps each cart_product_id to its cart_product_qty from the first cart page, offset 0.
        JSONArray a = call("getCartList", "user_id", user, "offset", "0").optJSONArray("cart_details");
        for (int i = 0; i < a.length(); i++)
            m.put(a.optJSONObject(i).optString("cart_product_id"), a.optJSONObject(i).optInt("cart_product_qty"));
        return m;
    }

    /** Puts user 101's cart back as it was (other test classes share the stand-in). */
    private void restoreCart(Map<String, Integer> before) {
        // Deletes products that were not in the cart before and sets changed quantities back; the
        // assertEquals then checks the whole cart matches the saved map.
        for (Map.Entry<String, Integer> e : cart("101").entrySet()) {
            Integer was = before.get(e.getKey());
            if (was == null) call("deleteCart", "user_id", "101", "product_id", e.getKey());
            else if (!was.equals(e.getValue()))
                call("updateCartQty", "user_id", "101", "product_id", e.getKey(), "cart_product_qty", String.valueOf(was));
        }
        assertEquals(before, cart("101"));
    }

    @Test
    public void myOrdersFromTheDrawerListsOrdersAndViewOpensTheBill() {
        Utility.setuserid(app, "101");
        Activity history = drawer(R.id.nav_myorder);
        List<View> rows = rows(history.findViewById(R.id.list_old_order), false);
        // Only the first page is loaded; its top row is the newest order, 1012.
        assertEquals("Order no.|1012|Date|2025-01-28 20:05:00|Amount|Rs 581.68|Pending|View order >|Reorder|", text(rows.get(0)));
        rows.get(0).findViewById(R.id.tvvieworder).performClick();
        // Peeking reads the extras without taking the intent, so Screens.next can still open the
        // bill.
        Intent open = shadowOf(history).peekNextStartedActivity();
        assertEquals("1012 1012 1 2025-01-28 20:05:00", open.getStringExtra("order_id") + " " + open.getStringExtra("unic_order_id")
                + " " + open.getStringExtra("billing_address_id") + " " + open.getStringExtra("order_date_time"));
        BillActivity bill = (BillActivity) Screens.next(history);
        // The two CGST/SGST pairs come from halving a 12% and an 18% rate into 6% and 9% on each
        // side.
        assertEquals("Subtotal|Rs 529.00|Discount|Rs 29.95|CGST@6.00%|Rs 7.20|SGST@6.00%|Rs 7.20|CGST@9.00%|Rs 34.11|SGST@9.00%|Rs 34.11|Total|Rs 581.68|",
                billEnd(bill));
        // Records that the bill's product request went over https.
        assertEquals("https", server.scheme("showOredreProductsList"));
    }

    @Test
    public void aBillLeftWhileItLoadsShowsItsLinesOnReturn() {
        Utility.setuserid(app, "101");
        // left before the main looper runs again, so the lines arrive while the bill is stopped
        ActivityController<BillActivity> c = Robolectric.buildActivity(BillActivity.class, bill("1012")).create().start().resume().pause().stop();
        // The lines are awaited while the bill is stopped; only afterwards does it come back to
        // the front, where they must still show.
        Screens.await(() -> !c.get().itemcarditem.isEmpty());
        c.restart().start().resume().visible();
        assertTrue(billEnd(c.get()).endsWith("|Total|Rs 581.68|"));
    }

    @Test
    public void aBillThatCannotReachTheServerHidesItsSpinner() {
        Utility.setuserid(app, "101");
        // Every request now fails until StandIn.up() in the finally block.
        StandIn.unreachable();
        try {
            BillActivity bill = Screens.start(BillActivity.class, bill("1012"));
            Screens.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Sorry!! sever not responding..", ShadowToast.getTextOfLatestToast());
            // The spinner ends INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, bill.progress.getVisibility());
        } finally {
            StandIn.up();
        }
    }

    @Test
    public void bothListsLoadWhenScrolledOnceBackOnline() {
        Utility.setuserid(app, "101");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        for (Class<? extends Activity> screen : new Class[]{OrderHistoryList.class, TrackOrderList.class}) {
            // No active network, so the list's first page load finds nothing to connect to.
            shadowOf(cm).setActiveNetworkInfo(null);
            Activity a = Robolectric.buildActivity(screen, new Intent()).setup().get();
            // the empty list's end shows at once; its page load finds no network
            Screens.await(() -> a instanceof OrderHistoryList ? !((OrderHistoryList) a).loading : !((TrackOrderList) a).loading);
            // Back online, setSelection(0) is the single scroll that must load a full first page
            // of 10 rows.
            shadowOf(cm).setActiveNetworkInfo(online);
            ListView list = a.findViewById(screen == OrderHistoryList.class ? R.id.list_old_order : R.id.list_track_order);
            list.setSelection(0);
            assertEquals(10, rows(list, false).size());
        }
    }

    @Test
    public void bothListsPageExactlyTenNewestFirstWithoutRepeatsAndKeepOneFooterAfterTheBill() {
        Utility.setuserid(app, "101");
        for (Class<? extends Activity> screen : new Class[]{OrderHistoryList.class, TrackOrderList.class}) {
            ActivityController<? extends Activity> c =
                    Robolectric.buildActivity(screen, new Intent()).setup();
            ListView list = c.get().findViewById(screen == OrderHistoryList.class ? R.id.list_old_order : R.id.list_track_order);
            // The first page holds exactly ten orders.
            assertEquals(10, rows(list, false).size());
            // back from the bill before the end: the list reloads with a single loading footer
            c.pause().stop().restart().start().resume();
            // After coming back, exactly one loading footer is present, not one per reload.
            assertEquals(1, list.getFooterViewsCount());
            List<String> ids = new ArrayList<>();
            for (View row : rows(list, true)) ids.add(((android.widget.TextView) row.findViewById(R.id.tvorderid)).getText().toString());
            // All pages together give 12 distinct ids, newest first: 10 on the first page and 2 on
            // the second, with none repeated across the reload.
            assertEquals(12, new HashSet<>(ids).size());
            assertEquals("[1012, 1011, 1010, 1009, 1008, 1007, 1006, 1005, 1004, 1003, 1002, 1001]", ids.toString());
        }
    }

    /**
     * Clicks Reorder on the row holding the given order number, searched over all pages, then
     * confirms with Yes; it waits for either a new dialog (out-of-stock items) or a started
     * activity (the cart).
     */
    private Activity reorder(Activity history, String order) {
        for (View row : rows(history.findViewById(R.id.list_old_order), true))
            if (text(row).contains("|" + order + "|")) row.findViewById(R.id.tvreorder).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure ?|Same order will be added to cart and then you can proceed with payment.|No|Yes|", dialogText(sure));
        click(sure, DialogInterface.BUTTON_POSITIVE);
        Screens.await(() -> ShadowDialog.getLatestDialog() != sure || shadowOf(history).peekNextStartedActivity() != null);
        return history;
    }

    @Test
    public void reorderCopiesTheOrderIntoTheCartAndOpensMyCart() {
        Utility.setuserid(app, "101");
        Map<String, Integer> before = cart("101");
        try {
            // Order 1001 must add 2 of product 1 and 1 of product 8; counting the change from
            // before makes the result independent of what the cart already held.
            Activity history = reorder(drawer(R.id.nav_myorder), "1001");
            Activity myCart = Screens.next(history);
            assertTrue(myCart instanceof MyCart && history.isFinishing());
            Screens.await(() -> Screens.texts(myCart.getWindow().getDecorView()).contains("Herbal Toothpaste 150g"));
            assertTrue(Screens.texts(myCart.getWindow().getDecorView()).contains("Paracetamol 500mg Tablets"));
            Map<String, Integer> now = cart("101");
            assertEquals(2, now.get("1") - before.getOrDefault("1", 0));
            assertEquals(1, now.get("8") - before.getOrDefault("8", 0));
        } finally {
            restoreCart(before);
        }
    }

    @Test
    public void reorderWithAnOutOfStockLineListsItAndYesContinueAddsTheRest() {
        Utility.setuserid(app, "101");
        Map<String, Integer> before = cart("101");
        try {
            // Order 1005 has an out-of-stock line, product 4; nothing is added until the user
            // answers the dialog.
            Activity history = reorder(drawer(R.id.nav_myorder), "1005");
            Dialog sorry = ShadowDialog.getLatestDialog();
            assertEquals("Sorry|Following Items are out of stock : |1. Vitamin C 1000mg Effervescent|Do you want to continue without them?|Cancel|Yes Continue|",
                    dialogText(sorry));
            assertEquals(before, cart("101"));
            click(sorry, DialogInterface.BUTTON_POSITIVE);
            Screens.await(() -> shadowOf(history).peekNextStartedActivity() != null);
            assertTrue(Screens.next(history) instanceof MyCart);
            Map<String, Integer> now = cart("101");
            // Yes Continue adds only the in-stock line, 1 of product 1, and leaves product 4 out
            // of the cart.
            assertEquals(1, now.get("1") - before.getOrDefault("1", 0));
            assertFalse(now.containsKey("4"));
        } finally {
            restoreCart(before);
        }
    }

    @Test
    public void trackOrderShowsTheStepsOfEachStatusAndViewOpensTheBill() {
        Utility.setuserid(app, "101");
        Activity track = drawer(R.id.nav_trackorder);
        Map<String, String> shown = new HashMap<>();
        View row1010 = null;
        for (View row : rows(track.findViewById(R.id.list_track_order), true)) {
            // Counts how many of the four step circles use the green drawable and how many of the
            // three joining lines are green, as the progress a row shows.
            int circles = 0, lines = 0;
            for (int id : new int[]{R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4})
                if (shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.ic_circle_green_small) circles++;
            for (int id : new int[]{R.id.v1, R.id.v2, R.id.v3})
                if (((ColorDrawable) row.findViewById(id).getBackground()).getColor() == app.getColor(R.color.green)) lines++;
            String status = ((android.widget.TextView) row.findViewById(R.id.tvstatus)).getText().toString();
            // The regex removes everything up to and including "Status|<value>|", leaving the step
            // labels and the view link.
            shown.put(status, circles + " " + lines + " " + text(row).replaceAll(".*Status\\|[^|]*\\|", ""));
            if (text(row).contains("|1010|")) row1010 = row;
        }
        // TreeMap sorts by status; progress grows one step at a time, from Pending at 1 circle and
        // 0 lines to Delivered at 4 and 3, while Canceled shows no steps, only "Order canceled".
        assertEquals("{Canceled=0 0 Order canceled|View order >|, Delivered=4 3 Ordered|Packed|Shipped|Delivered|View order >|, "
                + "Dispatched=3 2 Ordered|Packed|Shipped|Delivered|View order >|, In-progress=2 1 Ordered|Packed|Shipped|Delivered|View order >|, "
                + "Pending=1 0 Ordered|Packed|Shipped|Delivered|View order >|}", new java.util.TreeMap<>(shown).toString());
        assertEquals("https", server.scheme("showOredreTrackingList"));
        row1010.findViewById(R.id.tvvieworder).performClick();
        // Order 1010 is billed to address 2, which the bill below relies on.
        assertEquals("2", shadowOf(track).peekNextStartedActivity().getStringExtra("billing_address_id"));
        BillActivity bill = (BillActivity) Screens.next(track);
        // a Gujarat delivery address: one IGST row, no CGST/SGST halves
        assertEquals("Subtotal|Rs 1500.00|Discount|Rs 0.00|IGST@18.00%|Rs 270.00|Total|Rs 1770.00|", billEnd(bill));
        assertTrue(text(bill.getWindow().getDecorView()).contains("Asha Patil (Office)|5th Floor, Sapphire Tower,"));
    }

    @Test
    public void billShowsSellerAddressLinesWithAttributesDiscountTaxAndTotals() {
        Utility.setuserid(app, "101");
        Activity history = drawer(R.id.nav_myorder);
        for (View row : rows(history.findViewById(R.id.list_old_order), false))
            if (text(row).contains("|1009|")) row.findViewById(R.id.tvvieworder).performClick();
        BillActivity bill = (BillActivity) Screens.next(history);
        String footer = billEnd(bill);
        ListView list = bill.findViewById(R.id.listbillitem);
        StringBuilder lines = new StringBuilder();
        // Adapter positions 1 and 2 hold the two product lines; for Ibuprofen, 50.40 less 10% is
        // 45.36, and 3 of them make 136.08.
        for (int i = 1; i <= 2; i++) lines.append(text(list.getAdapter().getView(i, null, list))).append('\n');
        assertEquals("Ibuprofen 400mg Tablets|Rs 45.36|Rs 50.40|Disc: 10.0%, Tax: 12%|3|Rs 136.08|\n"
                + "Moisturising Cream|Size:50 g, Fragrance:Aloe Vera|Rs 153.40|Tax: 18%|2|Rs 306.80|\n", lines.toString());
        assertEquals("Subtotal|Rs 395.00|Discount|Rs 13.50|CGST@6.00%|Rs 7.29|SGST@6.00%|Rs 7.29|CGST@9.00%|Rs 23.40|SGST@9.00%|Rs 23.40|Total|Rs 442.88|", footer);
        String head = text(bill.header);
        // The header text is also the assertion message, so a mismatch shows what was actually
        // rendered.
        assertTrue(head, head.startsWith("Fenritro Health Mart|Shop 4, Laxmi Road, Pune|Maharashtra-411030|02066001234|care@fenritro.example|GST 27AABCF1234K1Z5|Lic MH-PUN-20B-123456|Bill to|Asha Patil|12 MG Road,|Shivajinagar,|Pune, Maharashtra, India - 411005|Mo: 9876543210|"));
        assertTrue(head.contains("Status: Paid"));
    }

    @Test
    public void billOfAnOrderWithNoLinesShowsTheDialogAndCloses() {
        // another user's order: the stand-in gives this user no lines for it
        Utility.setuserid(app, "999");
        BillActivity bill = Screens.start(BillActivity.class, bill("1001"));
        Screens.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("No product found in this order|Ok|", dialogText(d));
        // Pressing Ok, the neutral button, finishes the bill.
        click(d, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(bill.isFinishing());
    }

    @Test
    public void anOrderPlacedFromTheCartHeadsBothListsAndItsBillShowsTheCartTotal() {
        // A nine-digit or shorter number, zero-padded after a leading 7, gives a ten-digit contact
        // number and email that differ per run.
        String n = String.valueOf(System.nanoTime() % 1000000000L);
        String uid = call("addSocialUser", "customer_name", "Ravi Orders", "customer_email", "orders" + n + "@example.com",
                "customer_contact_no", "7" + String.format("%09d", Long.parseLong(n)), "customer_password", Utility.md5("secret12"),
                "customer_state", "1492").optJSONArray("user_details").optJSONObject(0).optString("customer_id");
        String address = call("addUserAddress", "user_id", uid, "user_address_name", "Ravi Orders", "user_address_1", "1 Station Road",
                "user_address_city", "Pune", "user_address_state_id", "1492", "user_address_mobile", "7000000000").optString("user_address_id");
        // A status of "1" means the product was added to the cart.
        assertEquals("1", call("addCart", "user_id", uid, "product_id", "2", "cart_product_qty", "2").optString("status"));
        assertEquals("1", call("addCart", "user_id", uid, "product_id", "3", "cart_product_qty", "1").optString("status"));
        Utility.setuserid(app, uid);
        // The stored state id matches the state given to the account and address.
        Utility.setuserstateid(app, "1492");
        Activity myCart = drawer(R.id.nav_mycart);
        // Waits until the footer total exists and shows something other than an empty string or Rs
        // 0.00, that is, until the cart has been priced.
        Screens.await(() -> myCart.findViewById(R.id.tvfooterfinaltotal) != null
                && !((android.widget.TextView) myCart.findViewById(R.id.tvfooterfinaltotal)).getText().toString().matches("(Rs 0.00)?"));
        String total = ((android.widget.TextView) myCart.findViewById(R.id.tvfooterfinaltotal)).getText().toString();
        // substring(3) removes the "Rs " prefix, so "Rs 123.45" is sent as paid_amount "123.45".
        JSONObject placed = call("placeOrder", "user_id", uid, "billing_address_id", address, "transaction_id", "TXN" + n,
                "paid_amount", total.substring(3));
        String order = placed.optString("order_id");
        assertEquals("1", placed.optString("status"));
        // The new order must head both lists with the cart total shown on screen, and its bill
        // must end with the same total.
        for (int item : new int[]{R.id.nav_myorder, R.id.nav_trackorder}) {
            Activity list = drawer(item);
            View top = rows(list.findViewById(item == R.id.nav_myorder ? R.id.list_old_order : R.id.list_track_order), true).get(0);
            assertTrue(text(top), text(top).startsWith("Order no.|" + order + "|") && text(top).contains("|" + total + "|"));
            top.findViewById(R.id.tvvieworder).performClick();
            assertTrue(billEnd((BillActivity) Screens.next(list)).endsWith("|Total|" + total + "|"));
        }
    }
}
