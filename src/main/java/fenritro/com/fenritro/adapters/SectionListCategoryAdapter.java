/*
 * Shows categories as cards, each with its name and an image loaded by Glide, and opens
 * SubCategory with that category's id when a card is tapped. The home screen's category row
 * creates a new instance on each bind and keeps the list it is given by reference.
 */
package fenritro.com.fenritro.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.main.SubCategory;
import fenritro.com.fenritro.model.Category;

public class SectionListCategoryAdapter extends RecyclerView.Adapter<SectionListCategoryAdapter.SingleItemRowHolder> {
    
    Context mContext;
    private List<Category> list_category;
    
    public SectionListCategoryAdapter(Context context, List<Category> list_category) {
        this.list_category = list_category;
        this.mContext = context;
    }
    
    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent drops the card root's layout_width and layout_height, so
        // the layout manager supplies default layout params instead.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_single_card_category, null);
        SingleItemRowHolder mh = new SingleItemRowHolder(v);
        return mh;
    }
    
    @Override
    public void onBindViewHolder(SingleItemRowHolder holder, int i) {
        
        // The item is final so the click listener below can capture it.
        final Category singleItem = list_category.get(i);
        holder.tvTitle.setText(singleItem.category_name);
        // The image URL is the path and the file name joined as given; app_logo shows while
        // loading and when the load fails.
        Glide.with(mContext)
                .load(singleItem.category_img_path + singleItem.category_img)
                .placeholder(R.drawable.app_logo)
                .error(R.drawable.app_logo)
                .into(holder.itemImage);
        
        // The listener is replaced on each bind, so a recycled card opens its current category.
        holder.tvonclickcategory.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SubCategory.class);
                intent.putExtra("category_id", singleItem.category_id);
                mContext.startActivity(intent);
            }
        });
        
    }
    
    @Override
    public int getItemCount() {
        // A null list gives zero cards.
        return (null != list_category ? list_category.size() : 0);
    }
    
    public class SingleItemRowHolder extends RecyclerView.ViewHolder {
        
        protected TextView tvTitle;
        protected ImageView itemImage;
        /**
         * tvonclickcategory holds a LinearLayout, the card area that takes taps.
         */
        LinearLayout tvonclickcategory;
        
        public SingleItemRowHolder(View view) {
            super(view);
            
            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            this.tvonclickcategory = (LinearLayout) view.findViewById(R.id.tvonclickcategory);
            
        }
    }
    
}
