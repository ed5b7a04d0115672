/*
 * Holds one offer coupon's id, code, heading and terms text as public Strings, copied unchanged
 * from the constructor's arguments with no validation.
 */
package fenritro.com.fenritro.model;

public class OfferAndSceme {

    public String offer_coupon_id,
            offer_coupon_code, offer_heading, offer_terms_condition;

    public OfferAndSceme(String offer_coupon_id, String offer_coupon_code, String offer_heading, String offer_terms_condition) {
        this.offer_coupon_id = offer_coupon_id;
        this.offer_coupon_code = offer_coupon_code;
        this.offer_heading = offer_heading;
        this.offer_terms_condition = offer_terms_condition;
    }
}
