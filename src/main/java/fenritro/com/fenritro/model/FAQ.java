/*
 * Holds one question-and-answer entry for a product as public Strings, tied to the product by
 * product_id.
 */
package fenritro.com.fenritro.model;

public class FAQ {

    public String id, product_faq_id, product_id,
            product_faq_question, product_faq_answer, product_faq_status,
            created_by,created_date, update_date;

    /**
     * The constructor copies each argument as is, and status and dates stay text, so any
     * comparison or parsing is left to callers.
     */
    public FAQ(String id, String product_faq_id, String product_id, String product_faq_question, String product_faq_answer, String product_faq_status, String created_by, String created_date, String update_date) {
        this.id = id;
        this.product_faq_id = product_faq_id;
        this.product_id = product_id;
        this.product_faq_question = product_faq_question;
        this.product_faq_answer = product_faq_answer;
        this.product_faq_status = product_faq_status;
        this.created_by = created_by;
        this.created_date = created_date;
        this.update_date = update_date;
    }
}
