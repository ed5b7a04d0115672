/*
 * Holds one image entry for a product, keyed to it by product_id, with image name, status, dates
 * and added_by as Strings.
 */
package fenritro.com.fenritro.model;

public class ProductImages {

    public String id, product_img_id, product_id,
            product_img_name, product_img_status, product_img_created_date,
            product_img_updated_date, added_by;

    /**
     * The constructor assigns each argument to its same-named field in order; product_img_name is
     * kept as plain text.
     */
    public ProductImages(String id, String product_img_id, String product_id,
                         String product_img_name, String product_img_status, String product_img_created_date,
                         String product_img_updated_date, String added_by) {

        this.id = id;
        this.product_img_id = product_img_id;
        this.product_id = product_id;
        this.product_img_name = product_img_name;
        this.product_img_status = product_img_status;
        this.product_img_created_date = product_img_created_date;
        this.product_img_updated_date = product_img_updated_date;
        this.added_by = added_by;
    }
}
