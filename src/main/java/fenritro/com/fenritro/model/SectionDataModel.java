/*
 * Groups one section's header title with its banner strings, categories and popular products, and
 * exposes them through both public fields and getters.
 */
package fenritro.com.fenritro.model;

import java.util.List;

public class SectionDataModel {

    public String headerTitle;
    public List<String> list_banner;
    public List<Category> list_category;
    public List<PopularProduct> list_product;

    /**
     * The lists are stored by reference, so later changes to the caller's lists show through the
     * getters.
     */
    public SectionDataModel(String headerTitle, List<String> list_banner, List<Category> list_category, List<PopularProduct> list_product) {
        this.headerTitle = headerTitle;
        this.list_banner = list_banner;
        this.list_category = list_category;
        this.list_product = list_product;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public List<String> getListBanner() {
        return list_banner;
    }

    public List<Category> getListCategory() {
        return list_category;
    }

    public List<PopularProduct> getListProduct() {
        return list_product;
    }
}
