/*
 * Holds one cart line as it arrives, with quantity, prices, discount, tax and shipping settings
 * all as Strings, plus double totals that start at zero. The constructor fills only the String
 * fields. The totals are public and are left for the using code to compute and assign, so each
 * line can carry its own computed results next to the raw values.
 */
package fenritro.com.fenritro.model;

public class ModelMyCart {

    /**
     * Prices, quantities and rates here are text, so arithmetic needs parsing first; a null or
     * non-numeric value would fail at that parse, not in this class.
     */
    public String cart_id, cart_product_qty, cart_product_id, cart_sub_total, product_title, product_sale_price, product_description, product_hsn_code,
            product_discount_id, expiry_date, shipping_name, shipping_value, shipping_type, shipping_multiply_type, shipping_multiply_value,
            shipping_tax_value, brand_name, product_perticular_price, product_pricing_id, discount_name, discount_type, discount_value, measurement_list,
            product_thumb_img, tax, att;

    public ModelMyCart(String cart_id, String cart_product_qty, String cart_product_id, String cart_sub_total, String product_title, String product_sale_price,
                       String product_description, String product_hsn_code, String product_discount_id, String expiry_date,
                       String shipping_name, String shipping_value, String shipping_type, String shipping_multiply_type, String shipping_multiply_value,
                       String shipping_tax_value, String brand_name, String product_perticular_price, String product_pricing_id, String discount_name,
                       String discount_type, String discount_value, String measurement_list, String product_thumb_img, String tax, String att) {

        this.cart_id = cart_id;
        this.cart_product_qty = cart_product_qty;
        this.cart_product_id = cart_product_id;
        this.cart_sub_total = cart_sub_total;
        this.product_title = product_title;
        this.product_sale_price = product_sale_price;
        this.product_description = product_description;
        this.product_hsn_code = product_hsn_code;
        this.product_discount_id = product_discount_id;
        this.expiry_date = expiry_date;
        this.shipping_name = shipping_name;
        this.shipping_value = shipping_value;
        this.shipping_type = shipping_type;
        this.shipping_multiply_type = shipping_multiply_type;
        this.shipping_multiply_value = shipping_multiply_value;
        this.shipping_tax_value = shipping_tax_value;
        this.brand_name = brand_name;
        this.product_perticular_price = product_perticular_price;
        this.product_pricing_id = product_pricing_id;
        this.discount_name = discount_name;
        this.discount_type = discount_type;
        this.discount_value = discount_value;
        this.measurement_list = measurement_list;
        this.product_thumb_img = product_thumb_img;
        this.tax = tax;
        this.att = att;
    }

    /**
     * The constructor never sets these totals, so reading them before a caller assigns them yields
     * 0.0 rather than a computed amount.
     */
    public double subtotal = 0;
    public double taxtotal = 0;
    public double discounttotal = 0;
    public double shippingchargetotal = 0;
    public double finalsubtotal = 0;
    /**
     * shippingtaxtotal is kept apart from shippingchargetotal, so shipping tax can be summed
     * separately from the charge itself.
     */
    public double shippingtaxtotal = 0;

}
