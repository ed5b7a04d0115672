// Part of the stand-in for the app's backend (see BackendServer.java): the stand-in's state, seed loading and money maths.
package fenritro.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * The stand-in's state: everything loaded from seed.json, then changed by the requests.
 * Records are kept as org.json objects with the field names the app reads; this class holds the
 * look-ups, the money maths (as the app's Utility does them) and the JSON views the app reads. Not thread-safe on
 * its own: {@link Api} calls it under one lock.
 */
final class Store {
    final String baseUrl;
    final JSONObject country, company;
    final List<String> banners = new ArrayList<>();
    final List<JSONObject> customerTypes, states, categories, brands, discounts, taxes, shippings, products,
            faqs, reviews, users, addresses, orders, carts, walletTx, offers, notifications;
    /** mobile number -> the OTP last issued for it. */
    final Map<String, String> otps = new HashMap<>();
    /** mobile numbers whose OTP was confirmed: each allows one password change. */
    final Set<String> otpConfirmed = new HashSet<>();
    private int seq = 5000;
    private static final Random RANDOM = new java.security.SecureRandom();

    Store(File seedFile) {
        JSONObject root;
        try {
            root = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed " + seedFile.getAbsolutePath() + ": " + e, e);
        }
        baseUrl = root.optString("base_url", "http://shop.example/uploads/");
        country = root.optJSONObject("country");
        company = root.optJSONObject("company");
        JSONArray b = root.optJSONArray("banners");
        for (int i = 0; b != null && i < b.length(); i++) banners.add(b.optString(i));
        customerTypes = list(root, "customer_types");
        states = list(root, "states");
        categories = list(root, "categories");
        brands = list(root, "brands");
        discounts = list(root, "discounts");
        taxes = list(root, "taxes");
        shippings = list(root, "shippings");
        products = list(root, "products");
        faqs = list(root, "faqs");
        reviews = list(root, "reviews");
        users = list(root, "users");
        addresses = list(root, "addresses");
        carts = list(root, "carts");
        walletTx = list(root, "wallet_transactions");
        offers = list(root, "offers");
        notifications = list(root, "notifications");
        // Seed orders name only product, qty and attribute values; lines and totals are computed
        // here with the same code placeOrder uses.
        orders = new ArrayList<>();
        for (JSONObject o : list(root, "orders")) {
            JSONArray ls = o.optJSONArray("lines");
            List<JSONObject> lines = new ArrayList<>();
            for (int i = 0; ls != null && i < ls.length(); i++) {
                JSONObject l = ls.optJSONObject(i);
                lines.add(obj("product_id", l.optString("product_id"), "qty", l.optInt("qty", 1),
                        "attributes", l.optJSONArray("attributes") == null ? new JSONArray() : l.optJSONArray("attributes")));
            }
            orders.add(buildOrder(o.optString("sale_id"), find(users, "customer_id", o.optString("customer_id")),
                    find(addresses, "user_address_id", o.optString("delivery_address_id")), lines,
                    o.optString("tracking_status", "Pending"), o.optString("order_date"), o.optString("payment_type", "Online"),
                    o.optString("transaction_id"), o.has("paid_amount") ? o.optString("paid_amount") : null));
        }
    }

    // ---------------------------------------------------------------- small helpers

    static List<JSONObject> list(JSONObject root, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = root.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? "" : v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(k, e);
        }
    }

    static JSONArray arr(Collection<?> items) {
        JSONArray a = new JSONArray();
        for (Object x : items) a.put(x);
        return a;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject find(List<JSONObject> l, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject o : l) if (value.equals(o.optString(key))) return o;
        return null;
    }

    static double num(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v + 0.0); // + 0.0 turns -0.0 into 0.0
    }

    /** A rate or discount value without needless decimals: 12 -> "12", 2.5 -> "2.5". */
    static String plain(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    String absoluteUrl(String name) {
        if (name == null || name.isEmpty()) return "";
        return name.startsWith("http://") || name.startsWith("https://") ? name : baseUrl + name;
    }

    // ---------------------------------------------------------------- catalogue

    JSONObject product(String id) {
        return find(products, "product_id", id);
    }

    JSONObject brand(JSONObject p) {
        JSONObject b = find(brands, "brand_id", p.optString("brand_id"));
        return b == null ? new JSONObject() : b;
    }

    JSONObject discount(JSONObject p) {
        JSONObject d = find(discounts, "discount_id", p.optString("discount_id"));
        return d == null ? new JSONObject() : d;
    }

    JSONObject tax(JSONObject p) {
        JSONObject t = find(taxes, "tax_id", p.optString("tax_id"));
        return t == null ? new JSONObject() : t;
    }

    JSONObject shipping(JSONObject p) {
        JSONObject s = find(shippings, "shipping_id", p.optString("shipping_id"));
        return s == null ? new JSONObject() : s;
    }

    int stock(JSONObject p) {
        return p.optInt("product_stock_qty", 0);
    }

    /** Tax rate in percent: the tax record's value, else the product's HSN rate. */
    double taxRate(JSONObject p) {
        String t = tax(p).optString("tax_value");
        return num(t.isEmpty() ? p.optString("hsn_tax_value") : t);
    }

    boolean hasDiscount(JSONObject p) {
        String t = discount(p).optString("discount_type");
        return t.equalsIgnoreCase("Fix") || t.equalsIgnoreCase("Percent");
    }

    /** Price after the product's discount: Fix p-v, Percent p*(1-v/100), never below 0. */
    double applyDiscount(JSONObject p, double price) {
        JSONObject d = discount(p);
        double v = num(d.optString("discount_value"));
        String t = d.optString("discount_type");
        if (t.equalsIgnoreCase("Fix")) return Math.max(0, price - v);
        if (t.equalsIgnoreCase("Percent")) return Math.max(0, price * (1 - v / 100));
        return price;
    }

    /** The attribute value record {attr, value} for a product_attr_val_id of this product, or null. */
    JSONObject[] attrValue(JSONObject p, String valId) {
        JSONArray attrs = p.optJSONArray("attributes");
        for (int i = 0; attrs != null && i < attrs.length(); i++) {
            JSONObject a = attrs.optJSONObject(i);
            JSONArray vals = a.optJSONArray("values");
            for (int j = 0; vals != null && j < vals.length(); j++)
                if (vals.optJSONObject(j).optString("product_attr_val_id").equals(valId.trim()))
                    return new JSONObject[]{a, vals.optJSONObject(j)};
        }
        return null;
    }

    /** Listed unit price: sale price plus the chosen attribute values' prices. */
    double unitPrice(JSONObject p, JSONArray valIds) {
        double price = num(p.optString("product_sale_price"));
        for (int i = 0; valIds != null && i < valIds.length(); i++) {
            JSONObject[] av = attrValue(p, valIds.optString(i));
            if (av != null) price += num(av[1].optString("product_attr_price"));
        }
        return price;
    }

    /** The 5-key attribute objects the cart and the bill show. */
    JSONArray attrObjects(JSONObject p, JSONArray valIds) {
        JSONArray out = new JSONArray();
        for (int i = 0; valIds != null && i < valIds.length(); i++) {
            JSONObject[] av = attrValue(p, valIds.optString(i));
            if (av == null) continue;
            out.put(obj("attributes_name", av[0].optString("product_attr_name"), "attributes_id", av[0].optString("product_attr_id"),
                    "attributes_value_id", av[1].optString("product_attr_val_id"), "attributes_value", av[1].optString("product_attr_value"),
                    "attributes_price", money(num(av[1].optString("product_attr_price")))));
        }
        return out;
    }

    /** The category and all its descendants. */
    Set<String> subtree(String catId) {
        Set<String> out = new LinkedHashSet<>();
        out.add(catId);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JSONObject c : categories)
                if (out.contains(c.optString("category_parent_id")) && out.add(c.optString("category_id"))) grew = true;
        }
        return out;
    }

    List<JSONObject> productsIn(String catId) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> cats = catId == null || catId.isEmpty() ? null : subtree(catId);
        for (JSONObject p : products)
            if (!"0".equals(p.optString("product_status")) && (cats == null || cats.contains(p.optString("product_category_id"))))
                out.add(p);
        return out;
    }

    static List<JSONObject> newest(List<JSONObject> ps) {
        List<JSONObject> l = new ArrayList<>(ps);
        l.sort((a, b) -> b.optString("product_created_date").compareTo(a.optString("product_created_date")));
        return l;
    }

    static List<JSONObject> popular(List<JSONObject> ps) {
        List<JSONObject> l = new ArrayList<>(ps);
        l.sort((a, b) -> Integer.compare(b.optInt("popularity"), a.optInt("popularity")));
        return l;
    }

    List<JSONObject> discounted(List<JSONObject> ps) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : ps) if (hasDiscount(p)) l.add(p);
        return l;
    }

    JSONObject categoryView(JSONObject c) {
        int depth = 1;
        for (JSONObject up = c; up != null && depth < 20; depth++)
            up = find(categories, "category_id", up.optString("category_parent_id"));
        String level = String.valueOf(depth - 1);
        return obj("id", c.optString("category_id"), "category_id", c.optString("category_id"), "category_name", c.optString("category_name"),
                "category_description", c.optString("category_description"), "category_img", c.optString("category_img"),
                "category_img_path", baseUrl, "category_parent_id", c.optString("category_parent_id", "0"), "category_level_no", level,
                "category_type", "", "category_status", "1", "featured_category", c.optString("featured_category"),
                "category_position", c.optString("category_id"), "added_by", "1");
    }

    JSONObject summary(JSONObject p) {
        double price = num(p.optString("product_sale_price"));
        JSONObject d = discount(p);
        return obj("product_id", p.optString("product_id"), "product_title", p.optString("product_title"),
                "product_thumb_img", absoluteUrl(p.optString("product_thumb_img")), "discount_type", d.optString("discount_type"),
                "product_sale_price", money(price), "discount_value", d.optString("discount_value"),
                "product_discounted_price", money(applyDiscount(p, price)), "brand_name", brand(p).optString("brand_name"));
    }

    JSONArray summaries(List<JSONObject> ps, int from, int max) {
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, from); i < ps.size() && a.length() < max; i++) a.put(summary(ps.get(i)));
        return a;
    }

    JSONObject reviewView(JSONObject r) {
        return obj("id", r.optString("product_review_id"), "product_review_id", r.optString("product_review_id"),
                "product_id", r.optString("product_id"), "user_name", r.optString("user_name"), "user_email", r.optString("user_email"),
                "product_review_stars", r.optString("product_review_stars"), "product_review_description", r.optString("product_review_description"),
                "product_review_status", "1", "create_by", r.optString("create_by", "1"), "create_date", r.optString("create_date"),
                "update_date", r.optString("update_date", r.optString("create_date")));
    }

    /** The product's reviews, newest first. */
    JSONArray reviewsOf(String productId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : reviews) if (r.optString("product_id").equals(productId)) l.add(r);
        l.sort((a, b) -> {
            int c = b.optString("create_date").compareTo(a.optString("create_date"));
            return c != 0 ? c : Integer.compare(b.optInt("product_review_id"), a.optInt("product_review_id"));
        });
        JSONArray a = new JSONArray();
        for (JSONObject r : l) a.put(reviewView(r));
        return a;
    }

    JSONArray faqsOf(String productId) {
        JSONArray a = new JSONArray();
        for (JSONObject f : faqs)
            if (f.optString("product_id").equals(productId))
                a.put(obj("id", f.optString("product_faq_id"), "product_faq_id", f.optString("product_faq_id"), "product_id", productId,
                        "product_faq_question", f.optString("product_faq_question"), "product_faq_answer", f.optString("product_faq_answer"),
                        "product_faq_status", "1", "created_by", "1", "created_date", f.optString("created_date"),
                        "update_date", f.optString("created_date")));
        return a;
    }

    JSONObject detail(JSONObject p) {
        JSONObject o = summary(p);
        String id = p.optString("product_id");
        JSONObject s = shipping(p);
        put(o, "product_description", p.optString("product_description"));
        put(o, "product_status", p.optString("product_status", "1"));
        put(o, "product_category_id", p.optString("product_category_id"));
        put(o, "product_tax_type", p.optString("product_tax_type"));
        put(o, "tax_value", plain(taxRate(p)));
        put(o, "shipping_value", s.optString("shipping_value"));
        put(o, "shipping_type", s.optString("shipping_type"));
        put(o, "measurement_list", p.optString("measurement_list"));
        put(o, "total_stock", String.valueOf(stock(p)));
        JSONArray revs = reviewsOf(id);
        put(o, "reviews_count", String.valueOf(revs.length()));
        JSONArray videos = p.optJSONArray("video_urls");
        put(o, "video_urls", videos == null ? new JSONArray() : videos);
        put(o, "product_faq", faqsOf(id));
        JSONArray imgs = new JSONArray(), names = p.optJSONArray("images");
        for (int i = 0; names != null && i < names.length(); i++)
            imgs.put(obj("id", id + "0" + (i + 1), "product_img_id", id + "0" + (i + 1), "product_id", id, "product_img_name", names.optString(i),
                    "product_img_status", "1", "product_img_created_date", p.optString("product_created_date"),
                    "product_img_updated_date", p.optString("product_created_date"), "added_by", "1"));
        put(o, "product_images", imgs);
        put(o, "product_reviews", revs);
        JSONArray attrs = new JSONArray(), src = p.optJSONArray("attributes");
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject a = src.optJSONObject(i);
            JSONArray items = new JSONArray(), vals = a.optJSONArray("values");
            for (int j = 0; vals != null && j < vals.length(); j++) {
                JSONObject v = vals.optJSONObject(j);
                items.put(obj("id", v.optString("product_attr_val_id"), "product_attr_val_id", v.optString("product_attr_val_id"),
                        "product_attr_id", a.optString("product_attr_id"), "product_attr_value", v.optString("product_attr_value"),
                        "product_attr_price", money(num(v.optString("product_attr_price"))), "added_by", "1"));
            }
            attrs.put(obj("attributes_details", obj("id", a.optString("product_attr_id"), "product_attr_id", a.optString("product_attr_id"),
                    "product_attr_name", a.optString("product_attr_name"), "product_attr_status", "1", "product_id", id, "added_by", "1"),
                    "attributes_items", items));
        }
        put(o, "attributes_list", attrs);
        return o;
    }

    // ---------------------------------------------------------------- users and addresses

    JSONObject user(String customerId) {
        return find(users, "customer_id", customerId);
    }

    JSONObject userByLogin(String emailOrPhone) {
        if (emailOrPhone == null || emailOrPhone.trim().isEmpty()) return null;
        String k = emailOrPhone.trim();
        for (JSONObject u : users)
            if (u.optString("customer_email").equalsIgnoreCase(k) || u.optString("customer_contact_no").equals(k)) return u;
        return null;
    }

    String stateName(String id) {
        JSONObject s = find(states, "id", id);
        return s == null ? "" : s.optString("state_name");
    }

    JSONObject userRecord(JSONObject u) {
        JSONObject o = copy(u);
        o.remove("wallet_balance");
        JSONObject t = find(customerTypes, "customer_type_id", u.optString("customer_type_id"));
        put(o, "state_name", stateName(u.optString("customer_state")));
        put(o, "customer_type_name", t == null ? "" : t.optString("customer_type_name"));
        for (String k : new String[]{"forgot_key", "forgot_start_time", "forgot_end_time", "forgot_status", "customer_company",
                "customer_gstn", "customer_longitude", "customer_latitude", "customer_profile"})
            if (!o.has(k)) put(o, k, "");
        return o;
    }

    JSONObject addressView(JSONObject a) {
        JSONObject o = copy(a);
        put(o, "country_name", "99".equals(a.optString("user_address_country_id")) && country != null ? country.optString("country_name") : "");
        put(o, "state_name", stateName(a.optString("user_address_state_id")));
        return o;
    }

    List<JSONObject> addressesOf(String userId, String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : addresses)
            if (a.optString("user_id").equals(userId) && (type == null || type.isEmpty() || type.equalsIgnoreCase(a.optString("user_address_type"))))
                out.add(a);
        return out;
    }

    // ---------------------------------------------------------------- carts

    static String owner(String userId, String deviceId) {
        if (userId != null && !userId.isEmpty()) return "u:" + userId;
        if (deviceId != null && !deviceId.isEmpty()) return "d:" + deviceId;
        return null;
    }

    List<JSONObject> cartOf(String owner) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : carts) if (c.optString("owner").equals(owner)) out.add(c);
        return out;
    }

    static String attrKey(JSONArray ids) {
        List<String> l = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) l.add(ids.optString(i));
        Collections.sort(l);
        return String.join(",", l);
    }

    JSONObject cartLine(String owner, String productId, JSONArray attrIds) {
        String key = attrKey(attrIds);
        for (JSONObject c : cartOf(owner))
            if (c.optString("product_id").equals(productId) && attrKey(c.optJSONArray("attributes")).equals(key)) return c;
        return null;
    }

    /** Qty of this product in the owner's cart, leaving out one line. */
    int qtyInCart(String owner, String productId, JSONObject except) {
        int n = 0;
        for (JSONObject c : cartOf(owner)) if (c != except && c.optString("product_id").equals(productId)) n += c.optInt("qty");
        return n;
    }

    JSONObject addLine(String owner, String productId, int qty, JSONArray attrIds, String categoryId) {
        JSONObject c = obj("cart_id", nextId(), "owner", owner, "product_id", productId, "qty", qty,
                "attributes", attrIds == null ? new JSONArray() : attrIds, "category_id", categoryId);
        carts.add(c);
        return c;
    }

    /** Moves the device's guest cart into the user's, merging lines of the same product and attributes. */
    void mergeGuestCart(String deviceId, String userId) {
        String from = owner(null, deviceId), to = owner(userId, null);
        if (from == null || to == null) return;
        for (JSONObject c : cartOf(from)) {
            JSONObject same = cartLine(to, c.optString("product_id"), c.optJSONArray("attributes"));
            if (same != null) {
                put(same, "qty", same.optInt("qty") + c.optInt("qty"));
                carts.remove(c);
            } else put(c, "owner", to);
        }
    }

    /** One getCartList row, joined with product, tax, discount, shipping and brand. */
    JSONObject cartView(JSONObject c) {
        JSONObject p = product(c.optString("product_id"));
        JSONArray ids = c.optJSONArray("attributes");
        JSONObject d = discount(p), t = tax(p), s = shipping(p);
        double unit = unitPrice(p, ids);
        JSONObject lineCalc = priceLine(p, unit, c.optInt("qty"), "1492");
        return obj("cart_id", c.optString("cart_id"), "cart_product_qty", String.valueOf(c.optInt("qty")),
                "cart_product_id", p.optString("product_id"), "cart_sub_total", lineCalc.optString("product_sub_total"),
                "category_id", c.optString("category_id"),
                "product_title", p.optString("product_title"), "product_sale_price", money(num(p.optString("product_sale_price"))),
                "product_description", p.optString("product_description"), "product_hsn_code", p.optString("product_hsn_code"),
                "product_discount_id", p.optString("discount_id"), "expiry_date", p.optString("expiry_date"),
                "product_tax_type", p.optString("product_tax_type"), "tax_value", t.optString("tax_value"),
                "hsn_tax_value", p.optString("hsn_tax_value"), "shipping_name", s.optString("shipping_name"),
                "shipping_value", s.optString("shipping_value"), "shipping_type", s.optString("shipping_type"),
                "shipping_multiply_type", s.optString("shipping_multiply_type"), "shipping_multiply_value", s.optString("shipping_multiply_value"),
                "shipping_tax_value", s.optString("shipping_tax_value"), "brand_name", brand(p).optString("brand_name"),
                "product_perticular_price", money(unit), "product_pricing_id", "", "discount_name", d.optString("discount_name"),
                "discount_type", d.optString("discount_type"), "discount_value", d.optString("discount_value"),
                "measurement_list", p.optString("measurement_list"), "product_thumb_img", absoluteUrl(p.optString("product_thumb_img")),
                "total_stock", String.valueOf(stock(p)), "attributes_list", attrObjects(p, ids));
    }

    // ---------------------------------------------------------------- money maths and orders

    /**
     * One order line priced as the app does: a tax-inclusive listed price is first
     * reduced to pre-tax (p*100/(rate+100)); the discount is taken from the pre-tax unit price;
     * tax is charged on what is left; shipping, when the product has one, is added on top.
     */
    JSONObject priceLine(JSONObject p, double listed, int qty, String stateId) {
        double rate = taxRate(p);
        double pre = "0".equals(p.optString("product_tax_type")) ? listed * 100 / (rate + 100) : listed;
        double unitAfter = applyDiscount(p, pre);
        double gross = pre * qty, disc = (pre - unitAfter) * qty, net = gross - disc, taxAmt = net * rate / 100;
        JSONObject s = shipping(p);
        String st = s.optString("shipping_type");
        double ship = st.equalsIgnoreCase("Fix") ? num(s.optString("shipping_value"))
                : st.equalsIgnoreCase("Percent") ? (net + taxAmt) * num(s.optString("shipping_value")) / 100 : 0;
        boolean home = "1492".equals(stateId);
        JSONObject d = discount(p), t = tax(p);
        return obj("product_tax_type", p.optString("product_tax_type"), "product_tax_id", p.optString("tax_id"),
                "product_tax_name", t.optString("tax_name", "GST " + plain(rate) + "%"), "product_tax_value", plain(rate),
                "product_discount_id", p.optString("discount_id"), "product_discount_name", d.optString("discount_name"),
                "product_discount_type", d.optString("discount_type"), "product_discount_value", d.optString("discount_value"),
                "product_discount_amount", money(disc), "product_discount_start_date", d.optString("start_date"),
                "product_discount_end_date", d.optString("end_date"),
                "product_org_sale_price", money(listed), "product_price_nt", money(unitAfter), "product_price", money(pre),
                "product_tax_amount", money(taxAmt), "product_qty", String.valueOf(qty),
                "product_sub_total", money(net + taxAmt + ship), "product_sub_total_nt", money(net),
                "product_cgst_tax_value", home ? plain(rate / 2) : "0", "product_cgst_tax_amount", money(home ? taxAmt / 2 : 0),
                "product_sgst_tax_value", home ? plain(rate / 2) : "0", "product_sgst_tax_amount", money(home ? taxAmt / 2 : 0),
                "product_igst_tax_value", home ? "0" : plain(rate), "product_igst_tax_amount", money(home ? 0 : taxAmt),
                "shipping_amount", money(ship));
    }

    /** Builds (does not store) an order from lines {product_id, qty, attributes:[val ids]}. */
    JSONObject buildOrder(String saleId, JSONObject u, JSONObject address, List<JSONObject> lines, String tracking,
                          String date, String paymentType, String txn, String paid) {
        String stateId = address != null ? address.optString("user_address_state_id") : u == null ? "" : u.optString("customer_state");
        JSONArray outLines = new JSONArray();
        double gross = 0, disc = 0, tax = 0, ship = 0, total = 0;
        for (JSONObject l : lines) {
            JSONObject p = product(l.optString("product_id"));
            if (p == null) continue;
            JSONArray ids = l.optJSONArray("attributes");
            int qty = l.optInt("qty");
            JSONObject line = priceLine(p, unitPrice(p, ids), qty, stateId);
            String lineId = nextId();
            put(line, "id", lineId);
            put(line, "sale_product_id", lineId);
            put(line, "sale_id", saleId);
            put(line, "sale_uid", "SO" + saleId);
            put(line, "product_id", p.optString("product_id"));
            put(line, "product_title", p.optString("product_title"));
            put(line, "product_thumb_img", absoluteUrl(p.optString("product_thumb_img")));
            put(line, "created_date", date);
            put(line, "sync_date_time", date);
            put(line, "product_attributes", attrObjects(p, ids));
            put(line, "attribute_ids", ids == null ? new JSONArray() : ids);
            outLines.put(line);
            gross += num(line.optString("product_price")) * qty;
            disc += num(line.optString("product_discount_amount"));
            tax += num(line.optString("product_tax_amount"));
            ship += num(line.optString("shipping_amount"));
            total += num(line.optString("product_sub_total"));
        }
        String cid = u == null ? "" : u.optString("customer_id");
        String paidAmount = paid == null || paid.isEmpty() ? money(total) : money(num(paid));
        return obj("sale_id", saleId, "customer_id", cid, "customer_uid", "CUST" + cid,
                "customer_type_id", u == null ? "" : u.optString("customer_type_id"), "customer_state", stateId,
                "sale_sub_amount_nt", money(gross), "sale_total_tax", money(tax), "sale_sub_amount", money(gross - disc),
                "sale_total_discount", money(disc), "sale_total_product", String.valueOf(outLines.length()),
                "other_charges_tax_id", "", "other_charges_tax_name", "", "other_charges_tax_type", "", "other_charges_tax_value", "",
                "other_charges_nt", money(ship), "other_charges_tax_amount", "0.00", "other_charges", money(ship),
                "paid_amount", paidAmount, "payment_type", paymentType, "payment_status", "Paid", "transaction_id", txn,
                "tracking_status", tracking, "delivery_address_id", address == null ? "" : address.optString("user_address_id"),
                "order_date", date, "sale_created_date", date, "created_by", cid,
                "other_discount_value", "", "other_discount_amount", "0.00", "payable_amount", money(total), "adjustment", "0.00",
                "balance_amount", money(Math.max(0, total - num(paidAmount))), "total_amount", money(total), "sync_date_time", date,
                "lines", outLines);
    }

    /** The user's orders, newest first. */
    List<JSONObject> ordersOf(String userId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : orders) if (o.optString("customer_id").equals(userId)) l.add(o);
        l.sort((a, b) -> {
            int c = b.optString("order_date").compareTo(a.optString("order_date"));
            return c != 0 ? c : Integer.compare(b.optInt("sale_id"), a.optInt("sale_id"));
        });
        return l;
    }

    JSONObject orderView(JSONObject o) {
        JSONObject v = copy(o);
        v.remove("lines");
        return v;
    }

    JSONObject lineView(JSONObject line) {
        JSONObject v = copy(line);
        v.remove("attribute_ids");
        v.remove("shipping_amount");
        return v;
    }

    String issueOtp(String mobile) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        otps.put(mobile, code);
        System.out.println("OTP for " + mobile + ": " + code);
        return code;
    }
}
