package fenritro.com.fenritro.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.Screens;
import fenritro.com.fenritro.StandIn;
import fenritro.com.fenritro.autosliding_pager.AutoScrollViewPager;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.notification.ActivityNotification;
import fenritro.com.fenritro.profile.LoginActivity;
import fenritro.stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the shopping screens, reached from MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class ShopTest {
    BackendServer server;
    String device = "shop-test-" + System.nanoTime();

    @Before
    public void up() {
        server = StandIn.up();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    // ------------------------------------------------------------------ helpers

    static View find(View root, Predicate<View> p) {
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
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(s));
    }

    /** The ancestor of v that is a direct child of list (a row). */
    static View row(View v, View list) {
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    static MainActivity home() {
        MainActivity a = Screens.start(MainActivity.class, new Intent());
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(rv, "Discounted Products") != null);
        return a;
    }

    static ProductDetailFull detail(Activity from) {
        ProductDetailFull d = (ProductDetailFull) Screens.next(from);
        Screens.await(() -> d.findViewById(R.id.lldetail).getVisibility() == View.VISIBLE
                && ((TextView) d.findViewById(R.id.tvproductname)).length() > 0);
        return d;
    }

    static Map<String, String> q(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    // ------------------------------------------------------------------ 1. home

    @Test
    public void homeShowsBannerCategoriesAndRowsAndOpensThem() throws Exception {
        MainActivity a = home();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        String t = Screens.texts(rv);
        assertTrue(t, t.contains("Categories\nMedicines\nPersonal Care\nBaby Care\nHealth Devices\nWellness"));
        assertTrue(t, t.contains("Latest Products") && t.contains("Popular Products"));
        // Ibuprofen Rs 45.00, 10% off: the struck sale price, the discounted price and the discount text
        TextView ibu = text(rv, "Ibuprofen 400mg Tablets");
        String card = Screens.texts((View) ibu.getParent());
        assertTrue(card, card.contains("Rs 40.50") && card.contains("Rs 45.00") && card.contains("10% off"));
        AutoScrollViewPager pager = a.findViewById(R.id.viewpager);
        assertTrue(pager.getAdapter().getCount() > 1);
        assertEquals(pager.getAdapter().getCount(), ((android.support.design.widget.TabLayout) a.findViewById(R.id.tab_layout)).getTabCount());
        Screens.screenshot(a, "home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, pager.getCurrentItem());

        row(text(rv, "Latest Products"), rv).findViewById(R.id.btnMore).performClick();
        ProductList list = (ProductList) Screens.next(a);
        assertEquals("Newest", Utility.getTempSelectedType(list));
        com.etsy.android.grid.StaggeredGridView lv = list.findViewById(R.id.list_product);
        Screens.await(() -> lv.getAdapter().getCount() > 0);

        ((View) text(rv, "Medicines").getParent()).performClick();
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("category_id"));
        ((View) ibu.getParent()).performClick();
        ProductDetailFull d = detail(a);
        assertEquals("Ibuprofen 400mg Tablets", ((TextView) d.findViewById(R.id.tvproductname)).getText().toString());
    }

    // ------------------------------------------------------------------ 2. drawer

    @Test
    public void drawerForGuestThenUserAfterLogin() {
        MainActivity a = home();
        NavigationView nav = a.findViewById(R.id.nav_view);
        String header = Screens.texts(nav.getHeaderView(0));
        assertTrue(header, header.contains("Guest") && header.contains("ShopApp"));
        Menu menu = nav.getMenu();
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertTrue(!menu.findItem(R.id.nav_logout).isVisible());
        menu.performIdentifierAction(R.id.nav_privacypolicy, 0);
        assertEquals("Privacy policy", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.nav_feedback, 0);
        assertEquals("Feedback", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.nav_contact_at_whatsapp, 0);
        assertEquals("Contact", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.ivnotification).performClick();
        assertEquals(ActivityNotification.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.iv_cart).performClick();
        assertEquals(MyCart.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a guarded item sends the guest to log in, and the login comes back to the home screen
        menu.performIdentifierAction(R.id.nav_myorder, 0);
        assertEquals("MainActivity", Utility.getonsuccess(a));
        LoginActivity login = (LoginActivity) Screens.next(a);
        ((EditText) login.findViewById(R.id.etusername)).setText("9876543210");
        ((EditText) login.findViewById(R.id.etpassword)).setText("secret12");
        login.findViewById(R.id.blogin).performClick();
        Screens.await(() -> MainActivity.class.getName().equals(started(login)));
        MainActivity user = (MainActivity) Screens.next(login);
        NavigationView nav2 = user.findViewById(R.id.nav_view);
        header = Screens.texts(nav2.getHeaderView(0));
        assertTrue(header, header.contains("Asha Patil") && header.contains("9876543210") && header.contains("asha@example.com"));
        assertTrue(nav2.getMenu().findItem(R.id.nav_logout).isVisible());
        assertTrue(!nav2.getMenu().findItem(R.id.nav_login).isVisible());
    }

    // ------------------------------------------------------------------ 3. category

    @Test
    public void categoryShowsSubCategoriesAndProductsAndEmptyOneShowsNothing() {
        MainActivity a = home();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        ((View) text(rv, "Medicines").getParent()).performClick();
        SubCategory sub = (SubCategory) Screens.next(a);
        RecyclerView srv = sub.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(srv, "Products") != null);
        String t = Screens.texts(srv);
        assertTrue(t, t.contains("Pain Relief") && t.contains("Cold & Cough") && t.contains("Vitamins")
                && t.contains("Paracetamol 500mg Tablets"));
        ((View) text(srv, "Pain Relief").getParent()).performClick();
        SubCategory pain = (SubCategory) Screens.next(sub);
        RecyclerView prv = pain.findViewById(R.id.my_recycler_view);
        Screens.await(() -> text(prv, "Products") != null);
        row(text(prv, "Products"), prv).findViewById(R.id.btnMore).performClick();
        ProductList list = (ProductList) Screens.next(pain);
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
        int toasts = ShadowToast.shownToastCount();
        SubCategory teas = (SubCategory) Screens.next(well);
        Screens.await(() -> teas.findViewById(R.id.my_recycler_view) != null
                && ((RecyclerView) teas.findViewById(R.id.my_recycler_view)).getAdapter() != null);
        assertEquals("", Screens.texts(teas.findViewById(R.id.my_recycler_view)));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ------------------------------------------------------------------ 4. product list

    @Test
    public void productListPagesSortsAddsToCartAndFilters() {
        MainActivity a = home();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        row(text(rv, "Popular Products"), rv).findViewById(R.id.btnMore).performClick();
        ProductList list = (ProductList) Screens.next(a);
        com.etsy.android.grid.StaggeredGridView lv = list.findViewById(R.id.list_product);
        // 14 products: 10 on the first page, the other 4 load when the end is reached
        Screens.await(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == 14);

        list.findViewById(R.id.llsort).performClick();
        android.support.v7.app.AlertDialog sort = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 3, 3);
        assertEquals(list.getColor(R.color.colorPrimaryDark), ((TextView) list.findViewById(R.id.tvsort)).getCurrentTextColor());
        Screens.await(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == 14);
        assertEquals("Blood Pressure Monitor", ((ProductList.ProductItem) lv.getAdapter().getItem(0)).product_title);

        View first = lv.getChildAt(0);
        first.findViewById(R.id.ibplus).performClick();
        first.findViewById(R.id.ibminus).performClick();
        first.findViewById(R.id.ibplus).performClick();
        assertEquals("2", ((TextView) first.findViewById(R.id.tvquantity)).getText().toString());
        first.findViewById(R.id.tvaddtocart).performClick();
        Screens.await(() -> "1".equals(list.findViewById(R.id.iv_cart).getContentDescription()));
        first.findViewById(R.id.tvaddtocart).performClick(); // in the local table: updateCartQty to 2 + 1
        Screens.await(() -> "3".equals(cartQty("12")));
        assertEquals("1", list.findViewById(R.id.iv_cart).getContentDescription());

        list.findViewById(R.id.llfilter).performClick();
        ProductFilter filter = (ProductFilter) Screens.next(list);
        ViewGroup boxes = filter.findViewById(R.id.ll_filter_cat);
        ((android.widget.CheckBox) boxes.getChildAt(1)).setChecked(true);
        filter.findViewById(R.id.tvdrug).performClick();
        ((android.widget.CheckBox) boxes.getChildAt(0)).setChecked(true);
        ViewGroup chips = filter.findViewById(R.id.lladdtext);
        assertEquals("Brand1\nDrug0\n", Screens.texts(chips));
        chips.getChildAt(0).performClick();
        assertEquals("Drug0\n", Screens.texts(chips));
        filter.findViewById(R.id.ibclose).performClick();
        assertTrue(filter.isFinishing());
        server.call("deleteCart", q("device_id", device, "product_id", "12"));
    }

    String cartQty(String product) {
        JSONArray a = server.call("getCartList", q("device_id", device)).optJSONArray("cart_details");
        for (int i = 0; a != null && i < a.length(); i++)
            if (product.equals(a.optJSONObject(i).optString("cart_product_id"))) return a.optJSONObject(i).optString("cart_product_qty");
        return null;
    }
}
