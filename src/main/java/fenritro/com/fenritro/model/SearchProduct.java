/*
 * Holds one search result as id, title and drugClass_name Strings.
 */
package fenritro.com.fenritro.model;

public class SearchProduct {
    public String product_id,drugClass_name,product_title;

    /**
     * Parameters take the title before drugClass_name, unlike the field declaration order.
     */
    public SearchProduct(String product_id, String product_title, String drugClass_name) {
        this.product_id = product_id;
        this.product_title = product_title;
        this.drugClass_name = drugClass_name;
    }
}
