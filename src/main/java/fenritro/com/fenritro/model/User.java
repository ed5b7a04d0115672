/*
 * Holds one customer account as public String fields: identity, type, company, customer_gstn,
 * contact and address, location, status, the forgot_ fields, state_name and customer_type_name.
 * The constructor copies every argument unchanged and performs no checks. Values arrive exactly as
 * the caller supplied them, with coordinates and dates as text.
 */
package fenritro.com.fenritro.model;

public class User {

    /**
     * customer_state and customer_type_id sit beside state_name and customer_type_name; both of
     * each pair are stored as given, and nothing here keeps them in step.
     */
    public String id,customer_id, customer_name,customer_type_id,customer_type_uid,customer_company,customer_gstn,
            customer_email,customer_password,customer_contact_no,customer_address,customer_city,customer_state,
            customer_country,customer_postal_code,customer_profile,customer_longitude,customer_latitude,
            customer_created_date,customer_update_date,customer_status,forgot_key,forgot_start_time,forgot_end_time,forgot_status,
            state_name,customer_type_name;

    /**
     * All parameters are Strings in declaration order, so a call that swaps two of them still
     * compiles; matching by position is the only guard.
     */
    public User(String id, String customer_id, String customer_name, String customer_type_id, String customer_type_uid,
                String customer_company, String customer_gstn, String customer_email, String customer_password,
                String customer_contact_no, String customer_address, String customer_city, String customer_state,
                String customer_country, String customer_postal_code, String customer_profile, String customer_longitude,
                String customer_latitude, String customer_created_date, String customer_update_date, String customer_status,
                String forgot_key, String forgot_start_time, String forgot_end_time, String forgot_status,
                String state_name, String customer_type_name) {
        this.id = id;
        this.customer_id = customer_id;
        this.customer_name = customer_name;
        this.customer_type_id = customer_type_id;
        this.customer_type_uid = customer_type_uid;
        this.customer_company = customer_company;
        this.customer_gstn = customer_gstn;
        this.customer_email = customer_email;
        this.customer_password = customer_password;
        this.customer_contact_no = customer_contact_no;
        this.customer_address = customer_address;
        this.customer_city = customer_city;
        this.customer_state = customer_state;
        this.customer_country = customer_country;
        this.customer_postal_code = customer_postal_code;
        this.customer_profile = customer_profile;
        this.customer_longitude = customer_longitude;
        this.customer_latitude = customer_latitude;
        this.customer_created_date = customer_created_date;
        this.customer_update_date = customer_update_date;
        this.customer_status = customer_status;
        // The forgot_ values, including the start and end times, are kept as text; any time
        // comparison is done by callers.
        this.forgot_key = forgot_key;
        this.forgot_start_time = forgot_start_time;
        this.forgot_end_time = forgot_end_time;
        this.forgot_status = forgot_status;
        this.state_name = state_name;
        this.customer_type_name = customer_type_name;
    }
}
