/*
 * Holds one category record as public String fields that the constructor sets once. Nothing is
 * validated or converted, so numbers, flags and dates stay as the text the caller supplied.
 */
package fenritro.com.fenritro.model;

public class Category {

    /**
     * category_parent_id and category_level_no place the category in a hierarchy only as stored
     * values; no link to another Category object is kept.
     */
    public String id,category_id, category_name, category_description,category_img,category_img_path,
            category_parent_id,category_level_no,category_type,category_status,featured_category
    ,category_position,category_created_date,category_updated_date,added_by;

    /**
     * Arguments are assigned by position in declaration order; since all are Strings, swapped
     * arguments still compile.
     */
    public Category(String id, String category_id, String category_name, String category_description,
                    String category_img, String category_img_path, String category_parent_id,
                    String category_level_no, String category_type, String category_status,
                    String featured_category, String category_position, String category_created_date,
                    String category_updated_date, String added_by) {
        this.id = id;
        this.category_id = category_id;
        this.category_name = category_name;
        this.category_description = category_description;
        this.category_img = category_img;
        this.category_img_path = category_img_path;
        this.category_parent_id = category_parent_id;
        this.category_level_no = category_level_no;
        this.category_type = category_type;
        this.category_status = category_status;
        this.featured_category = featured_category;
        this.category_position = category_position;
        this.category_created_date = category_created_date;
        this.category_updated_date = category_updated_date;
        this.added_by = added_by;
    }
}
