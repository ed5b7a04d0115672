/*
 * Robolectric tests drive the shopping screens end to end: home, the navigation drawer,
 * categories, the product list, product detail, FAQ, reviews and search. Each test runs against
 * the BackendServer that StandIn.up() returns. Screens are opened through Screens.start or an
 * ActivityController, followed from screen to screen with Screens.next on the started Intents, and
 * read with the recursive find and text helpers once a Screens.await condition holds. Each test
 * instance sets its own ANDROID_ID so its cart lines can be read back and deleted by device_id.
 * Several tests pause a screen before its request returns and check that the result appears after
 * resume.
 */
package fenritro.com.fenritro.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.Screens;
import fenritro.com.fenritro.StandIn;
import fenritro.com.fenritro.autosliding_pager.AutoScrollViewPager;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.notification.ActivityNotification;
import fenritro.com.fenritro.profile.LoginActivity;
import fenritro.com.fenritro.searchbarsupport.widgets.MaterialSearchView;
import fenritro.stub.BackendServer;

import static fenritro.com.fenritro.Screens.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping screens, reached from MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class ShopTest {
    /**
     * Handle used by cartQty and by tests that call backend actions such as deleteCart,
     * addSocialUser and getCartList directly.
     */
    BackendServer server;
    /**
     * JUnit builds a new instance per test, so each test gets its own id from the nanosecond clock
     * and its cart is kept apart from other tests and runs.
     */
    String device = "shop-test-" + System.nanoTime();

    @Before
    public void up() {
        // Runs before every test; the offline test calls StandIn.up() again to restore the server
        // after StandIn.unreachable().
        server = StandIn.up();
        // The secure ANDROID_ID is set to the test's device id, which cartQty and deleteCart then
        // pass as device_id to read or remove the app's cart lines.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    // ------------------------------------------------------------------ helpers

    static View find(View root, Predicate<View> p) {
        // Searches depth first and skips any view that is not VISIBLE together with its whole
        // subtree, so GONE or INVISIBLE matches are never returned. It returns the first match in
        // child order, or null if there is none.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (p.test(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), p);
                if (v != null) return v;
            }
        return null;
    }

    static TextView text(View root, String s) {
        // The whole text must match exactly, so "Products" does not match a "Latest Products"
        // title.
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(s));
    }

    /** The ancestor of v that is a direct child of list (a row). */
    static View row(View v, View list) {
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /**
     * Imitates an upward finger drag at the horizontal centre: down at 80% of the height, ten
     * moves 50 ms apart, and up at 20% after 600 ms. On a 1000 px tall view, for example, the
     * finger moves from 800 to 200 in steps of 60.
     */
    static void drag(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, from = v.getHeight() * 0.8f, to = v.getHeight() * 0.2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, android.view.MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 600, android.view.MotionEvent.ACTION_UP, x, to, 0));
    }

    /**
     * The "Discounted Products" row is what the tests take as the sign that the home screen has
     * finished loading.
     */
    static MainActivity home() {
        MainActivity a = Screens.start(MainActivity.class, new Intent());
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(rv, "Discounted Products") != null);
        return a;
    }

    static ProductDetailFull detail(Activity from) {
        // Waits until the detail layout is visible and the product name is filled in, so callers
        // read a loaded screen and not the spinner.
        ProductDetailFull d = (ProductDetailFull) Screens.next(from);
        Screens.await(() -> d.findViewById(R.id.lldetail).getVisibility() == View.VISIBLE
                && ((TextView) d.findViewById(R.id.tvproductname)).length() > 0);
        return d;
    }

    static String started(Activity a) {
        // Peeks without consuming the Intent, so a later getNextStartedActivity or Screens.next
        // still finds it; returns null when nothing has been started.
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    // ------------------------------------------------------------------ home

    @Test
    public void homeShowsBannerCategoriesAndRowsAndOpensThem() throws Exception {
        // Pausing right after resume puts home behind another screen before its data has arrived.
        ActivityController<MainActivity> c = Robolectric
                .buildActivity(MainActivity.class, new Intent()).create().start().postCreate(null).resume().pause(); // a screen opens over home as it loads
        RecyclerView rv = c.get().findViewById(R.id.my_recycler_view);
        Screens.await(() -> rv.getAdapter() != null); // the load is shown while home is paused
        MainActivity a = c.resume().visible().get();
        Screens.await(() -> text(rv, "Discounted Products") != null);
        // Once the load has shown, the progress view is GONE.
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        String t = Screens.texts(rv);
        // The category names must appear in this order, one after another, in the list's text.
        assertTrue(t, t.contains("Categories\nMedicines\nPersonal Care\nBaby Care\nHealth Devices\nWellness"));
        assertTrue(t, t.contains("Latest Products") && t.contains("Popular Products"));
        // Ibuprofen Rs 45.00, 10% off: the struck sale price, the discounted price and the discount text
        TextView ibu = text(rv, "Ibuprofen 400mg Tablets");
        // The card's text is read from the title's parent. Rs 45.00 less 10% gives the Rs 40.50
        // shown beside the struck price.
        String card = Screens.texts((View) ibu.getParent());
        assertTrue(card, card.contains("Rs 40.50") && card.contains("Rs 45.00") && card.contains("10% off"));
        TextView wipes = text(rv, "Baby Wipes (Pack of 72)"); // a card holds a two-line title whole
        // A title that wraps needs at least twice the line height.
        assertTrue(wipes.getHeight() >= 2 * wipes.getLineHeight());
        AutoScrollViewPager pager = a.findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() > 1);
        // The tab strip has one tab per banner page.
        assertEquals(pager.getAdapter().getCount(), ((android.support.design.widget.TabLayout) a.findViewById(R.id.tab_layout)).getTabCount());
        long t0 = System.currentTimeMillis();
        Screens.await(() -> System.currentTimeMillis() > t0 + 1500); // Glide's images arrive
        Screens.screenshot(a, "home");
        // After 3.1 s of main-looper time, the auto-scrolling banner is expected to have moved
        // from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, pager.getCurrentItem());

        // row() climbs from the title to its row, so the "more" button clicked belongs to that row
        // and not to another.
        row(text(rv, "Latest Products"), rv).findViewById(R.id.btnMore).performClick();
        ProductList list = (ProductList) Screens.next(a);
        // The Latest row opens the list with "Newest" as its selected type.
        assertEquals("Newest", Utility.getTempSelectedType(list));
        com.etsy.android.grid.StaggeredGridView lv = list.findViewById(R.id.list_product);
        Screens.await(() -> lv.getAdapter().getCount() > 0);

        ((View) text(rv, "Medicines").getParent()).performClick();
        // Taking the category Intent here leaves the product tap's Intent as the next one for
        // detail().
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("category_id"));
        ((View) ibu.getParent()).performClick();
        ProductDetailFull d = detail(a);
        assertEquals("Ibuprofen 400mg Tablets", ((TextView) d.findViewById(R.id.tvproductname)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h300dp") // short enough that the category row scrolls out of the list's cache
    public void homeCategoryRowKeepsOneSpacingWhenScrolledBack() {
        MainActivity a = Screens.start(MainActivity.class, new Intent());
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(rv, "Categories") != null);
        for (int dy : new int[]{100, -100}) // scrolled down to the end and back: the category row is bound again
            for (int i = 0; i < 30; i++) rv.scrollBy(0, dy);
        // After scrolling 30 × 100 px down and back, the category row has been bound again, and
        // exactly one ItemDecoration must remain on its inner list.
        assertEquals(1, ((RecyclerView) row(text(rv, "Categories"), rv).findViewById(R.id.recycler_view_list)).getItemDecorationCount());
    }

    // ------------------------------------------------------------------ drawer

    @Test
    public void drawerForGuestThenUserAfterLogin() {
        // The activity is resumed but not yet visible, so the drawer is opened and then closed by
        // back before home has loaded.
        ActivityController<MainActivity> c = Robolectric
                .buildActivity(MainActivity.class, new Intent()).create().start().postCreate(null).resume();
        DrawerLayout drawer = c.get().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        c.get().onBackPressed(); // back closes the drawer while home still loads
        MainActivity a = c.visible().get();
        Screens.await(() -> text(a.findViewById(R.id.my_recycler_view), "Discounted Products") != null);
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = a.findViewById(R.id.nav_view);
        String header = Screens.texts(nav.getHeaderView(0));
        // A guest's header shows "Guest" and the app name; only the login item is visible, not
        // logout.
        assertTrue(header, header.contains("Guest") && header.contains("ShopApp"));
        Menu menu = nav.getMenu();
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertTrue(!menu.findItem(R.id.nav_logout).isVisible());
        // Privacy policy, feedback and WhatsApp contact each show only a toast with the item's
        // title in this run.
        menu.performIdentifierAction(R.id.nav_privacypolicy, 0);
        assertEquals("Privacy policy", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.nav_feedback, 0);
        assertEquals("Feedback", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.nav_contact_at_whatsapp, 0);
        assertEquals("Contact", ShadowToast.getTextOfLatestToast());
        // The notification and cart icons start their screens without asking the guest to log in.
        a.findViewById(R.id.ivnotification).performClick();
        assertEquals(ActivityNotification.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.iv_cart).performClick();
        assertEquals(MyCart.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a guarded item sends the guest to log in, and the login comes back to the home screen
        menu.performIdentifierAction(R.id.nav_myorder, 0);
        // The screen to return to after login is stored as "MainActivity" when the guarded item is
        // tapped.
        assertEquals("MainActivity", Utility.getonsuccess(a));
        LoginActivity login = (LoginActivity) Screens.next(a);
        ((EditText) login.findViewById(R.id.etusername)).setText("9876543210");
        ((EditText) login.findViewById(R.id.etpassword)).setText("secret12");
        // A successful login starts MainActivity again; started() peeks at it so that Screens.next
        // can still take it.
        login.findViewById(R.id.blogin).performClick();
        Screens.await(() -> MainActivity.class.getName().equals(started(login)));
        MainActivity user = (MainActivity) Screens.next(login);
        NavigationView nav2 = user.findViewById(R.id.nav_view);
        header = Screens.texts(nav2.getHeaderView(0));
        // The new home's header shows the user's name, number and email, and logout replaces
        // login.
        assertTrue(header, header.contains("Asha Patil") && header.contains("9876543210") && header.contains("asha@example.com"));
        assertTrue(nav2.getMenu().findItem(R.id.nav_logout).isVisible());
        assertTrue(!nav2.getMenu().findItem(R.id.nav_login).isVisible());
    }

    // ------------------------------------------------------------------ category

    @Test
    public void categoryShowsSubCategoriesAndProductsAndEmptyOneShowsNothing() {
        MainActivity a = home();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        ((View) text(rv, "Medicines").getParent()).performClick();
        // Tapping a top category opens a SubCategory that lists its subcategories above a
        // "Products" row.
        SubCategory sub = (SubCategory) Screens.next(a);
        RecyclerView srv = sub.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(srv, "Products") != null);
        String t = Screens.texts(srv);
        assertTrue(t, t.contains("Pain Relief") && t.contains("Cold & Cough") && t.contains("Vitamins")
                && t.contains("Paracetamol 500mg Tablets"));
        ((View) text(srv, "Pain Relief").getParent()).performClick();
        // A subcategory opens a further SubCategory screen for its own products.
        SubCategory pain = (SubCategory) Screens.next(sub);
        RecyclerView prv = pain.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(prv, "Products") != null);
        row(text(prv, "Products"), prv).findViewById(R.id.btnMore).performClick();
        ProductList list = (ProductList) Screens.next(pain);
        // The list keeps the tapped subcategory's id, "11", as its selected category.
        assertEquals("11", Utility.getTempSelectedCategory(list));
        com.etsy.android.grid.StaggeredGridView lv = list.findViewById(R.id.list_product);
        Screens.await(() -> lv.getAdapter().getCount() > 1);
        assertTrue(Screens.texts(lv).contains("Paracetamol 500mg Tablets"));

        // Wellness holds only the empty Herbal Teas: it shows no rows and no error
        ((View) text(rv, "Wellness").getParent()).performClick();
        SubCategory well = (SubCategory) Screens.next(a);
        RecyclerView wrv = well.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(wrv, "Herbal Teas") != null);
        ((View) text(wrv, "Herbal Teas").getParent()).performClick();
        // The toast count is taken before the empty category loads, so any error toast would raise
        // it.
        int toasts = ShadowToast.shownToastCount();
        SubCategory teas = (SubCategory) Screens.next(well);
        Screens.await(() -> teas.findViewById(R.id.my_recycler_view) != null
                && ((RecyclerView) teas.findViewById(R.id.my_recycler_view)).getAdapter() != null);
        // An empty result leaves the list with an adapter but no text in any row.
        assertEquals("", Screens.texts(teas.findViewById(R.id.my_recycler_view)));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void categoryPausedWhileLoadingShowsItsProductsOnResume() {
        // SubCategory is built directly with category "1" so that it can be paused before its
        // first result.
        ActivityController<SubCategory> c = Robolectric
                .buildActivity(SubCategory.class, new Intent().putExtra("category_id", "1")).create().start().resume();
        c.pause(); // before its first result, e.g. the notification screen opened
        // The activity's adapter field is read directly to see the load finish while the screen is
        // paused.
        Screens.await(() -> c.get().adapter != null);
        c.resume().visible();
        RecyclerView srv = c.get().findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(srv, "Products") != null);
        // After resume, the products appear and the progress view is GONE.
        assertEquals(View.GONE, c.get().findViewById(R.id.progress).getVisibility());
    }

    // ------------------------------------------------------------------ product list

    @Test
    public void productListPagesSortsAddsToCartAndFilters() {
        MainActivity a = home();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        // The Popular row's Intent is built into a controller with setup(), so the test can pause
        // and resume the list itself.
        row(text(rv, "Popular Products"), rv).findViewById(R.id.btnMore).performClick();
        ActivityController<ProductList> c =
                Robolectric.buildActivity(ProductList.class, shadowOf(a).getNextStartedActivity()).setup();
        ProductList list = c.get();
        com.etsy.android.grid.StaggeredGridView lv = list.findViewById(R.id.list_product);
        // 14 products: 10 on the first page, the other 4 load when the end is reached
        Screens.await(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == 10);
        c.pause().resume(); // a product opens over the list and the user comes back
        // Each round drags once and advances the looper 50 ms, and the rounds stop once the second
        // page brings the count to 14.
        Screens.await(() -> {
            drag(lv); // a finger drags the grid up until its end shows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return lv.getAdapter().getCount() - lv.getFooterViewsCount() == 14;
        });


        // Opens the sort dialog and picks the option at position 3 in its list.
        list.findViewById(R.id.llsort).performClick();
        android.support.v7.app.AlertDialog sort = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 3, 3);
        // A chosen sort colours the sort label with colorPrimaryDark.
        assertEquals(list.getColor(R.color.colorPrimaryDark), ((TextView) list.findViewById(R.id.tvsort)).getCurrentTextColor());
        // The re-sorted list loads again from its first page of 10 products.
        Screens.await(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == 10 && lv.getChildCount() > 0);
        // "Blood Pressure Monitor" comes first under the chosen sort.
        assertEquals("Blood Pressure Monitor", ((ProductList.ProductItem) lv.getAdapter().getItem(0)).product_title);
        for (int i = 0; i < lv.getChildCount(); i++) { // reused rows: a struck price only beside a sale price
            TextView price = lv.getChildAt(i).findViewById(R.id.tvPrice);
            if (price != null)
                assertEquals(price.getText().toString(), (price.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0,
                        lv.getChildAt(i).findViewById(R.id.tvDiscountPrice).getVisibility() == View.VISIBLE);
        }

        // The stepper starts at 1, so plus, minus, plus leaves a quantity of 2.
        View first = lv.getChildAt(0);
        first.findViewById(R.id.ibplus).performClick();
        first.findViewById(R.id.ibminus).performClick();
        first.findViewById(R.id.ibplus).performClick();
        assertEquals("2", ((TextView) first.findViewById(R.id.tvquantity)).getText().toString());
        first.findViewById(R.id.tvaddtocart).performClick();
        // The cart icon's content description holds the number of cart lines. It stays "1" after
        // the second add, because that add raises the line's quantity instead of adding a new
        // line.
        Screens.await(() -> "1".equals(list.findViewById(R.id.iv_cart).getContentDescription()));
        first.findViewById(R.id.tvaddtocart).performClick(); // in the local table: updateCartQty to 2 + 1
        // The server's cart for this device must show quantity 3 for product "12", the first row's
        // product.
        Screens.await(() -> "3".equals(cartQty("12")));
        assertEquals("1", list.findViewById(R.id.iv_cart).getContentDescription());

        // On the filter screen, boxes holds the current tab's checkboxes. Checking a box adds a
        // chip to lladdtext, and tapping a chip removes it and unchecks its box.
        list.findViewById(R.id.llfilter).performClick();
        ProductFilter filter = (ProductFilter) Screens.next(list);
        ViewGroup boxes = filter.findViewById(R.id.ll_filter_cat);
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        // Switching to the drug tab keeps the Brand1 chip, so chips from all tabs share one strip.
        filter.findViewById(R.id.tvdrug).performClick();
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        ViewGroup chips = filter.findViewById(R.id.lladdtext);
        // Chips appear in the order their boxes were checked.
        assertEquals("Brand1\nDrug0\n", Screens.texts(chips));
        chips.getChildAt(0).performClick();
        // Tapping the first chip removes Brand1 and leaves Drug0.
        assertEquals("Drug0\n", Screens.texts(chips));
        ((CheckBox) boxes.getChildAt(0)).setChecked(false); // unchecked boxes leave no chip
        filter.findViewById(R.id.tvdrugtype).performClick();
        ((CheckBox) boxes.getChildAt(2)).setChecked(true);
        ((CheckBox) boxes.getChildAt(2)).setChecked(false);
        filter.findViewById(R.id.tvbrand).performClick();
        assertTrue(!((CheckBox) boxes.getChildAt(1)).isChecked()); // its chip was tapped away
        ((CheckBox) boxes.getChildAt(3)).setChecked(true);
        ((CheckBox) boxes.getChildAt(3)).setChecked(false);
        // With every box unchecked or its chip removed, no chip is left.
        assertEquals("", Screens.texts(chips));
        filter.findViewById(R.id.ibclose).performClick();
        assertTrue(filter.isFinishing());
        // Removes this test's cart line for product 12 from the server.
        server.call("deleteCart", q("device_id", device, "product_id", "12"));
    }

    /**
     * Reads this device's cart from the server and returns the quantity text of the first line for
     * the product id. It returns null when there is no such line or no cart_details array.
     */
    String cartQty(String product) {
        JSONArray a = server.call("getCartList", q("device_id", device)).optJSONArray("cart_details");
        for (int i = 0; a != null && i < a.length(); i++)
            if (product.equals(a.optJSONObject(i).optString("cart_product_id"))) return a.optJSONObject(i).optString("cart_product_qty");
        return null;
    }

    static ProductDetailFull open(String productId) {
        Activity a = Screens.start(MainActivity.class, new Intent()); // the app's start, for the back stack
        // Opens the detail screen directly for a product id and waits for the same loaded state as
        // detail().
        ProductDetailFull d = Screens.start(ProductDetailFull.class,
                new Intent(a, ProductDetailFull.class).putExtra("product_id", productId));
        Screens.await(() -> d.findViewById(R.id.lldetail).getVisibility() == View.VISIBLE
                && ((TextView) d.findViewById(R.id.tvproductname)).length() > 0);
        return d;
    }

    static String shown(Activity a, int id) {
        View v = a.findViewById(id);
        // Returns the view's text, or "<hidden>" when the view is GONE or INVISIBLE, so assertions
        // also check that fields are hidden.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "<hidden>";
    }

    // ------------------------------------------------------------------ product detail

    @Test
    public void productDetailShowsTheProductAndAddsToCart() throws Exception {
        MainActivity a = home();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        ((View) text(rv, "Paracetamol 500mg Tablets").getParent()).performClick();
        ProductDetailFull d = detail(a);
        assertEquals("Paracetamol 500mg Tablets", shown(d, R.id.tvproductname));
        assertEquals("Medico", shown(d, R.id.tvbrandname));
        // Paracetamol has no discount, so only the sale price shows and the discount price is
        // hidden.
        assertEquals("Rs 30.00", shown(d, R.id.tvsaleprice));
        assertEquals("<hidden>", shown(d, R.id.tvdiscoutprice));
        assertEquals("Strip of 10", shown(d, R.id.tvunitofmeasurement));
        assertEquals("IN STOCK", shown(d, R.id.tvstockstatus));
        // An in-stock label is green; the out-of-stock test below expects red.
        assertEquals(Color.GREEN, ((TextView) d.findViewById(R.id.tvstockstatus)).getCurrentTextColor());
        assertEquals(View.GONE, d.findViewById(R.id.llshipping).getVisibility());
        // The product's image pager holds three pages.
        assertEquals(3, ((AutoScrollViewPager) d.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("Read More >", shown(d, R.id.ivdescription_open));
        assertEquals(View.GONE, d.findViewById(R.id.lldescription_about).getVisibility());
        // The description stays GONE until its heading is tapped.
        d.findViewById(R.id.lldescription_heading).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.lldescription_about).getVisibility());
        assertTrue(shown(d, R.id.tvproductdescription).startsWith("Paracetamol 500mg Tablets. Genuine"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.cardvideo).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.webview).getVisibility());
        // The video toggle shows the WebView and relabels itself "Close".
        d.findViewById(R.id.tvvideoview).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.webview).getVisibility());
        assertEquals("Close", shown(d, R.id.tvvideoview));
        assertTrue(shown(d, R.id.tvquestion1).startsWith("Q. ") && shown(d, R.id.tvans2).startsWith("Ans. "));
        assertEquals("View all 3 reviews", shown(d, R.id.tvreadmore_review));
        assertTrue(shown(d, R.id.tvreview).length() > 0 && shown(d, R.id.tvreviewname).length() > 0);
        // Both sections are closed again before the screenshot.
        d.findViewById(R.id.lldescription_heading).performClick();
        d.findViewById(R.id.tvvideoview).performClick();
        Screens.screenshot(d, "product-detail");

        // From 1, plus, plus, minus leaves a quantity of 2.
        d.findViewById(R.id.ibplus).performClick();
        d.findViewById(R.id.ibplus).performClick();
        d.findViewById(R.id.ibminus).performClick();
        assertEquals("2", shown(d, R.id.tvquantity));
        d.findViewById(R.id.tvaddtocart).performClick();
        // Adding opens the cart and finishes the detail screen, and the server then holds quantity
        // 2 for product 1.
        Screens.await(() -> MyCart.class.getName().equals(started(d)));
        assertEquals("2", cartQty("1"));
        assertTrue(d.isFinishing());
        server.call("deleteCart", q("device_id", device, "product_id", "1"));
    }

    @Test
    public void attributesPriceTheProductAndOutOfStockShowsTheDialog() {
        // Product "6" has two attribute spinners, Size and Fragrance, whose choices change the
        // price.
        ProductDetailFull d = open("6");
        assertEquals("Size", shown(d, R.id.tv11));
        assertEquals("Fragrance", shown(d, R.id.tv12));
        ((android.widget.Spinner) d.findViewById(R.id.sp11)).setSelection(2); // 100 g: + Rs 60
        // With the Rs 60 size option, the price reads 180.00, so the base price is Rs 120.
        Screens.await(() -> "Rs 180.00".equals(shown(d, R.id.tvsaleprice)));
        // Adding to the cart is refused with a toast that names the first attribute still unset.
        d.findViewById(R.id.tvaddtocart).performClick();
        assertEquals("Please select Fragrance", ShadowToast.getTextOfLatestToast());
        ((android.widget.Spinner) d.findViewById(R.id.sp12)).setSelection(2); // Aloe Vera: + Rs 10
        // Adding the Rs 10 fragrance to 180 gives 190.
        Screens.await(() -> "Rs 190.00".equals(shown(d, R.id.tvsaleprice)));
        d.findViewById(R.id.tvaddtocart).performClick();
        Screens.await(() -> MyCart.class.getName().equals(started(d)));
        // The new cart line is product 6, and its attribute list carries both chosen values.
        JSONObject line = server.call("getCartList", q("device_id", device)).optJSONArray("cart_details").optJSONObject(0);
        assertEquals("6", line.optString("cart_product_id"));
        String attrs = line.optJSONArray("attributes_list").toString();
        assertTrue(attrs, attrs.contains("100 g") && attrs.contains("Aloe Vera"));
        server.call("deleteCart", q("device_id", device, "product_id", "6"));
        // Takes the MyCart Intent off the detail screen's queue.
        shadowOf(d).getNextStartedActivity();

        // Product "4" is out of stock: its label is red, and adding shows a dialog instead of
        // opening the cart, so no cart line is made.
        ProductDetailFull out = open("4");
        assertEquals("OUT OF STOCK", shown(out, R.id.tvstockstatus));
        assertEquals(Color.RED, ((TextView) out.findViewById(R.id.tvstockstatus)).getCurrentTextColor());
        out.findViewById(R.id.tvaddtocart).performClick();
        Screens.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        TextView msg = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("We are unable to supply that much of quantity right now.. :(", msg.getText().toString());
        assertNull(started(out));
        assertNull(cartQty("4"));
    }

    @Test
    public void productDetailPausedWhileLoadingOrOfflineHidesTheSpinner() {
        // Product "2" is built directly and paused before its result arrives.
        ActivityController<ProductDetailFull> c = Robolectric
                .buildActivity(ProductDetailFull.class, new Intent().putExtra("product_id", "2")).create().start().resume();
        c.pause(); // before its result
        Screens.await(() -> ((TextView) c.get().findViewById(R.id.tvproductname)).length() > 0);
        c.resume();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.lldetail).getVisibility());
        // After resume, the detail layout is shown and the progress view is INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.progress).getVisibility());

        StandIn.unreachable(); // no network: the request fails
        // StandIn.up() runs in finally, so later tests get a reachable server even if an assertion
        // here fails.
        try {
            ProductDetailFull off = Screens.start(ProductDetailFull.class, new Intent().putExtra("product_id", "2"));
            // A failed request still hides the spinner and leaves the detail layout visible.
            Screens.await(() -> off.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
            assertEquals(View.VISIBLE, off.findViewById(R.id.lldetail).getVisibility());
        } finally {
            StandIn.up();
        }
    }

    // ------------------------------------------------------------------ FAQ

    @Test
    public void faqListsTheQuestionsAndAProductWithoutFaqShowsNone() {
        ProductDetailFull d = open("1");
        d.findViewById(R.id.tvreadmore_question).performClick();
        // Product "1" has three questions, each shown on the FAQ screen with "Que. : " and "Ans. :
        // " prefixes.
        FAQActivity faq = (FAQActivity) Screens.next(d);
        ListView lv = faq.findViewById(R.id.listView);
        Screens.await(() -> lv.getAdapter() != null && lv.getChildCount() == 3);
        String t = Screens.texts(lv);
        assertTrue(t, t.startsWith("Que. : ") && t.contains("\nAns. : "));

        // Product "2" has no FAQ, so the first question is hidden and its whole card is GONE.
        ProductDetailFull none = open("2");
        assertEquals("<hidden>", shown(none, R.id.tvquestion1));
        assertEquals(View.GONE, none.findViewById(R.id.cardfaq).getVisibility());
    }

    // ------------------------------------------------------------------ reviews

    @Test
    public void reviewsListAndAUserPostsOneAGuestLogsInFirst() {
        ProductDetailFull d = open("1");
        d.findViewById(R.id.tvreadmore_review).performClick();
        // The reviews screen is paused before its list loads and resumed once the adapter is set.
        ActivityController<ReviewActivity> rc = Robolectric.buildActivity(ReviewActivity.class, shadowOf(d).getNextStartedActivity())
                .create().start().resume().pause(); // a screen opens over the reviews as they load
        ListView lv = rc.get().findViewById(R.id.listView);
        Screens.await(() -> lv.getAdapter() != null);
        rc.resume().visible();
        Screens.await(() -> lv.getChildCount() == 3);
        // Once loaded, the three reviews show and the progress view is INVISIBLE.
        assertEquals(View.INVISIBLE, rc.get().findViewById(R.id.progress).getVisibility());
        // A guest who taps to post a review gets an AddReviewActivity that starts login and
        // finishes itself.
        d.findViewById(R.id.bpostreview).performClick();
        AddReviewActivity guest = (AddReviewActivity) Screens.next(d);
        assertEquals(LoginActivity.class.getName(), started(guest));
        assertTrue(guest.isFinishing());

        // The number is 7 followed by nine digits from the nanosecond clock, so each run registers
        // a new user; a remainder of 123456789, for example, gives 7123456789.
        String mobile = String.format("7%09d", System.nanoTime() % 1000000000L);
        // The user is registered on the server with an MD5 hash of the password, and the
        // customer_id comes from the first user_details entry.
        JSONObject u = server.call("addSocialUser", q("customer_name", "Ravi Shop", "customer_email", mobile + "@example.com",
                "customer_contact_no", mobile, "customer_password", Utility.md5("secret12"))).optJSONArray("user_details").optJSONObject(0);
        // setuserid stores the new id, and the screens opened after it act for that user instead
        // of a guest.
        Utility.setuserid(RuntimeEnvironment.getApplication(), u.optString("customer_id"));
        // Product "13" has no reviews, so the first-to-review prompt shows and the review block is
        // GONE.
        ProductDetailFull p = open("13");
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvfirstonetoreview).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.llreview).getVisibility());
        p.findViewById(R.id.bpostreview).performClick();
        AddReviewActivity add = (AddReviewActivity) Screens.next(p);
        // Submitting is refused first without a rating (a toast) and then without text (a field
        // error).
        add.findViewById(R.id.bsubmitreview).performClick();
        assertEquals("Please rate the product", ShadowToast.getTextOfLatestToast());
        ((android.widget.RatingBar) add.findViewById(R.id.rbreviewstars)).setRating(4);
        add.findViewById(R.id.bsubmitreview).performClick();
        assertEquals("This field is required", ((EditText) add.findViewById(R.id.etreview)).getError().toString());
        ((EditText) add.findViewById(R.id.etreview)).setText("Does not leave a white cast");
        add.findViewById(R.id.bsubmitreview).performClick();
        // A posted review starts ProductDetailFull again for product 13, which detail() then
        // loads.
        Screens.await(() -> ProductDetailFull.class.getName().equals(started(add)));
        assertEquals("13", shadowOf(add).peekNextStartedActivity().getStringExtra("product_id"));
        ProductDetailFull back = detail(add);
        assertEquals("Does not leave a white cast", shown(back, R.id.tvreview));
        assertEquals("Ravi Shop", shown(back, R.id.tvreviewname));
        assertEquals(4f, ((android.widget.RatingBar) back.findViewById(R.id.rbrating)).getRating(), 0.01);
        // With a single review, the link reads "View full review" instead of a count.
        assertEquals("View full review", shown(back, R.id.tvreadmore_review));
    }

    // ------------------------------------------------------------------ search

    static Intent search(Activity a, int opener, String key) throws Exception {
        // getDeclaredField looks only in the given class, so each screen passed in must declare
        // mSearchView itself. setAccessible opens the private field.
        Field f = a.getClass().getDeclaredField("mSearchView");
        f.setAccessible(true);
        MaterialSearchView sv =
                (MaterialSearchView) f.get(a);
        // The search view must be attached to the window before the opener is clicked.
        Screens.await(() -> sv.isAttachedToWindow());
        a.findViewById(opener).performClick();
        assertEquals(View.VISIBLE, sv.getVisibility());
        ((EditText) sv.getSearchView()).setText(key);
        // The typed key gets 450 ms of main-looper time before the test waits for suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        ListView list = sv.findViewById(R.id.msv_list);
        Screens.await(() -> list.getAdapter().getCount() > 0);
        // Taps the first suggestion and returns the Intent it started, taking it off the queue.
        list.performItemClick(null, 0, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void searchListsMatchingTitlesAndOpensTheTappedProduct() throws Exception {
        MainActivity a = home();
        // On home, "para" opens product 1 and leaves the search bar visible.
        Intent i = search(a, R.id.ivmagnifier, "para");
        assertEquals("1", i.getStringExtra("product_id"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchbar).getVisibility());
        ProductDetailFull d = Screens.start(ProductDetailFull.class, i);
        Screens.await(() -> "Paracetamol 500mg Tablets".equals(shown(d, R.id.tvproductname)));
        // Searching from the detail screen opens product 6 and finishes that detail screen.
        assertEquals("6", search(d, R.id.ivmagnifier, "cream").getStringExtra("product_id"));
        assertTrue(d.isFinishing());

        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        ((View) text(rv, "Baby Care").getParent()).performClick();
        SubCategory sub = (SubCategory) Screens.next(a);
        assertEquals("14", search(sub, R.id.ivmagnifier, "wipes").getStringExtra("product_id"));
        assertEquals(View.VISIBLE, sub.findViewById(R.id.searchbar).getVisibility());
        row(text(rv, "Latest Products"), rv).findViewById(R.id.btnMore).performClick();
        ProductList list = (ProductList) Screens.next(a);
        // ProductList opens search from its toolsearch view instead of the magnifier.
        assertEquals("11", search(list, R.id.toolsearch, "thermo").getStringExtra("product_id"));
    }

    @Test
    @Config(qualifiers = "w411dp-h480dp")
    public void searchScrolledToItsEndAsksOnlyForTheRowsAfterThoseShown() throws Exception {
        MainActivity a = Screens.start(MainActivity.class, new Intent());
        Field f = MainActivity.class.getDeclaredField("mSearchView");
        f.setAccessible(true);
        MaterialSearchView sv =
                (MaterialSearchView) f.get(a);
        Screens.await(() -> sv.isAttachedToWindow());
        a.findViewById(R.id.ivmagnifier).performClick();
        EditText key = (EditText) sv.getSearchView();
        ListView list = sv.findViewById(R.id.msv_list);
        key.setText("t");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        // The key "t" matches all 14 products in this run.
        Screens.await(() -> list.getAdapter().getCount() == 14);
        key.setText("tx"); // a typo undone at once, then the list dragged to its end before the search reruns
        key.setText("t");
        drag(list);
        drag(list);
        assertEquals(View.VISIBLE, sv.findViewById(R.id.msv_progress).getVisibility()); // the load-more
        Screens.await(() -> sv.findViewById(R.id.msv_progress).getVisibility() == View.GONE);
        // After the load-more ends, the list still holds 14 rows, with nothing added twice.
        assertEquals(14, list.getAdapter().getCount());
        // The last row, at position 13, opens product "14".
        list.performItemClick(null, 13, 13);
        assertEquals("14", shadowOf(a).getNextStartedActivity().getStringExtra("product_id"));
    }
}
