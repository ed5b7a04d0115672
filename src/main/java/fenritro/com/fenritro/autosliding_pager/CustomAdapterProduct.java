package fenritro.com.fenritro.autosliding_pager;

import android.content.Context;

import java.util.List;

/**
 * Image pages of the product detail screen: one image per URL, shown as CustomAdapter shows the banners.
 */
public class CustomAdapterProduct extends CustomAdapter {

    public CustomAdapterProduct(Context context, List<String> list_images) {
        super(context, list_images);
    }
}
