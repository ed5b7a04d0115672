package fenritro.com.fenritro.oldorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
import fenritro.com.fenritro.profile.LoginActivity;
import fenritro.stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order history, reorder, tracking and bill, from the drawer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private final BackendServer server = StandIn.up();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneInTouchMode() {
        // as on a phone: a list keeps its place, and the next page loads when it is scrolled to its end
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    private JSONObject call(String endpoint, String... kv) {
        Map<String, String> q = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        return server.call(endpoint, q);
    }

    private Activity drawer(int item) {
        MainActivity main = Screens.start(MainActivity.class, new Intent(app, MainActivity.class));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return Screens.next(main);
    }

    /** Waits for a list's first page, then scrolls to its end until the loading footer goes. */
    private static List<View> rows(ListView list, boolean all) {
        Screens.await(() -> list.getAdapter().getCount() > 1 || list.getFooterViewsCount() == 0);
        while (all && list.getFooterViewsCount() > 0) {
            int n = list.getAdapter().getCount();
            list.setSelection(n - 1);
            Screens.await(() -> list.getAdapter().getCount() > n || list.getFooterViewsCount() == 0);
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static String text(View row) {
        return Screens.texts(row).replace('\n', '|');
    }

    /** Shows the whole bill as a user scrolling down it would; returns its totals footer. */
    private static String billEnd(BillActivity bill) {
        ListView list = bill.findViewById(R.id.listbillitem);
        Screens.await(() -> list.getFooterViewsCount() > 0 && list.getAdapter().getCount() > 2
                && list.getFooterViewsCount() > 0 && !bill.itemcarditem.isEmpty());
        while (list.getLastVisiblePosition() < list.getAdapter().getCount() - 1) {
            list.scrollListBy(100);
            Screens.await(() -> true);
        }
        return text(bill.totalfooter);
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
        JSONArray a = call("getCartList", "user_id", user, "offset", "0").optJSONArray("cart_details");
        for (int i = 0; i < a.length(); i++)
            m.put(a.optJSONObject(i).optString("cart_product_id"), a.optJSONObject(i).optInt("cart_product_qty"));
        return m;
    }

    /** Puts user 101's cart back as it was (other test classes share the stand-in). */
    private void restoreCart(Map<String, Integer> before) {
        for (Map.Entry<String, Integer> e : cart("101").entrySet()) {
            Integer was = before.get(e.getKey());
            if (was == null) call("deleteCart", "user_id", "101", "product_id", e.getKey());
            else if (!was.equals(e.getValue()))
                call("updateCartQty", "user_id", "101", "product_id", e.getKey(), "cart_product_qty", String.valueOf(was));
        }
        assertEquals(before, cart("101"));
    }

    @Test
    public void myOrdersFromTheDrawerLogsInListsOrdersAndViewOpensTheBill() {
        Activity login = drawer(R.id.nav_myorder);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.etusername)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.etpassword)).setText("secret12");
        login.findViewById(R.id.blogin).performClick();
        Screens.await(() -> login.isFinishing());
        assertTrue(Screens.next(login) instanceof MainActivity);
        Activity history = drawer(R.id.nav_myorder);
        List<View> rows = rows(history.findViewById(R.id.list_old_order), false);
        assertEquals("Order no.|1012|Date|2025-01-28 20:05:00|Amount|Rs 581.68|Pending|View order >|Reorder|", text(rows.get(0)));
        rows.get(0).findViewById(R.id.tvvieworder).performClick();
        Intent open = shadowOf(history).peekNextStartedActivity();
        assertEquals("1012 1012 1 2025-01-28 20:05:00", open.getStringExtra("order_id") + " " + open.getStringExtra("unic_order_id")
                + " " + open.getStringExtra("billing_address_id") + " " + open.getStringExtra("order_date_time"));
        BillActivity bill = (BillActivity) Screens.next(history);
        assertEquals("Subtotal|Rs 529.00|Discount|Rs 29.95|CGST@6.00%|Rs 7.20|SGST@6.00%|Rs 7.20|CGST@9.00%|Rs 34.11|SGST@9.00%|Rs 34.11|Total|Rs 581.68|",
                billEnd(bill));
    }

    @Test
    public void bothListsPageExactlyTenNewestFirstWithoutRepeatsAndKeepOneFooterAfterTheBill() {
        Utility.setuserid(app, "101");
        for (Class<? extends Activity> screen : new Class[]{OrderHistoryList.class, TrackOrderList.class}) {
            org.robolectric.android.controller.ActivityController<? extends Activity> c =
                    org.robolectric.Robolectric.buildActivity(screen, new Intent()).setup();
            ListView list = c.get().findViewById(screen == OrderHistoryList.class ? R.id.list_old_order : R.id.list_track_order);
            assertEquals(10, rows(list, false).size());
            // back from the bill before the end: the list reloads with a single loading footer
            c.pause().stop().restart().start().resume();
            assertEquals(1, list.getFooterViewsCount());
            List<String> ids = new ArrayList<>();
            for (View row : rows(list, true)) ids.add(((android.widget.TextView) row.findViewById(R.id.tvorderid)).getText().toString());
            assertEquals(12, new HashSet<>(ids).size());
            assertEquals("[1012, 1011, 1010, 1009, 1008, 1007, 1006, 1005, 1004, 1003, 1002, 1001]", ids.toString());
        }
    }
}
