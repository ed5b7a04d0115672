/*
 * Robolectric tests that drive the wallet, wallet top-up, offers and notification screens through
 * the app's own UI, checking both the shown text and what the BackendServer records. The helpers
 * build on each other: main starts MainActivity for a user, drawer opens a menu entry from it,
 * shown waits for a text to appear, and clickThrough presses a button and returns the activity
 * that press starts. Each test chains these so each step's activity feeds the next.
 * PaidGateway.set(true) makes payments succeed and is reset in a finally block, and StandIn.up()
 * brings back a reachable backend after StandIn.unreachable().
 */
package fenritro.com.fenritro.offer_wallet;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.payumoney.core.PaidGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import fenritro.com.fenritro.R;
import fenritro.com.fenritro.Screens;
import fenritro.com.fenritro.StandIn;
import fenritro.com.fenritro.help.PaymentStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.notification.ActivityNotification;
import fenritro.stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletOffersNotificationsTest {

    /** MainActivity after its first load, logged in as user (or a guest if null). */
    private static MainActivity main(String user) {
        // StandIn.up() runs before anything else so the first load reaches a working backend; with
        // a null user no id is written at all.
        StandIn.up();
        if (user != null) Utility.setuserid(RuntimeEnvironment.getApplication(), user);
        MainActivity main = Screens.start(MainActivity.class, new Intent());
        // Returns only once the progress view has stopped being VISIBLE, so callers start from a
        // finished first load rather than a half-built screen.
        Screens.await(() -> main.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return main;
    }

    /**
     * Fires the drawer item as a tap would, through performIdentifierAction, then hands back the
     * activity that action started.
     */
    private static Activity drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return Screens.next(main);
    }

    /**
     * Waits until the text appears anywhere in the window's view tree, then returns every text in
     * it, so callers can assert on more than the awaited string.
     */
    private static String shown(Activity a, String text) {
        Screens.await(() -> Screens.texts(a.getWindow().getDecorView()).contains(text));
        return Screens.texts(a.getWindow().getDecorView());
    }

    /**
     * The start can follow a background request, so this waits for a queued intent; peeking leaves
     * it in place for Screens.next to take.
     */
    private static Activity clickThrough(Activity a, int button) {
        a.findViewById(button).performClick();
        Screens.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return Screens.next(a);
    }

    @Test
    public void paidTopUpRaisesTheBalanceShownInTheWallet() {
        BackendServer server = StandIn.up();
        // Gives a ten-digit mobile starting with 7 that differs per run, so addSocialUser never
        // meets an earlier account: 7000000000 plus at most 999999998 for a non-negative nanoTime.
        String mobile = String.valueOf(7000000000L + System.nanoTime() % 999999999L);
        // The id is read from the first user_details entry; the account is new, so its wallet
        // starts at Rs 0.00, which is what the wallet screen is awaited to show.
        String id = server.call("addSocialUser", Screens.q("customer_name", "Wallet Tester", "customer_email", mobile + "@example.com",
                "customer_contact_no", mobile, "customer_password", Utility.md5("secret12"))).optJSONArray("user_details").optJSONObject(0).optString("customer_id");
        // Only in this state does the top-up reach the success status; leaving it on would turn
        // the failed-payment test into a success.
        PaidGateway.set(true);
        try {
            Activity wallet = drawer(main(id), R.id.nav_my_wallet);
            shown(wallet, "Rs 0.00");
            Activity topup = clickThrough(wallet, R.id.bloadmoney);
            // Opening top-up closes the wallet, so the balance checked later is on a new wallet
            // screen started from the status screen.
            assertTrue(wallet.isFinishing());
            ((EditText) topup.findViewById(R.id.etamountoload)).setText("150");
            Activity status = clickThrough(topup, R.id.bloadwallet);
            assertTrue(status instanceof PaymentStatus);
            assertTrue(shown(status, "Payment successful").contains("The amount is added to your wallet.\nGo to wallet"));
            shown(clickThrough(status, R.id.bpaymentcontinue), "Rs 150.00");
            // The server's own balance is checked too, not just the screen: the new account's 0
            // plus the 150 top-up gives "150.00".
            assertEquals("150.00", server.call("getWalletBalance",
                    Screens.q("user_id", id)).optString("wallet_balance"));
        } finally {
            PaidGateway.set(false);
        }
    }

    @Test
    public void topUpRefusesAnEmptyAmountAndAnUnpaidPayment() {
        Activity wallet = drawer(main("101"), R.id.nav_my_wallet);
        // The balance is read from the server, not fixed, because other tests may have topped user
        // 101 up; the same string must still show after the failed payment.
        String balance = "Rs " + StandIn.up().call("getWalletBalance",
                Screens.q("user_id", "101")).optString("wallet_balance");
        shown(wallet, balance);
        Activity topup = clickThrough(wallet, R.id.bloadmoney);
        assertTrue(shown(topup, balance).contains("Wallet balance\n" + balance));
        EditText amount = (EditText) topup.findViewById(R.id.etamountoload);
        // Clicking with the amount empty must only set the field's error and start no activity.
        topup.findViewById(R.id.bloadwallet).performClick();
        assertEquals("This field is required", String.valueOf(amount.getError()));
        assertNull(shadowOf(topup).getNextStartedActivity());

        // PaidGateway is not set here, so the payment fails with the 503 message and the wallet
        // keeps its old balance.
        amount.setText("100");
        Activity status = clickThrough(topup, R.id.bloadwallet);
        assertTrue(topup.isFinishing());
        assertTrue(shown(status, "Payment failed").contains("Error code: 503 Description: Payment gateway not available"
                + " in this build; nothing was charged\nGo to wallet"));
        shown(clickThrough(status, R.id.bpaymentcontinue), balance);
    }

    @Test
    public void topUpFailingWhilePausedShowsTheFormOnResume() {
        StandIn.up();
        Utility.setuserid(RuntimeEnvironment.getApplication(), "101");
        PaidGateway.set(true);
        try {
            ActivityController<ActivityWalletTopUp> c = Robolectric.buildActivity(ActivityWalletTopUp.class).setup();
            ActivityWalletTopUp topup = c.get();
            ((EditText) topup.findViewById(R.id.etamountoload)).setText("100");
            // From here the backend cannot be reached, so the click's request fails; the finally
            // block calls StandIn.up() again.
            StandIn.unreachable(); // the top-up request fails
            topup.findViewById(R.id.bloadwallet).performClick();
            c.pause();
            Screens.afterTasks(); // the top-up request has handed back its result
            c.resume();
            assertEquals(View.GONE, topup.findViewById(R.id.progress).getVisibility());
            assertEquals(View.VISIBLE, topup.findViewById(R.id.form).getVisibility());
        } finally {
            PaidGateway.set(false);
            StandIn.up();
        }
    }

    @Test
    public void listsLoadedWhilePausedShowOnResume() {
        StandIn.up();
        Utility.setuserid(RuntimeEnvironment.getApplication(), "101");
        for (Class<? extends Activity> screen : new Class[]{ActivityWallet.class, ActivityOfferScheme.class, ActivityNotification.class}) {
            // Each screen is paused straight after resume, before its load returns; afterTasks
            // then lets the result arrive while it is paused, and resume must still hide progress.
            // The class name is the assertion message.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).create().start().resume().pause();
            Screens.afterTasks(); // the screen's load has handed back its result
            c.resume();
            assertEquals(screen.getSimpleName(), View.GONE, c.get().findViewById(R.id.progress).getVisibility());
        }
    }

    @Test
    public void offersListHeadingCodeAndTerms() {
        // Each offer must show its heading, coupon code and terms in that order, and the
        // empty-list text must not appear alongside them.
        String texts = shown(drawer(main("101"), R.id.nav_offer_scheme), "Rs 50 off your first order");
        assertTrue(texts.contains("Rs 50 off your first order\nCoupon code: WELCOME50\nMinimum order Rs 499."));
        assertTrue(texts.contains("10% off Baby Care\nCoupon code: BABY10"));
        assertFalse(texts.contains("No offers right now"));
    }

    @Test
    public void notificationsForTheDeviceOrUserAndALinkOpens() {
        // A guest sees only the device notifications; the order notification belongs to user 101
        // and must be absent.
        MainActivity guest = main(null);
        guest.findViewById(R.id.ivnotification).performClick();
        Activity list = Screens.next(guest);
        assertTrue(list instanceof ActivityNotification);
        String texts = shown(list, "Monsoon sale is live");
        assertTrue(texts.contains("Monsoon sale is live\nUp to 20% off on Personal Care.\nNew: Baby Care range"));
        assertFalse(texts.contains("Your order 1012 is placed"));
        ListView lv = (ListView) list.findViewById(R.id.listView);
        // Row 1 has no link, so clicking it starts nothing; row 0 opens its link with ACTION_VIEW.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertNull(shadowOf(list).getNextStartedActivity());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://shop.example/uploads/banner1.png", view.getDataString());

        // The same list for user 101 also holds that user's order notification.
        MainActivity user = main("101");
        user.findViewById(R.id.ivnotification).performClick();
        shown(Screens.next(user), "Your order 1012 is placed");
    }
}
