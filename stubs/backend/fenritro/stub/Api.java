// Part of the stand-in for the app's backend (see BackendServer.java): one method per endpoint.
package fenritro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.*;

import static fenritro.stub.Store.*;

/**
 * The endpoints of …/webservice/category/&lt;name&gt;, one method each, working on a {@link Store}.
 * Every answer is a JSON object with a string status; arrays the app reads are always present.
 */
final class Api {
    private final Store db;

    Api(Store db) {
        this.db = db;
    }

    /** Runs one endpoint; unknown names answer {"status":"0"}. One request at a time. */
    synchronized JSONObject call(String endpoint, Map<String, String> q) {
        switch (endpoint) {
            case "homePageDetails": return homePageDetails();
            case "subCategories": return subCategories(q);
            case "productByParentCategoryId": return productByParentCategoryId(q);
            case "viewAll": return viewAll(q);
            case "getProductDetails": return getProductDetails(q);
            case "getProductAttrPrice": return getProductAttrPrice(q);
            case "getFaqByProductId": return getFaqByProductId(q);
            case "searchProductBykey": return searchProductBykey(q);
            case "getReviewByProductId": return getReviewByProductId(q);
            case "addProductReview": return addProductReview(q);
            case "login": return login(q);
            case "addSocialUser": return addSocialUser(q);
            case "updateUserProfile": return updateUserProfile(q);
            case "checkChangePassword": return checkChangePassword(q);
            case "changePassword": return changePassword(q);
            case "getUserMobile": return getUserMobile(q);
            case "logout": return status("1");
            case "addCart": return addCart(q);
            case "updateCartQty": return updateCartQty(q);
            case "deleteCart": return deleteCart(q);
            case "getCartList": return getCartList(q);
            case "stateList": return stateList(q);
            case "addUserAddress": return addUserAddress(q);
            case "showDefaultAddress": return showDefaultAddress(q);
            case "showUserAddressList": return showUserAddressList(q);
            case "setDefaultAddress": return setDefaultAddress(q);
            case "checkFinalCheckout": return checkFinalCheckout(q);
            case "placeOrder": return placeOrder(q);
            case "showOredreList":
            case "showOredreTrackingList": return orderPage(q);
            case "showOredreProductsList": return showOredreProductsList(q);
            case "productReOrder": return productReOrder(q);
            case "getWalletBalance": return getWalletBalance(q);
            case "walletTopUp": return walletTopUp(q);
            case "getOfferList": return getOfferList(q);
            case "getNotificationList": return getNotificationList(q);
            default: return status("0");
        }
    }

    synchronized String lastOtp(String mobile) {
        return db.otps.get(mobile);
    }

    private static JSONObject status(String s, Object... kv) {
        JSONObject o = obj("status", s);
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static String param(Map<String, String> q, String k) {
        String v = q.get(k);
        return v == null ? "" : v.trim();
    }

    private static int intParam(Map<String, String> q, String k, int dflt) {
        try {
            return (int) Double.parseDouble(param(q, k));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String owner(Map<String, String> q) {
        return Store.owner(param(q, "user_id"), param(q, "device_id"));
    }

    // ---------------------------------------------------------------- catalogue

    private JSONObject homePageDetails() {
        List<JSONObject> all = db.productsIn(null);
        JSONArray banners = new JSONArray(), cats = new JSONArray();
        for (String b : db.banners) banners.put(db.absoluteUrl(b));
        for (JSONObject c : db.categories) if ("0".equals(c.optString("category_parent_id", "0"))) cats.put(db.categoryView(c));
        return status("1", "banners", banners, "category_list", cats,
                "papular_products", db.summaries(popular(all), 0, 8), "newest_products", db.summaries(newest(all), 0, 8),
                "discount_products", db.summaries(db.discounted(all), 0, 8));
    }

    private JSONObject subCategories(Map<String, String> q) {
        String id = param(q, "category_id").isEmpty() ? "0" : param(q, "category_id");
        JSONArray cats = new JSONArray();
        for (JSONObject c : db.categories) if (c.optString("category_parent_id", "0").equals(id)) cats.put(db.categoryView(c));
        List<JSONObject> ps = db.productsIn("0".equals(id) ? null : id);
        return status("1", "category_list", cats, "papular_products", db.summaries(popular(ps), 0, 8),
                "newest_products", db.summaries(newest(ps), 0, 8), "discount_products", db.summaries(db.discounted(ps), 0, 8));
    }

    private JSONObject productByParentCategoryId(Map<String, String> q) {
        String id = param(q, "category_id");
        List<JSONObject> ps = id.isEmpty() || "0".equals(id) ? db.productsIn(null) : db.productsIn(id);
        JSONArray a = db.summaries(ps, 0, Integer.MAX_VALUE);
        return status(a.length() > 0 ? "1" : "0", "product_by_category", a);
    }

    private JSONObject viewAll(Map<String, String> q) {
        List<JSONObject> ps = db.productsIn(param(q, "category_id"));
        String type = param(q, "type");
        if (type.equalsIgnoreCase("Newest")) ps = newest(ps);
        else if (type.equalsIgnoreCase("Papular") || type.equalsIgnoreCase("Popular")) ps = popular(ps);
        else if (type.equalsIgnoreCase("Discounted")) ps = db.discounted(ps);
        String sort = param(q, "sort_by");
        Comparator<JSONObject> byTitle = Comparator.comparing(o -> o.optString("product_title").toLowerCase(Locale.US));
        Comparator<JSONObject> byPrice = Comparator.comparingDouble(o -> db.applyDiscount(o, num(o.optString("product_sale_price"))));
        if (sort.equals("atz")) ps.sort(byTitle);
        else if (sort.equals("zta")) ps.sort(byTitle.reversed());
        else if (sort.equals("lth")) ps.sort(byPrice);
        else if (sort.equals("htl")) ps.sort(byPrice.reversed());
        JSONArray page = db.summaries(ps, intParam(q, "offset", 0), 10);
        return status(page.length() > 0 ? "1" : "0", "product_listing", page);
    }

    private JSONObject getProductDetails(Map<String, String> q) {
        JSONObject pr = db.product(param(q, "product_id"));
        JSONArray a = new JSONArray();
        if (pr != null) a.put(db.detail(pr));
        return status(pr != null ? "1" : "0", "base_url", db.baseUrl, "product_details", a);
    }

    private JSONObject getProductAttrPrice(Map<String, String> q) {
        JSONObject pr = db.product(param(q, "product_id"));
        if (pr == null) return status("0");
        JSONArray ids = new JSONArray();
        for (String id : param(q, "attributes_ids").split(",")) {
            if (id.trim().isEmpty()) continue;
            if (db.attrValue(pr, id) == null) return status("0");
            ids.put(id.trim());
        }
        double price = db.unitPrice(pr, ids);
        return status("1", "sale_price", money(price), "product_discounted_price", money(db.applyDiscount(pr, price)));
    }

    private JSONObject getFaqByProductId(Map<String, String> q) {
        JSONArray a = db.faqsOf(param(q, "product_id"));
        return status(a.length() > 0 ? "1" : "0", "product_faq", a);
    }

    private JSONObject searchProductBykey(Map<String, String> q) {
        String key = param(q, "search_key").toLowerCase(Locale.US);
        JSONArray a = new JSONArray();
        int skip = intParam(q, "offset", 0); // the matches the app already shows: all the rest follow
        if (!key.isEmpty())
            for (JSONObject pr : db.productsIn(null))
                if ((pr.optString("product_title") + " " + db.brand(pr).optString("brand_name") + " " + pr.optString("drugClass_name"))
                        .toLowerCase(Locale.US).contains(key) && skip-- <= 0)
                    a.put(obj("product_id", pr.optString("product_id"), "product_title", pr.optString("product_title"),
                            "drugClass_name", pr.optString("drugClass_name")));
        return status(a.length() > 0 ? "1" : "0", "products_list", a);
    }

    private JSONObject getReviewByProductId(Map<String, String> q) {
        JSONArray a = db.reviewsOf(param(q, "product_id"));
        return status(a.length() > 0 ? "1" : "0", "product_reviews", a);
    }

    private JSONObject addProductReview(Map<String, String> q) {
        JSONObject u = db.user(param(q, "user_id")), pr = db.product(param(q, "product_id"));
        double stars = num(param(q, "product_review_stars"));
        if (u == null || pr == null || param(q, "product_review_stars").isEmpty() || stars < 0 || stars > 5) return status("0");
        String id = db.nextId(), now = now();
        db.reviews.add(obj("product_review_id", id, "product_id", pr.optString("product_id"), "user_name", u.optString("customer_name"),
                "user_email", u.optString("customer_email"), "product_review_stars", plain(stars),
                "product_review_description", param(q, "product_review_description"), "create_by", u.optString("customer_id"),
                "create_date", now, "update_date", now));
        return status("1", "product_review_id", id);
    }

    // ---------------------------------------------------------------- account

    private JSONObject userAnswer(String status, JSONObject u) {
        JSONArray a = new JSONArray();
        if (u != null) a.put(db.userRecord(u));
        return status(status, "base_url", db.baseUrl, "user_details", a);
    }

    private JSONObject login(Map<String, String> q) {
        JSONObject u = db.userByLogin(param(q, "user_email_phone"));
        if (u == null || param(q, "user_password").isEmpty() || !u.optString("customer_password").equalsIgnoreCase(param(q, "user_password")))
            return userAnswer("0", null);
        db.mergeGuestCart(param(q, "device_id"), u.optString("customer_id"));
        return userAnswer("1", u);
    }

    private JSONObject addSocialUser(Map<String, String> q) {
        String email = param(q, "customer_email"), mobile = param(q, "customer_contact_no"), pass = param(q, "customer_password");
        if (email.isEmpty() || mobile.isEmpty() || pass.isEmpty() || param(q, "customer_name").isEmpty()) return userAnswer("0", null);
        if (db.userByLogin(email) != null || db.userByLogin(mobile) != null) return userAnswer("2", null);
        int max = 100;
        for (JSONObject x : db.users) max = Math.max(max, x.optInt("customer_id"));
        String cid = String.valueOf(max + 1), now = now();
        JSONObject type = find(db.customerTypes, "customer_type_uid", param(q, "customer_type_uid"));
        if (type == null) type = find(db.customerTypes, "customer_type_id", param(q, "customer_type_uid"));
        if (type == null) type = db.customerTypes.isEmpty() ? obj("customer_type_id", "1", "customer_type_uid", "CT1") : db.customerTypes.get(0);
        JSONObject u = obj("id", String.valueOf(db.users.size() + 1), "customer_id", cid, "customer_name", param(q, "customer_name"),
                "customer_type_id", type.optString("customer_type_id"), "customer_type_uid", type.optString("customer_type_uid"),
                "customer_company", "", "customer_gstn", "", "customer_email", email, "customer_password", pass.toLowerCase(Locale.US),
                "customer_contact_no", mobile, "customer_address", param(q, "customer_address"), "customer_city", param(q, "customer_city"),
                "customer_state", param(q, "customer_state"), "customer_country", q.containsKey("customer_country") ? param(q, "customer_country") : "99",
                "customer_postal_code", param(q, "customer_postal_code"), "customer_profile", "", "customer_longitude", "", "customer_latitude", "",
                "customer_created_date", now, "customer_update_date", now, "customer_status", "1", "wallet_balance", "0.00");
        db.users.add(u);
        db.mergeGuestCart(param(q, "device_id"), cid);
        return userAnswer("1", u);
    }

    private JSONObject updateUserProfile(Map<String, String> q) {
        JSONObject u = db.user(param(q, "user_id"));
        if (u == null) return userAnswer("0", null);
        JSONObject byMail = db.userByLogin(param(q, "user_mail")), byPhone = db.userByLogin(param(q, "user_contact"));
        if ((byMail != null && byMail != u) || (byPhone != null && byPhone != u)) return userAnswer("0", null);
        String[][] map = {{"user_name", "customer_name"}, {"user_mail", "customer_email"}, {"user_contact", "customer_contact_no"},
                {"user_country", "customer_country"}, {"user_state", "customer_state"}, {"user_city", "customer_city"},
                {"user_address", "customer_address"}, {"user_postal_code", "customer_postal_code"}};
        for (String[] m : map) if (q.containsKey(m[0])) put(u, m[1], param(q, m[0]));
        put(u, "customer_update_date", now());
        return userAnswer("1", u);
    }

    /** The mobile number a request names: mobile_no, else the user_id's number. */
    private String mobileOf(Map<String, String> q) {
        if (!param(q, "mobile_no").isEmpty()) return param(q, "mobile_no");
        JSONObject u = db.user(param(q, "user_id"));
        return u == null ? "" : u.optString("customer_contact_no");
    }

    private JSONObject checkChangePassword(Map<String, String> q) {
        String mobile = mobileOf(q);
        JSONObject u = db.userByLogin(mobile);
        if (u == null || mobile.isEmpty()) return status("0");
        if (!param(q, "user_id").isEmpty() && !u.optString("customer_id").equals(param(q, "user_id"))) return status("0");
        if ("1".equals(param(q, "resend")) || param(q, "otp").isEmpty()) {
            db.issueOtp(mobile);
            return status("1");
        }
        if (!param(q, "otp").equals(db.otps.get(mobile))) return status("0");
        db.otpConfirmed.add(mobile);
        return status("1");
    }

    private JSONObject changePassword(Map<String, String> q) {
        JSONObject u = !param(q, "user_id").isEmpty() ? db.user(param(q, "user_id")) : db.userByLogin(param(q, "mobile_no"));
        if (u == null || param(q, "new_password").isEmpty() || !db.otpConfirmed.remove(u.optString("customer_contact_no")))
            return status("0");
        put(u, "customer_password", param(q, "new_password").toLowerCase(Locale.US));
        put(u, "customer_update_date", now());
        return status("1");
    }

    private JSONObject getUserMobile(Map<String, String> q) {
        JSONObject u = db.userByLogin(param(q, "user_email_phone"));
        return u == null ? status("0", "mobile_no", "") : status("1", "mobile_no", u.optString("customer_contact_no"));
    }

    // ---------------------------------------------------------------- cart

    /** The chosen attribute value ids from product_attributes (JSON text), checked against the product. */
    private JSONArray attrIds(JSONObject pr, String text) {
        JSONArray ids = new JSONArray();
        if (text == null || text.trim().isEmpty()) return ids;
        JSONArray a;
        try {
            a = new JSONArray(text.trim());
        } catch (Exception e) {
            return null;
        }
        for (int i = 0; i < a.length(); i++) {
            JSONObject x = a.optJSONObject(i);
            String id = x != null ? x.optString("product_attr_val_id") : a.optString(i);
            if (id.isEmpty()) continue;
            if (db.attrValue(pr, id) == null) return null;
            ids.put(id);
        }
        return ids;
    }

    private JSONObject addCart(Map<String, String> q) {
        String owner = owner(q);
        JSONObject pr = db.product(param(q, "product_id"));
        int qty = intParam(q, "cart_product_qty", 1);
        if (owner == null || pr == null || qty <= 0) return status("0");
        JSONArray ids = attrIds(pr, q.get("product_attributes"));
        if (ids == null) return status("0");
        JSONObject line = db.cartLine(owner, pr.optString("product_id"), ids);
        int newQty = (line == null ? 0 : line.optInt("qty")) + qty;
        if (db.qtyInCart(owner, pr.optString("product_id"), line) + newQty > db.stock(pr)) return status("2");
        if (line == null) line = db.addLine(owner, pr.optString("product_id"), newQty, ids, param(q, "category_id"));
        else put(line, "qty", newQty);
        return status("1", "cart_id", line.optString("cart_id"));
    }

    private JSONObject findLine(Map<String, String> q, String owner) {
        JSONObject line = find(db.cartOf(owner), "cart_id", param(q, "cart_id"));
        if (line == null && param(q, "cart_id").isEmpty()) line = find(db.cartOf(owner), "product_id", param(q, "product_id"));
        return line;
    }

    private JSONObject updateCartQty(Map<String, String> q) {
        String owner = owner(q);
        if (owner == null || !q.containsKey("cart_product_qty")) return status("0");
        int qty = intParam(q, "cart_product_qty", -1);
        if (qty < 0) return status("0");
        JSONObject line = findLine(q, owner);
        if (line == null) {
            // ProductList sends updateCartQty for a product its local table holds; add it if the server has no line.
            JSONObject pr = db.product(param(q, "product_id"));
            if (pr == null || !param(q, "cart_id").isEmpty()) return status("0");
            if (qty == 0) return status("1");
            if (db.qtyInCart(owner, pr.optString("product_id"), null) + qty > db.stock(pr)) return status("2");
            db.addLine(owner, pr.optString("product_id"), qty, new JSONArray(), param(q, "category_id"));
            return status("1");
        }
        if (qty == 0) {
            db.carts.remove(line);
            return status("1");
        }
        JSONObject pr = db.product(line.optString("product_id"));
        if (db.qtyInCart(owner, pr.optString("product_id"), line) + qty > db.stock(pr)) return status("2");
        put(line, "qty", qty);
        return status("1");
    }

    private JSONObject deleteCart(Map<String, String> q) {
        String owner = owner(q);
        JSONObject line = owner == null ? null : findLine(q, owner);
        if (line == null) return status("0");
        db.carts.remove(line);
        return status("1");
    }

    private JSONObject getCartList(Map<String, String> q) {
        String owner = owner(q);
        JSONArray a = new JSONArray();
        if (owner != null && intParam(q, "offset", 0) == 0)
            for (JSONObject c : db.cartOf(owner)) a.put(db.cartView(c));
        return status(a.length() > 0 ? "1" : "0", "cart_details", a);
    }

    // ---------------------------------------------------------------- addresses and checkout

    private JSONObject stateList(Map<String, String> q) {
        String c = param(q, "country_id");
        JSONArray a = new JSONArray();
        for (JSONObject s : db.states)
            if (c.isEmpty() || c.equals(s.optString("country_id", "99")))
                a.put(obj("id", s.optString("id"), "state_id", s.optString("id"), "country_id", s.optString("country_id", "99"),
                        "state_name", s.optString("state_name"), "state_code", s.optString("state_code"), "state_status", "1"));
        return status(a.length() > 0 ? "1" : "0", "state_list", a);
    }

    private JSONObject addUserAddress(Map<String, String> q) {
        String uid = param(q, "user_id");
        if (db.user(uid) == null || param(q, "user_address_name").isEmpty() || param(q, "user_address_1").isEmpty()) return status("0");
        String type = q.containsKey("user_address_type") && !param(q, "user_address_type").isEmpty() ? param(q, "user_address_type") : "D";
        for (JSONObject a : db.addressesOf(uid, type)) put(a, "user_address_default", "0"); // a new address becomes the default
        String id = db.nextId();
        db.addresses.add(obj("user_address_id", id, "user_id", uid, "user_address_type", type,
                "user_address_name", param(q, "user_address_name"), "user_address_phone", param(q, "user_address_phone"),
                "user_address_mobile", param(q, "user_address_mobile"), "user_address_1", param(q, "user_address_1"),
                "user_address_2", param(q, "user_address_2"), "user_address_country_id", q.containsKey("user_address_country_id") ? param(q, "user_address_country_id") : "99",
                "user_address_state_id", param(q, "user_address_state_id"), "user_address_city", param(q, "user_address_city"),
                "user_address_postalcode", param(q, "user_address_postalcode"), "user_address_default", "1"));
        return status("1", "user_address_id", id);
    }

    private JSONObject defaultAddress(String uid, String type) {
        List<JSONObject> l = db.addressesOf(uid, type);
        for (JSONObject a : l) if ("1".equals(a.optString("user_address_default"))) return a;
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject showDefaultAddress(Map<String, String> q) {
        JSONObject a = defaultAddress(param(q, "user_id"), q.containsKey("user_address_type") ? param(q, "user_address_type") : "D");
        JSONArray arr = new JSONArray();
        if (a != null) arr.put(db.addressView(a));
        return status(a != null ? "1" : "0", "user_address", arr);
    }

    private JSONObject showUserAddressList(Map<String, String> q) {
        JSONArray arr = new JSONArray();
        for (JSONObject a : db.addressesOf(param(q, "user_id"), param(q, "user_address_type"))) arr.put(db.addressView(a));
        return status(arr.length() > 0 ? "1" : "0", "user_address", arr);
    }

    private JSONObject setDefaultAddress(Map<String, String> q) {
        String uid = param(q, "user_id");
        JSONObject a = find(db.addressesOf(uid, null), "user_address_id", param(q, "user_address_id"));
        if (a == null) return status("0");
        for (JSONObject x : db.addressesOf(uid, a.optString("user_address_type"))) put(x, "user_address_default", x == a ? "1" : "0");
        return status("1");
    }

    /** Lines of the cart whose qty the stock cannot cover. */
    private List<JSONObject> shortLines(String owner) {
        List<JSONObject> out = new ArrayList<>();
        Map<String, Integer> used = new HashMap<>();
        for (JSONObject c : db.cartOf(owner)) {
            JSONObject pr = db.product(c.optString("product_id"));
            int before = used.getOrDefault(c.optString("product_id"), 0);
            if (pr == null || before + c.optInt("qty") > db.stock(pr)) out.add(c);
            used.put(c.optString("product_id"), before + c.optInt("qty"));
        }
        return out;
    }

    private String title(JSONObject cartLine) {
        JSONObject pr = db.product(cartLine.optString("product_id"));
        return pr == null ? "Unknown item" : pr.optString("product_title");
    }

    private JSONObject checkFinalCheckout(Map<String, String> q) {
        String owner = owner(q);
        if (owner == null) return status("0", "error_msg", new JSONArray());
        if ("1".equals(param(q, "remove"))) {
            Map<String, Integer> left = new HashMap<>();
            for (JSONObject c : db.cartOf(owner)) {
                JSONObject pr = db.product(c.optString("product_id"));
                int avail = pr == null ? 0 : left.getOrDefault(c.optString("product_id"), db.stock(pr));
                int qty = Math.min(avail, c.optInt("qty"));
                if (qty <= 0) db.carts.remove(c);
                else put(c, "qty", qty);
                left.put(c.optString("product_id"), avail - qty);
            }
            return status("1", "error_msg", new JSONArray());
        }
        if (db.cartOf(owner).isEmpty()) return status("0", "error_msg", new JSONArray().put("Your cart is empty"));
        List<String> msgs = new ArrayList<>();
        for (JSONObject c : shortLines(owner)) {
            JSONObject pr = db.product(c.optString("product_id"));
            int s = pr == null ? 0 : db.stock(pr);
            msgs.add(title(c) + (s > 0 ? " (only " + s + " available)" : ""));
        }
        return status(msgs.isEmpty() ? "1" : "0", "error_msg", arr(msgs));
    }

    private JSONObject placeOrder(Map<String, String> q) {
        String uid = param(q, "user_id");
        JSONObject u = db.user(uid);
        if (u == null) return status("0", "order_id", "", "error_msg", new JSONArray());
        String owner = Store.owner(uid, null);
        List<JSONObject> cart = db.cartOf(owner);
        if (cart.isEmpty()) return status("0", "order_id", "", "error_msg", new JSONArray().put("Your cart is empty"));
        List<String> shortTitles = new ArrayList<>();
        for (JSONObject c : shortLines(owner)) shortTitles.add(title(c));
        if (!shortTitles.isEmpty()) return status("0", "order_id", "", "error_msg", arr(shortTitles));
        JSONObject addr = find(db.addressesOf(uid, null), "user_address_id", param(q, "billing_address_id"));
        if (addr == null) addr = defaultAddress(uid, "D");
        int max = 1000;
        for (JSONObject o : db.orders) max = Math.max(max, o.optInt("sale_id"));
        String saleId = String.valueOf(max + 1), txn = param(q, "transaction_id");
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject c : cart)
            lines.add(obj("product_id", c.optString("product_id"), "qty", c.optInt("qty"), "attributes", c.optJSONArray("attributes")));
        JSONObject order = db.buildOrder(saleId, u, addr, lines, "Pending", now(), txn.isEmpty() ? "COD" : "Online", txn, param(q, "paid_amount"));
        db.orders.add(order);
        for (JSONObject c : cart) {
            JSONObject pr = db.product(c.optString("product_id"));
            put(pr, "product_stock_qty", db.stock(pr) - c.optInt("qty"));
            put(pr, "popularity", pr.optInt("popularity") + c.optInt("qty"));
            db.carts.remove(c);
        }
        return status("1", "order_id", saleId, "total_amount", order.optString("total_amount"));
    }

    // ---------------------------------------------------------------- orders

    private JSONObject orderPage(Map<String, String> q) {
        List<JSONObject> l = db.ordersOf(param(q, "user_id"));
        int off = Math.max(0, intParam(q, "offset", 0));
        JSONArray a = new JSONArray();
        for (int i = off; i < l.size() && i < off + 10; i++) a.put(db.orderView(l.get(i)));
        return status(a.length() > 0 ? "1" : "0", "order_details_list", a);
    }

    private JSONObject userOrder(Map<String, String> q) {
        JSONObject o = find(db.orders, "sale_id", param(q, "order_id"));
        if (o == null || (!param(q, "user_id").isEmpty() && !o.optString("customer_id").equals(param(q, "user_id")))) return null;
        return o;
    }

    private JSONObject showOredreProductsList(Map<String, String> q) {
        JSONObject o = userOrder(q);
        JSONArray company = new JSONArray(), addr = new JSONArray(), lines = new JSONArray();
        if (o != null) {
            if (db.company != null) company.put(db.company);
            JSONObject a = find(db.addresses, "user_address_id", o.optString("delivery_address_id"));
            if (a != null) addr.put(db.addressView(a));
            JSONArray src = o.optJSONArray("lines");
            for (int i = 0; i < src.length(); i++) lines.put(db.lineView(src.optJSONObject(i)));
        }
        return status(lines.length() > 0 ? "1" : "0", "company_details", company, "user_address", addr, "order_product_list", lines,
                "order_details", o == null ? new JSONObject() : db.orderView(o));
    }

    private JSONObject productReOrder(Map<String, String> q) {
        JSONObject o = userOrder(q);
        String uid = param(q, "user_id").isEmpty() && o != null ? o.optString("customer_id") : param(q, "user_id");
        String owner = Store.owner(uid, null);
        if (o == null || owner == null) return status("0", "error_msg", new JSONArray());
        JSONArray src = o.optJSONArray("lines");
        List<JSONObject> ok = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < src.length(); i++) {
            JSONObject l = src.optJSONObject(i), pr = db.product(l.optString("product_id"));
            if (pr == null || db.stock(pr) <= 0 || "0".equals(pr.optString("product_status"))) missing.add(l.optString("product_title"));
            else ok.add(l);
        }
        boolean strict = !"1".equals(param(q, "reorder"));
        if ((strict && !missing.isEmpty()) || ok.isEmpty()) return status("0", "error_msg", arr(missing));
        for (JSONObject l : ok) {
            JSONObject pr = db.product(l.optString("product_id"));
            JSONArray ids = l.optJSONArray("attribute_ids");
            JSONObject line = db.cartLine(owner, pr.optString("product_id"), ids);
            int room = db.stock(pr) - db.qtyInCart(owner, pr.optString("product_id"), line);
            int qty = Math.min(room, (line == null ? 0 : line.optInt("qty")) + Integer.parseInt(l.optString("product_qty")));
            if (qty <= 0) continue;
            if (line == null) db.addLine(owner, pr.optString("product_id"), qty, ids, "");
            else put(line, "qty", qty);
        }
        return status("1", "error_msg", new JSONArray());
    }

    // ---------------------------------------------------------------- wallet, offers, notifications

    private JSONObject getWalletBalance(Map<String, String> q) {
        JSONObject u = db.user(param(q, "user_id"));
        JSONArray tx = new JSONArray();
        if (u == null) return status("0", "wallet_balance", "0.00", "transaction_list", tx);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : db.walletTx) if (t.optString("user_id").equals(u.optString("customer_id"))) l.add(t);
        l.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        for (JSONObject t : l)
            tx.put(obj("amount", t.optString("amount"), "transaction_id", t.optString("transaction_id"), "date", t.optString("date")));
        return status("1", "wallet_balance", money(num(u.optString("wallet_balance"))), "transaction_list", tx);
    }

    private JSONObject walletTopUp(Map<String, String> q) {
        JSONObject u = db.user(param(q, "user_id"));
        double amount = num(param(q, "amount"));
        if (u == null || amount <= 0) return status("0");
        put(u, "wallet_balance", money(num(u.optString("wallet_balance")) + amount));
        db.walletTx.add(obj("user_id", u.optString("customer_id"), "amount", money(amount), "transaction_id", param(q, "transaction_id"), "date", now()));
        return status("1", "wallet_balance", u.optString("wallet_balance"));
    }

    private JSONObject getOfferList(Map<String, String> q) {
        JSONArray a = new JSONArray();
        for (JSONObject o : db.offers)
            a.put(obj("offer_coupon_id", o.optString("offer_coupon_id"), "offer_coupon_code", o.optString("offer_coupon_code"),
                    "offer_heading", o.optString("offer_heading"), "offer_terms_condition", o.optString("offer_terms_condition")));
        return status(a.length() > 0 ? "1" : "0", "offer_list", a);
    }

    private JSONObject getNotificationList(Map<String, String> q) {
        String uid = param(q, "user_id"), dev = param(q, "device_id");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject n : db.notifications) {
            String to = n.optString("user_id"), toDev = n.optString("device_id");
            if ((to.isEmpty() && toDev.isEmpty()) || (!uid.isEmpty() && to.equals(uid)) || (!dev.isEmpty() && toDev.equals(dev))) l.add(n);
        }
        l.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        JSONArray a = new JSONArray();
        for (JSONObject n : l)
            a.put(obj("notification_id", n.optString("notification_id"), "notification_heading", n.optString("notification_heading"),
                    "notification_description", n.optString("notification_description"), "notification_link", n.optString("notification_link")));
        return status(a.length() > 0 ? "1" : "0", "notification_list", a);
    }
}
