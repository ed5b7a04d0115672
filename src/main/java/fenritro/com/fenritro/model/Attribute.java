/*
 * Holds one product attribute as plain public String fields and links it to a product through
 * product_id. The constructor only copies its arguments and checks nothing.
 */
package fenritro.com.fenritro.model;

public class Attribute {

    public String id, product_attr_id,
            product_attr_name, product_attr_status;
    public String product_id, added_by;

    public Attribute(String id, String product_attr_id, String product_attr_name, String product_attr_status,
                     String product_id, String added_by) {
        this.id = id;
        this.product_attr_id = product_attr_id;
        this.product_attr_name = product_attr_name;
        this.product_attr_status = product_attr_status;
        this.product_id = product_id;
        this.added_by = added_by;
    }
}
