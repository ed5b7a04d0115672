/*
 * Shows products as cards with a title, a thumbnail and a sale price, plus the discounted price
 * and a discount label when a discount type is set, and opens ProductDetailFull with the product
 * id on tap. Prices are converted through Utility and shown to two decimals after the currency
 * string. Each bind sets every conditional view state, because card holders are reused across
 * products.
 */
package fenritro.com.fenritro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.ProductDetailFull;
import fenritro.com.fenritro.model.PopularProduct;

public class SectionListDataAdapter extends RecyclerView.Adapter<SectionListDataAdapter.SingleItemRowHolder> {
    
    private List<PopularProduct> list_product;
    private Context mContext;
    
    public SectionListDataAdapter(Context context, List<PopularProduct> list_product) {
        this.list_product = list_product;
        this.mContext = context;
        
    }
    
    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent drops the card root's layout_width and layout_height, so
        // the layout manager supplies default layout params instead.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_single_card, null);
        SingleItemRowHolder mh = new SingleItemRowHolder(v);
        return mh;
    }
    
    @Override
    public void onBindViewHolder(final SingleItemRowHolder holder, int i) {
        // The item is final so the click listener can capture it.
        final PopularProduct singleItem = list_product.get(i);
        
        holder.tvTitle.setText(singleItem.product_title);
        // The description is hidden on every card.
        holder.tvDescription.setVisibility(View.GONE);
        
        //  Glide library load to data
        Glide.with(mContext)
                .load(singleItem.product_thumb_img)
                .placeholder(R.drawable.app_logo)
                .error(R.drawable.app_logo)
                .into(holder.itemImage);
        
        // Shows the sale price to two decimals, so 1299.5 appears as 1299.50 after the currency
        // string and a space; String.format uses the default locale, so the decimal separator
        // follows the device.
        holder.tvPrice.setText(mContext.getString(R.string.Rs) + " " + String.format("%.2f", Utility.getdoble(singleItem.product_sale_price)));
        
        // An empty discount type means no discount: the strike-through is cleared and the discount
        // views are hidden, which undoes any discounted state a reused holder carries.
        if (Utility.checknull(singleItem.discount_type).equalsIgnoreCase("")) {
            holder.tvPrice.setPaintFlags(holder.tvPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvDiscountPrice.setVisibility(View.GONE);
            holder.tvDiscountCond.setVisibility(View.GONE);
        } else {
            // With a discount, the sale price is struck through and the discounted price and label
            // are shown.
            holder.tvPrice.setPaintFlags(holder.tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvDiscountPrice.setVisibility(View.VISIBLE);
            holder.tvDiscountCond.setVisibility(View.VISIBLE);
            holder.tvDiscountPrice.setText(mContext.getString(R.string.Rs) + " " + String.format("%.2f", Utility.getdoble(singleItem.product_discounted_price)));
            String disco_cond = "";
            // "Percent" in any letter case gives "10% off" for a value of 10; any other non-empty
            // type is shown as a fixed amount, the currency string followed by "50 off" for a
            // value of 50.
            if (singleItem.discount_type.equalsIgnoreCase("Percent")) {
                disco_cond = singleItem.discount_value + "% off";
            } else {
                disco_cond = mContext.getString(R.string.Rs) + " " + singleItem.discount_value + " off";
            }
            holder.tvDiscountCond.setText(disco_cond);
        }
        
        // Tapping the card area opens the detail screen, passing this product's id as the
        // product_id extra.
        holder.llonClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProductDetailFull.class);
                intent.putExtra("product_id", singleItem.product_id);
                mContext.startActivity(intent);
            }
        });
        
    }
    
    @Override
    public int getItemCount() {
        // A null list gives zero cards.
        return (null != list_product ? list_product.size() : 0);
    }
    
    public class SingleItemRowHolder extends RecyclerView.ViewHolder {
        
        protected TextView tvTitle;
        protected ImageView itemImage;
        protected TextView tvDescription;
        protected TextView tvPrice;
        protected TextView tvDiscountPrice;
        protected TextView tvDiscountCond;
        /**
         * llonClick is the card container that takes taps.
         */
        LinearLayout llonClick;
        
        public SingleItemRowHolder(View view) {
            super(view);
            
            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            this.tvDescription = (TextView) view.findViewById(R.id.tvDescription);
            this.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            this.tvDiscountPrice = (TextView) view.findViewById(R.id.tvDiscountPrice);
            this.tvDiscountCond = (TextView) view.findViewById(R.id.tvDiscountCond);
            this.llonClick = (LinearLayout) view.findViewById(R.id.llonClick);
            
            
        }
        
        
    }
    
}
