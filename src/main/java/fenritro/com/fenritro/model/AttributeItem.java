/*
 * Holds one value of a product attribute, with its price, as public Strings. product_attr_id ties
 * it to an Attribute record, and the constructor copies arguments without checks.
 */
package fenritro.com.fenritro.model;

public class AttributeItem {

    public String id, product_attr_val_id,
            product_attr_id, product_attr_value, product_attr_price, added_by;

    public AttributeItem(String id, String product_attr_val_id, String product_attr_id,
                         String product_attr_value, String product_attr_price, String added_by) {
        this.id = id;
        this.product_attr_val_id = product_attr_val_id;
        this.product_attr_id = product_attr_id;
        this.product_attr_value = product_attr_value;
        this.product_attr_price = product_attr_price;
        this.added_by = added_by;
    }
}
