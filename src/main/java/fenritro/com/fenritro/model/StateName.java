/*
 * Holds one state record and stores the numeric ids and status as Strings, like the other models.
 */
package fenritro.com.fenritro.model;

public class StateName {

    public String state_id,country_id, state_name, state_code,state_status;

    /**
     * String.valueOf turns each int into text, so a state_id of 12 is stored as "12".
     */
    public StateName(int state_id, int country_id, String state_name, String state_code, int state_status) {
        this.state_id = String.valueOf(state_id);
        this.country_id = String.valueOf(country_id);
        this.state_name = state_name;
        this.state_code = state_code;
        this.state_status = String.valueOf(state_status);
    }
}
