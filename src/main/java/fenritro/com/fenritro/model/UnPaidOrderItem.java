/*
 * Holds one line of an unpaid order, with product, prices, discount, tax, quantity and shipping
 * settings as Strings, plus double totals that start at zero. The constructor fills only the
 * String fields, and the totals are left for the using code to compute and assign.
 */
package fenritro.com.fenritro.model;

public class UnPaidOrderItem {

    public String cart_id,cart_product_id, product_title,
            product_formula, product_thumb_img,cart_category_id, main_price,
            cart_final_price,cart_sub_total,discount_value,discount_name,
            discount_type,tax_name,tax_value;

    /**
     * Quantity and shipping settings form a second group; multiply_type and multiply_value are
     * stored under these shorter names rather than with a shipping_ prefix.
     */
    public String cart_product_qty, shipping_name, shipping_type,
            shipping_value, multiply_type, multiply_value, att;

    /**
     * Arguments are matched to fields by position. All are Strings, so a swapped pair such as
     * main_price and cart_final_price would compile unnoticed.
     */
    public UnPaidOrderItem(String cart_id, String cart_product_id, String product_title,
                           String product_formula, String product_thumb_img, String cart_category_id,
                           String main_price, String cart_final_price, String cart_sub_total,
                           String discount_value, String discount_name, String discount_type,
                           String tax_name, String tax_value, String cart_product_qty,
                           String shipping_name, String shipping_type, String shipping_value,
                           String multiply_type, String multiply_value, String att) {
        this.cart_id = cart_id;
        this.cart_product_id = cart_product_id;
        this.product_title = product_title;
        this.product_formula = product_formula;
        this.product_thumb_img = product_thumb_img;
        this.cart_category_id = cart_category_id;
        this.main_price = main_price;
        this.cart_final_price = cart_final_price;
        this.cart_sub_total = cart_sub_total;
        this.discount_value = discount_value;
        this.discount_name = discount_name;
        this.discount_type = discount_type;
        this.tax_name = tax_name;
        this.tax_value = tax_value;
        this.cart_product_qty = cart_product_qty;
        this.shipping_name = shipping_name;
        this.shipping_type = shipping_type;
        this.shipping_value = shipping_value;
        this.multiply_type = multiply_type;
        this.multiply_value = multiply_value;
        this.att = att;
    }

    /**
     * Unlike ModelMyCart, this class has no shipping tax total; these totals stay 0.0 until
     * assigned.
     */
    public double subtotal = 0;
    public double taxtotal = 0;
    public double discounttotal = 0;
    public double shippingchargetotal = 0;
    public double finalsubtotal = 0;

}
