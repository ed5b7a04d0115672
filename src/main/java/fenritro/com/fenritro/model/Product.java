/*
 * Holds one product together with the measurement, discount, tax, shipping and brand values that
 * belong to it, flattened into a single object of public String fields. The constructor copies
 * each argument into the same-named field and does nothing else: no parsing, no lookups and no
 * checks. Because the related values are inlined, one object carries the product and everything
 * priced or shown with it. Every value stays text, including prices, rates and dates, and callers
 * must parse it.
 */
package fenritro.com.fenritro.model;

public class Product {

    /**
     * Fields fall into blocks by prefix: product_ for the product itself, then measurement_,
     * discount_, tax_, shipping_ and brand_, then pricing and customer type. Ids appear on both
     * sides, such as product_tax_id and tax_id, and nothing here checks that such pairs agree.
     */
    public String product_id, product_uid, product_title, product_description, product_category_id,
            product_parent_cat_id,product_category_levels, product_shipping_id,product_discount_id,
            product_tax_id,product_purchase_price,product_sale_price,product_brand_id,product_thumb_img,
            product_currency_type,product_stock_qty,product_reorder_point,product_reorder_qty,product_reward,
            product_hsn_code,expiry_date,product_measurement_id,product_measurement_value,product_pricing_type,
            product_status,product_created_date,product_updated_date,added_by,product_tax_type,measurement_id,
            measurement_name,measurement_status,measurement_level,measurement_level_value,measurement_created_date,
            measurement_update_date,discount_id,discount_name,discount_type,discount_value,discount_start_date,
            discount_end_date,discount_status,discount_created_date,discount_updated_date,
            tax_id,tax_name,tax_value,tax_type,tax_status,tax_created_date,tax_updated_date,
            shipping_id,shipping_name,shipping_value,shipping_type,include_exclude_tax,shipping_multiply_type,
            shipping_multiply_value,shipping_status,shipping_created_date,shipping_updated_date,
            brand_id,brand_name,brand_description,brand_logo,brand_status,brand_created_date,
            brand_updated_date,product_perticular_price,product_pricing_id, customer_type_name;

    /**
     * Parameters follow field declaration order. Since every one is a String, the compiler cannot
     * catch a swapped pair, such as tax_value passed where tax_type belongs, so calls must be
     * matched against this list by position.
     */
    public Product(String product_id, String product_uid, String product_title, String product_description,
                   String product_category_id, String product_parent_cat_id, String product_category_levels,
                   String product_shipping_id, String product_discount_id, String product_tax_id,
                   String product_purchase_price, String product_sale_price, String product_brand_id,
                   String product_thumb_img, String product_currency_type, String product_stock_qty,
                   String product_reorder_point, String product_reorder_qty, String product_reward,
                   String product_hsn_code, String expiry_date, String product_measurement_id, String product_measurement_value,
                   String product_pricing_type, String product_status, String product_created_date,
                   String product_updated_date, String added_by, String product_tax_type, String measurement_id,
                   String measurement_name, String measurement_status, String measurement_level,
                   String measurement_level_value, String measurement_created_date, String measurement_update_date,
                   String discount_id, String discount_name, String discount_type, String discount_value,
                   String discount_start_date, String discount_end_date, String discount_status, String discount_created_date,
                   String discount_updated_date, String tax_id, String tax_name, String tax_value, String tax_type,
                   String tax_status, String tax_created_date, String tax_updated_date, String shipping_id,
                   String shipping_name, String shipping_value, String shipping_type, String include_exclude_tax,
                   String shipping_multiply_type, String shipping_multiply_value, String shipping_status,
                   String shipping_created_date, String shipping_updated_date, String brand_id,
                   String brand_name, String brand_description, String brand_logo, String brand_status,
                   String brand_created_date, String brand_updated_date, String product_perticular_price,
                   String product_pricing_id, String customer_type_name) {
        // These are the product's own values: ids, title, prices, stock and reorder figures,
        // status and dates, copied unchanged.
        this.product_id = product_id;
        this.product_uid = product_uid;
        this.product_title = product_title;
        this.product_description = product_description;
        this.product_category_id = product_category_id;
        this.product_parent_cat_id = product_parent_cat_id;
        this.product_category_levels = product_category_levels;
        this.product_shipping_id = product_shipping_id;
        this.product_discount_id = product_discount_id;
        this.product_tax_id = product_tax_id;
        // Purchase and sale prices are held as text; a caller working out a margin or total must
        // parse both, and an empty or null value fails at that parse, not here.
        this.product_purchase_price = product_purchase_price;
        this.product_sale_price = product_sale_price;
        this.product_brand_id = product_brand_id;
        this.product_thumb_img = product_thumb_img;
        this.product_currency_type = product_currency_type;
        this.product_stock_qty = product_stock_qty;
        this.product_reorder_point = product_reorder_point;
        this.product_reorder_qty = product_reorder_qty;
        this.product_reward = product_reward;
        this.product_hsn_code = product_hsn_code;
        this.expiry_date = expiry_date;
        this.product_measurement_id = product_measurement_id;
        this.product_measurement_value = product_measurement_value;
        this.product_pricing_type = product_pricing_type;
        this.product_status = product_status;
        this.product_created_date = product_created_date;
        this.product_updated_date = product_updated_date;
        this.added_by = added_by;
        this.product_tax_type = product_tax_type;
        // Measurement fields sit beside product_measurement_id and product_measurement_value; the
        // constructor does not link or compare them.
        this.measurement_id = measurement_id;
        this.measurement_name = measurement_name;
        this.measurement_status = measurement_status;
        this.measurement_level = measurement_level;
        this.measurement_level_value = measurement_level_value;
        this.measurement_created_date = measurement_created_date;
        this.measurement_update_date = measurement_update_date;
        // Discount start and end dates and the discount status are stored as text only; deciding
        // whether a discount applies is left to callers.
        this.discount_id = discount_id;
        this.discount_name = discount_name;
        this.discount_type = discount_type;
        this.discount_value = discount_value;
        this.discount_start_date = discount_start_date;
        this.discount_end_date = discount_end_date;
        this.discount_status = discount_status;
        this.discount_created_date = discount_created_date;
        this.discount_updated_date = discount_updated_date;
        // Tax fields are kept next to product_tax_type; no tax amount is computed in this class.
        this.tax_id = tax_id;
        this.tax_name = tax_name;
        this.tax_value = tax_value;
        this.tax_type = tax_type;
        this.tax_status = tax_status;
        this.tax_created_date = tax_created_date;
        this.tax_updated_date = tax_updated_date;
        // Shipping settings, including include_exclude_tax and the multiply type and value, are
        // copied as given; how they combine into a charge is decided outside this class.
        this.shipping_id = shipping_id;
        this.shipping_name = shipping_name;
        this.shipping_value = shipping_value;
        this.shipping_type = shipping_type;
        this.include_exclude_tax = include_exclude_tax;
        this.shipping_multiply_type = shipping_multiply_type;
        this.shipping_multiply_value = shipping_multiply_value;
        this.shipping_status = shipping_status;
        this.shipping_created_date = shipping_created_date;
        this.shipping_updated_date = shipping_updated_date;
        // Brand fields are stored like the others; brand_logo holds whatever text the caller
        // passes.
        this.brand_id = brand_id;
        this.brand_name = brand_name;
        this.brand_description = brand_description;
        this.brand_logo = brand_logo;
        this.brand_status = brand_status;
        this.brand_created_date = brand_created_date;
        this.brand_updated_date = brand_updated_date;
        // product_perticular_price and product_pricing_id sit beside product_sale_price as
        // separate values, and nothing here chooses between them. customer_type_name is stored as
        // given.
        this.product_perticular_price = product_perticular_price;
        this.product_pricing_id = product_pricing_id;
        this.customer_type_name = customer_type_name;
    }
}
