/*
 * Holds a short summary of a product with its title, thumbnail, brand, sale price and discount
 * details, all as Strings.
 */
package fenritro.com.fenritro.model;

public class PopularProduct {

    public String product_id,
            product_title, product_thumb_img,discount_type, product_sale_price,
            discount_value, product_discounted_price,brand_name;

    /**
     * Each argument goes to the same-named field. product_discounted_price is stored as supplied,
     * not derived here from product_sale_price, discount_type and discount_value, so callers must
     * keep these consistent.
     */
    public PopularProduct(String product_id, String product_title, String product_thumb_img,
                          String discount_type,String product_sale_price, String discount_value, String product_discounted_price,
                          String brand_name) {
        this.product_id = product_id;
        this.product_title = product_title;
        this.product_thumb_img = product_thumb_img;
        this.discount_type = discount_type;
        this.product_sale_price = product_sale_price;
        this.discount_value = discount_value;
        this.product_discounted_price = product_discounted_price;
        this.brand_name = brand_name;
    }
}
