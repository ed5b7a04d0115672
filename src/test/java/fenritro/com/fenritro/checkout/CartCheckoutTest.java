/*
 * Runs the cart and checkout screens against the local BackendServer: the carts, guest or user,
 * then delivery addresses, then the order summary and the bill with the payment gateway. Each test
 * fills the server through call() with a fresh device id and, where needed, a newly registered
 * user. It then drives the screens through clicks, Screens.next and nextWhenStarted, and checks
 * both the screen texts and the server state. Worked totals follow the prices noted at the add()
 * calls.
 */
package fenritro.com.fenritro.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.payumoney.core.PaidGateway;
import com.payumoney.core.response.ConnectionError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import fenritro.com.fenritro.R;
import fenritro.com.fenritro.Screens;
import fenritro.com.fenritro.StandIn;
import fenritro.com.fenritro.help.PaymentStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.MainActivity;
import fenritro.com.fenritro.main.MyCart;
import fenritro.com.fenritro.oldorder.OrderHistoryList;
import fenritro.com.fenritro.profile.LoginActivity;
import fenritro.stub.BackendServer;

import java.util.concurrent.CompletableFuture;

import static fenritro.com.fenritro.Screens.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp") // tall enough to lay out every row and the totals footer
public class CartCheckoutTest {
    /**
     * Both Utility and the server calls read and write the application's context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private String device, uid, mobile;

    /**
     * Gives every test a new ANDROID_ID before the device id is read, so the guest cart keyed by
     * that id starts empty each time.
     */
    @Before
    public void up() {
        server = StandIn.up();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "cart-" + System.nanoTime());
        device = Utility.getDeviceId(ctx);
    }

    @After
    public void unpaid() {
        // billUnpaidThenPaidPlacesTheOrder switches the gateway to paid, so it is reset after
        // every test to keep the others seeing it unpaid.
        PaidGateway.set(false);
    }

    /** Registers a fresh user of state 1492 (password "secret12"); logIn also stores it as the app's login does. */
    private void register(boolean logIn) {
        // A ten-digit number starting with 7, from the clock: nanoTime/1000 = 123456789012 gives
        // 456789012 mod 1e9, so "7456789012". It is also the user's email prefix and login name.
        mobile = String.format("7%09d", (System.nanoTime() / 1000) % 1000000000L);
        // The new id is read from user_details[0].customer_id; the password is sent as its md5, as
        // the app sends it.
        uid = server.call("addSocialUser", q("customer_name", "Cart Tester", "customer_email", mobile + "@cart.example",
                "customer_contact_no", mobile, "customer_password", Utility.md5("secret12"), "customer_state", "1492"))
                .optJSONArray("user_details").optJSONObject(0).optString("customer_id");
        if (logIn) {
            // Stores id, state, name and phone the way a login does, so the screens treat the test
            // as logged in without going through LoginActivity.
            Utility.setuserid(ctx, uid);
            Utility.setuserstateid(ctx, "1492");
            Utility.setusername(ctx, "Cart Tester");
            Utility.setuserphone(ctx, mobile);
        }
    }

    private String address(String name) {
        // Adds a delivery address of type D for the current user and returns its new id, which the
        // bill's intent later carries.
        return server.call("addUserAddress", q("user_id", uid, "user_address_type", "D", "user_address_name", name, "user_address_mobile",
                mobile, "user_address_1", "1 Hill Road", "user_address_2", "Bandra", "user_address_state_id", "1492",
                "user_address_city", "Mumbai", "user_address_postalcode", "400050")).optString("user_address_id");
    }

    private void add(String owner, String who, String product, String qty) {
        // owner is "device_id" for a guest cart or "user_id" for a user's; the server must answer
        // status "1".
        assertEquals("1", server.call("addCart", q(owner, who, "product_id", product, "cart_product_qty", qty)).optString("status"));
    }

    private static String texts(Activity a) {
        return Screens.texts(a.getWindow().getDecorView());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static View row(Activity a, int list, int i) {
        // getChildAt indexes only the rows laid out on screen, hence the tall screen qualifiers on
        // this class.
        return ((ListView) a.findViewById(list)).getChildAt(i);
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void dialogYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Activity nextWhenStarted(Activity a) {
        // For screens that start the next one only after a background answer; Screens.next alone
        // would fail at once.
        Screens.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return Screens.next(a);
    }

    @Test
    public void myCartTotalsQuantityLoginAndProceed() {
        register(false);
        add("device_id", device, "1", "2"); // 30 + 12%, no discount
        add("device_id", device, "2", "1"); // 45 + 12%, 10% off
        add("device_id", device, "3", "1"); // 112 incl. 12% = 100, Rs 10 off
        MainActivity main = Screens.start(MainActivity.class, null);
        click(main, R.id.iv_cart);
        Activity cart = Screens.next(main);
        // 2×30×1.12 = 67.20, 45×0.9×1.12 = 45.36 and (100−10)×1.12 = 100.80, summing to 213.36.
        // The subtotal is 60+45+100 = 205, discounts 4.50+10 = 14.50, and tax 12% of 190.50 =
        // 22.86.
        Screens.await(() -> texts(cart).contains("Rs 213.36"));
        String t = texts(cart);
        assertTrue(t, t.contains("Paracetamol 500mg Tablets") && t.contains("Discount 10.0%") && t.contains("Flat Discount Rs. 10.0"));
        assertTrue(t, t.contains("Rs 205.00\n") && t.contains("Rs 14.50\n") && t.contains("IGST@12.0%\nRs 22.86") && !t.contains("CGST"));
        assertTrue(t, t.contains("Rs 67.20") && t.contains("Rs 45.36") && t.contains("Rs 100.80"));

        // Raises the first product to 3: 90×1.12 = 100.80, so the total becomes
        // 100.80+45.36+100.80 = 246.96.
        row(cart, R.id.list_mycart, 0).findViewById(R.id.ibplus).performClick();
        Screens.await(() -> "cart updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", server.call("getCartList", q("device_id", device)).optJSONArray("cart_details").optJSONObject(0).optString("cart_product_qty"));
        assertTrue(texts(cart).contains("Rs 246.96"));

        // The guest's checkout opens LoginActivity; after logging in, the app shows the user's
        // cart.
        click(cart, R.id.tvproceedtocheckout); // a guest logs in first
        Activity login = Screens.next(cart);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.etusername)).setText(mobile);
        ((EditText) login.findViewById(R.id.etpassword)).setText("secret12");
        click(login, R.id.blogin);
        Activity userCart = nextWhenStarted(login);
        assertTrue(userCart instanceof MyCart);
        Screens.await(() -> texts(userCart).contains("Rs 246.96"));
        // A logged-in user with a state gets the 12% split into CGST and SGST: 12% of 220.50 is
        // 26.46, so 13.23 each, where the guest got one IGST line.
        assertTrue(texts(userCart), texts(userCart).contains("CGST@6.0%\nRs 13.23\nSGST@6.0%\nRs 13.23"));
        click(userCart, R.id.tvproceedtocheckout);
        assertTrue(Screens.next(userCart) instanceof DeliveryAddressActivity);
        // Proceeding stores the final total that the summary and bill screens later read.
        assertEquals(246.96, Double.parseDouble(Utility.getorderfinalamount(ctx)), 0.001);
    }

    @Test
    public void myCartStockDialogRemoveAndEmptyCart() {
        add("device_id", device, "10", "3"); // stock 3
        // Paused right after resume, so the cart answer is delivered while the screen is paused;
        // it is then resumed to check that those results show.
        ActivityController<MyCart> c = Robolectric
                .buildActivity(MyCart.class, null).create().start().postCreate(null).resume().pause(); // paused while its cart loads
        MyCart cart = c.get();
        Screens.await(() -> cart.findViewById(R.id.tvproceedtocheckout).getVisibility() == View.VISIBLE);
        c.resume().visible();
        Screens.await(() -> texts(cart).contains("Infant Cereal"));
        // The quantity already equals the stock of 3, so asking for one more brings up the dialog
        // instead of a cart update.
        row(cart, R.id.list_mycart, 0).findViewById(R.id.ibplus).performClick();
        Screens.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("We are unable to supply that much of quantity right now.. :(", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        row(cart, R.id.list_mycart, 0).findViewById(R.id.llremove).performClick();
        assertEquals("Do want to remove this item from cart ?", dialogText());
        // Confirming the removal restarts the cart screen; the server cart is then empty (status
        // "0"), and only "Continue shopping" is offered.
        dialogYes();
        Activity again = nextWhenStarted(cart);
        assertEquals("0", server.call("getCartList", q("device_id", device)).optString("status"));
        Screens.await(() -> texts(again).contains("Continue shopping"));
        assertFalse(texts(again).contains("Proceed to checkout"));
    }

    /**
     * On a short screen, most rows are never drawn before checkout.
     */
    @Test
    @Config(qualifiers = "w411dp-h400dp") // room for about one row: the others are not drawn before checkout
    public void myCartCheckoutCountsRowsNotYetDrawn() {
        register(true);
        add("user_id", uid, "1", "2");
        add("user_id", uid, "2", "1");
        add("user_id", uid, "3", "1");
        MyCart cart = Screens.start(MyCart.class, null);
        Screens.await(() -> cart.findViewById(R.id.tvproceedtocheckout).getVisibility() == View.VISIBLE);
        click(cart, R.id.tvproceedtocheckout);
        // The stored amount still counts every row, the ones not drawn included: 213.36, as in the
        // first test.
        assertEquals(213.36, Double.parseDouble(Utility.getorderfinalamount(ctx)), 0.001);
    }

    @Test
    public void myCartFetchFailureShowsOneFooterAndOneMessage() {
        // Every request fails here, so the cart shows its empty footer and the failure toast.
        StandIn.unreachable();
        MyCart cart = Screens.start(MyCart.class, null);
        Screens.await(() -> texts(cart).contains("Continue shopping"));
        Screens.afterTasks(); // the task's own end arrives too
        // Restored before the checks, so a failing check still leaves the proxy pointing at the
        // server for the tests after it.
        StandIn.up();
        assertEquals(1, ((ListView) cart.findViewById(R.id.list_mycart)).getFooterViewsCount());
        assertEquals("Sorry!! sever not responding..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deliveryAddressesAddDefaultAndContinue() {
        register(true);
        // Shown on the summary at the end as "Rs 99.50".
        Utility.setorderfinalamount(ctx, "99.5");
        Activity list = Screens.start(DeliveryAddressActivity.class, null);
        Screens.await(() -> texts(list).contains("No delivery address yet"));
        // A field, since the loop replaces the current list screen and lambdas may only use
        // variables that are not reassigned.
        lastList = list;
        for (String name : new String[]{"Home", "Office"}) {
            Activity current = lastList;
            click(current, R.id.baddnewaddress);
            Activity add = Screens.next(current);
            // The list screen opens the add screen with setaddress "N"; the summary opens it with
            // "Y".
            assertEquals("N", add.getIntent().getStringExtra("setaddress"));
            // The form is used only once the state list has been loaded into the spinner.
            Screens.await(() -> ((Spinner) add.findViewById(R.id.spstate)).getAdapter() != null);
            if (name.equals("Home")) { // its fields are checked first
                // Submitting the empty form marks the name field as required and opens no screen.
                click(add, R.id.baddaddress);
                assertEquals("This field is required", String.valueOf(((EditText) add.findViewById(R.id.etname)).getError()));
            }
            for (Object[] f : new Object[][]{{R.id.etname, name}, {R.id.etmobile, mobile}, {R.id.etaddressline1, "5 Lake View"},
                    {R.id.etaddressline2, "Kothrud"}, {R.id.etaddresscity, "Pune"}, {R.id.etaddresspostalcode, "411038"}})
                ((EditText) add.findViewById((Integer) f[0])).setText((String) f[1]);
            click(add, R.id.baddaddress);
            // Saving starts the list screen again; each name then shows with two spaces and the
            // mobile.
            lastList = nextWhenStarted(add);
            Activity shown = lastList;
            Screens.await(() -> texts(shown).contains(name + "  " + mobile));
        }
        // The save reached the server through the https mapping in StandIn.
        assertEquals("https", server.scheme("addUserAddress"));
        String t = texts(lastList);
        // "Default" follows the default row's name; after two saves the order is Home, Office,
        // Default, so the newest address is the default.
        assertTrue(t, t.indexOf("Office") < t.indexOf("Default") && t.indexOf("Home") < t.indexOf("Office")); // the new one is the default
        ListView lv = lastList.findViewById(R.id.listaddress);
        // Tapping the first row, Home, makes it the default on the server; the wait checks
        // showDefaultAddress, then the list redraws with Default before Office.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Screens.await(() -> "Home".equals(server.call("showDefaultAddress", q("user_id", uid, "user_address_type", "D"))
                .optJSONArray("user_address").optJSONObject(0).optString("user_address_name")));
        Activity listed = lastList;
        Screens.await(() -> texts(listed).contains("Default") && texts(listed).indexOf("Default") < texts(listed).indexOf("Office"));

        click(lastList, R.id.bcontinueaddress);
        // The summary shows the default address, Home, with its joined lines and the amount stored
        // above.
        Activity summary = Screens.next(lastList);
        Screens.await(() -> "Home".equals(((TextView) summary.findViewById(R.id.tvname)).getText().toString()));
        assertTrue(texts(summary), texts(summary).contains("5 Lake View, Kothrud, Pune, "));
        assertTrue(texts(summary).contains("Rs 99.50"));
    }

    private Activity lastList;

    @Test
    public void orderSummaryWithoutAddressThenStockRemoval() {
        register(true);
        Utility.setorderfinalamount(ctx, "630.0");
        Activity summary = Screens.start(OrderSummeryActivity.class, null);
        // With no address, the summary opens the add screen itself, prefilled with the user's
        // name, mobile and the state of id 1492.
        Activity add = nextWhenStarted(summary); // no address yet: add one, prefilled from the user
        assertEquals("Y", add.getIntent().getStringExtra("setaddress"));
        Screens.await(() -> ((Spinner) add.findViewById(R.id.spstate)).getAdapter() != null);
        assertEquals("Cart Tester", ((EditText) add.findViewById(R.id.etname)).getText().toString());
        assertEquals(mobile, ((EditText) add.findViewById(R.id.etmobile)).getText().toString());
        assertEquals("Maharashtra", ((Spinner) add.findViewById(R.id.spstate)).getSelectedItem());

        String addressId = address("Home");
        add("user_id", uid, "10", "3");
        add("device_id", device, "10", "3");
        server.call("addCart", q("user_id", uid, "product_id", "6", "cart_product_qty", "1", "product_attributes",
                "[{\"product_attr_val_id\":\"2\"},{\"product_attr_val_id\":\"5\"}]"));
        // Logging in with this device id merges the guest cart into the user's: product 10 becomes
        // 3+3 = 6 against a stock of 3, next to product 6 with its two attribute values.
        server.call("login", q("user_email_phone", mobile, "user_password", Utility.md5("secret12"), "device_id", device)); // merged: 6 of 3
        Activity summary2 = Screens.start(OrderSummeryActivity.class, null);
        Screens.await(() -> texts(summary2).contains("Rs 630.00"));
        click(summary2, R.id.bproceed);
        Screens.await(() -> ShadowDialog.getLatestDialog() != null);
        // Checkout is refused with a list of the items over stock and the quantity available.
        assertEquals("Following Items are out of stock : \n1. Infant Cereal 300g (only 3 available)", dialogText());
        assertEquals("https", server.scheme("checkFinalCheckout"));
        dialogYes();
        // Confirming opens LastCheckoutMyCart with product 10 cut to its stock of 3, on the screen
        // and on the server.
        Activity last = nextWhenStarted(summary2);
        assertTrue(last instanceof LastCheckoutMyCart);
        Screens.await(() -> texts(last).contains("Proceed to checkout"));
        assertEquals("https", server.scheme("getCartList"));
        assertEquals("3", ((TextView) row(last, R.id.list_mycart, 0).findViewById(R.id.tvquantity)).getText().toString());
        assertEquals("3", server.call("getCartList", q("user_id", uid)).optJSONArray("cart_details").optJSONObject(0).optString("cart_product_qty"));
        assertTrue(texts(last), texts(last).contains("Size:100 g, Fragrance:Aloe Vera\n"));
        // Lowers product 10 from 3 to 2, which the server confirms.
        row(last, R.id.list_mycart, 0).findViewById(R.id.ibminus).performClick();
        Screens.await(() -> "cart updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", server.call("getCartList", q("user_id", uid)).optJSONArray("cart_details").optJSONObject(0).optString("cart_product_qty"));

        click(last, R.id.tvproceedtocheckout);
        Activity summary3 = Screens.next(last);
        Screens.await(() -> texts(summary3).contains("Home"));
        // The summary total must match the cart footer's final total, since the summary shows the
        // amount the cart stored.
        assertEquals(((TextView) last.findViewById(R.id.tvfooterfinaltotal)).getText().toString(), ((TextView) summary3.findViewById(R.id.tvtotalamount)).getText().toString());
        click(summary3, R.id.bproceed);
        Activity bill = nextWhenStarted(summary3);
        assertTrue(bill instanceof CheckoutUnpaidBill);
        // The bill receives the id of the address shown on the summary.
        assertEquals(addressId, bill.getIntent().getStringExtra("billing_address_id"));
    }

    @Test
    public void failedLoadsShowTheFormAndOneError() {
        register(true);
        StandIn.unreachable();
        Activity add = Screens.start(DeliveryAddressAddActivity.class, null);
        Screens.await(() -> add.findViewById(R.id.add_delivery_form).getVisibility() == View.VISIBLE);
        // The toasts shown so far are counted, so that the cart screen below is seen to add
        // exactly one.
        int toasts = ShadowToast.shownToastCount();
        Activity last = Screens.start(LastCheckoutMyCart.class, null);
        Screens.await(() -> ShadowToast.shownToastCount() > toasts);
        // Waits for the task's late delivery, so a second toast or footer would be caught.
        Screens.afterTasks(); // the cart request has handed back its result
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(1, ((ListView) last.findViewById(R.id.list_mycart)).getFooterViewsCount());
        StandIn.up();
    }

    @Test
    public void lastCheckoutCartLoadedWhilePausedShowsOnResume() {
        register(true);
        add("user_id", uid, "1", "2");
        CompletableFuture<Void> paused = new CompletableFuture<>();
        // AsyncTask runs one task at a time, so the cart load queues behind this task, which
        // blocks until the screen is paused.
        AsyncTask.execute(paused::join); // the cart load waits behind this until the screen is paused
        ActivityController<LastCheckoutMyCart> c = Robolectric.buildActivity(LastCheckoutMyCart.class).setup().pause();
        paused.complete(null);
        Activity last = c.get();
        Screens.await(() -> last.findViewById(R.id.tvproceedtocheckout).getVisibility() == View.VISIBLE); // both pages answered
        c.resume();
        assertTrue(texts(last), texts(last).contains("Paracetamol 500mg Tablets") && texts(last).contains("Rs 67.20"));
    }

    @Test
    public void billUnpaidThenPaidPlacesTheOrder() {
        register(true);
        String addressId = address("Home");
        // 2×30 = 60 at 12% gives 7.20 tax, 3.60 each as CGST and SGST, and a line total of 67.20.
        add("user_id", uid, "1", "2"); // 12%
        // (240−25) = 215 at 18% gives 38.70 tax, 19.35 each, and 253.70; with the line above the
        // total is 320.90, stored on the next line.
        add("user_id", uid, "7", "1"); // 240 + 18%, Rs 25 off
        Utility.setorderfinalamount(ctx, "320.9");
        Intent intent = new Intent(ctx, CheckoutUnpaidBill.class).putExtra("billing_address_id", addressId);
        Activity bill = Screens.start(CheckoutUnpaidBill.class, intent);
        Screens.await(() -> texts(bill).contains("Rs 320.90"));
        String t = texts(bill);
        assertTrue(t, t.contains("Status: Unpaid\nHome\n1 Hill Road, Bandra, Mumbai, Maharashtra") && t.contains("Pay Rs 320.90"));
        // The subtotal 60+240 = 300, the tax 7.20+38.70 = 45.90, and the discount 25.
        assertTrue(t, t.contains("Rs 300.00\n") && t.contains("Rs 45.90\n") && t.contains("Rs 25.00\n") && t.contains("Rs 253.70"));
        assertTrue(t, t.contains("CGST@6.0%\nRs 3.60\nSGST@6.0%\nRs 3.60\nCGST@9.0%\nRs 19.35\nSGST@9.0%\nRs 19.35"));

        // The gateway answers 503, so the failure screen opens and continuing leads back to MyCart
        // with both items kept.
        click(bill, R.id.bpay); // the gateway answers unpaid
        Activity failed = Screens.next(bill);
        assertTrue(texts(failed), texts(failed).contains("Payment failed\nError code: 503 Description: Payment gateway not available"));
        click(failed, R.id.bpaymentcontinue);
        assertEquals(MyCart.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, server.call("getCartList", q("user_id", uid)).optJSONArray("cart_details").length());

        // Once the gateway reports paid, the order is placed: the status screen leads to
        // OrderHistoryList, the cart is empty, and the order list holds a Pending order with a TXN
        // reference.
        PaidGateway.set(true);
        Activity bill2 = Screens.start(CheckoutUnpaidBill.class, intent);
        Screens.await(() -> texts(bill2).contains("Rs 320.90"));
        click(bill2, R.id.bpay);
        Activity paid = nextWhenStarted(bill2);
        assertTrue(paid instanceof PaymentStatus);
        assertTrue(texts(paid), texts(paid).contains("Payment successful\nYour order is placed.\nView my orders"));
        click(paid, R.id.bpaymentcontinue);
        assertEquals(OrderHistoryList.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", server.call("getCartList", q("user_id", uid)).optString("status"));
        JSONObject order = server.call("showOredreList", q("user_id", uid, "offset", "0"));
        assertTrue(order.toString(), order.toString().contains("Pending") && order.toString().contains("TXN"));
    }

    @Test
    public void connectionErrorText() {
        // toString joins "Error code: " plus the code and " Description: " plus the message,
        // leaving out each part whose value is empty.
        ConnectionError e = new ConnectionError();
        assertEquals("", e.toString());
        e.setCode("503");
        assertEquals("Error code: 503", e.toString());
        e.setMsg("down");
        assertEquals("Error code: 503 Description: down", e.toString());
        e.setCode("");
        assertEquals(" Description: down", e.toString());
    }
}
