/*
 * Holds one product review, tied to the product by product_id, with reviewer name and email, star
 * rating, text, status and dates as Strings.
 */
package fenritro.com.fenritro.model;

public class Review {

    public String id, product_review_id, product_id,
            user_name,user_email,product_review_stars, product_review_description,
            product_review_status, create_by,create_date,update_date;


    /**
     * product_review_stars stays text, so computing an average rating means parsing it first. The
     * constructor copies all values without range or format checks.
     */
    public Review(String id, String product_review_id, String product_id, String user_name, String user_email,
                  String product_review_stars, String product_review_description, String product_review_status,
                  String create_by, String create_date, String update_date) {
        this.id = id;
        this.product_review_id = product_review_id;
        this.product_id = product_id;
        this.user_name = user_name;
        this.user_email = user_email;
        this.product_review_stars = product_review_stars;
        this.product_review_description = product_review_description;
        this.product_review_status = product_review_status;
        this.create_by = create_by;
        this.create_date = create_date;
        this.update_date = update_date;
    }
}
