/*
 * Holds one notification's id, heading, description and link as public Strings set once in the
 * constructor. Nothing is checked, so any field may be null or empty.
 */
package fenritro.com.fenritro.model;

public class Notification {

    public String notification_id;


    public String notification_heading;


    public String notification_description;


    public String notification_link;


    public Notification(String notification_id, String notification_heading, String notification_description, String notification_link) {
        this.notification_id = notification_id;
        this.notification_heading = notification_heading;
        this.notification_description = notification_description;
        this.notification_link = notification_link;
    }
}
