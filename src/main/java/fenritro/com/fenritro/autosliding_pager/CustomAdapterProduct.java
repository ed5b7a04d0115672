package fenritro.com.fenritro.autosliding_pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import fenritro.com.fenritro.R;

/**
 * Image pages of the product detail screen: one image per URL. The app logo shows while loading and on failure.
 */
public class CustomAdapterProduct extends PagerAdapter {

    private Context context;
    private List<String> list_images;

    public CustomAdapterProduct(Context context, List<String> list_images) {
        this.context = context;
        this.list_images = list_images;
    }

    @Override
    public int getCount() {
        return list_images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(list_images.get(position))
                .placeholder(R.drawable.app_logo)
                .error(R.drawable.app_logo)
                .into(imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
