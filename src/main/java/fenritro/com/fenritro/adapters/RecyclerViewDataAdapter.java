/*
 * Builds a screen as a vertical list of section rows, each bound from the SectionDataModel at the
 * same position: row 0 is an auto-scrolling banner pager, row 1 a three-column category grid, and
 * rows 2 to 5 are product lists. Because getItemViewType returns the position, every row gets its
 * own view type and holder, and onBindViewHolder picks the section's content by position alone.
 * Category and product rows hand their lists to SectionListCategoryAdapter and
 * SectionListDataAdapter inside a nested RecyclerView. A product row's more button stores the
 * category id and a list type through Utility, then opens ProductList, but only when
 * ConnectionStatus reports a connection.
 */
package fenritro.com.fenritro.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fenritro.com.fenritro.R;
import fenritro.com.fenritro.autosliding_pager.AutoScrollViewPager;
import fenritro.com.fenritro.autosliding_pager.CustomAdapter;
import fenritro.com.fenritro.help.ConnectionStatus;
import fenritro.com.fenritro.help.Utility;
import fenritro.com.fenritro.main.ProductList;
import fenritro.com.fenritro.model.Category;
import fenritro.com.fenritro.model.PopularProduct;
import fenritro.com.fenritro.model.SectionDataModel;

/**
 * Each row holds a whole section; the items inside a section are laid out by a nested RecyclerView
 * or a pager within that row.
 */
public class RecyclerViewDataAdapter extends RecyclerView.Adapter<RecyclerViewDataAdapter.ItemRowHolder> {
    
    /**
     * Category id that every product row's more button stores through Utility before ProductList
     * opens; it is the same for all sections.
     */
    String selected_category_id;
    /**
     * Sections indexed by adapter position; the entry at each position must carry the list that
     * onBindViewHolder reads there: banners at 0, categories at 1, products at 2 to 5.
     */
    private ArrayList<SectionDataModel> dataList;
    /**
     * Used to build the child adapters and layout managers, to read screen metrics and to start
     * activities from click handlers.
     */
    private Context mContext;
    
    /**
     * The list is kept by reference, not copied, so later changes to it appear only after the
     * adapter is notified.
     */
    public RecyclerViewDataAdapter(Context context, ArrayList<SectionDataModel> dataList, String selected_category_id) {
        this.dataList = dataList;
        this.mContext = context;
        this.selected_category_id = selected_category_id;
        
    }
    
    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType equals the position (see getItemViewType), so a holder is built once per
        // position; each branch inflates the same list_item layout without attaching it, and only
        // the number passed to the holder differs.
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            ItemRowHolder mh = new ItemRowHolder(v, 0);
            return mh;
        } else if (viewType == 1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            ItemRowHolder mh = new ItemRowHolder(v, 1);
            return mh;
        } else if (viewType == 2) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            ItemRowHolder mh = new ItemRowHolder(v, 2);
            return mh;
        } else if (viewType == 3) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            ItemRowHolder mh = new ItemRowHolder(v, 3);
            return mh;
        } else if (viewType == 4) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            ItemRowHolder mh = new ItemRowHolder(v, 4);
            return mh;
        } else if (viewType == 5) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            ItemRowHolder mh = new ItemRowHolder(v, 5);
            return mh;
        } else {
            // Positions above 5 reach here and get a holder built with 0.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
            ItemRowHolder mh = new ItemRowHolder(v, 0);
            return mh;
        }
    }
    
    /**
     * Returning the position gives each row a distinct view type, so a holder is recycled only for
     * the row it was built for and never carries another section's leftover state; for example,
     * the banner holder from row 0 is never reused for the product row at 2.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
    
    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, int i) {
        
        // The section layout is chosen by position alone; a position above 5 matches no branch,
        // and its row is left as inflated, with no title, list or pager set.
        if (i == 0) {
            final String sectionName = dataList.get(i).getHeaderTitle();
            List<String> banners = dataList.get(i).getListBanner();
            
            // The banner list is dereferenced directly, so it must not be null; an empty list
            // hides both the pager and product areas and leaves the row with no visible content.
            if (banners.size() > 0) {
                // Banners show only the pager area; the product area with its title and button
                // stays hidden.
                itemRowHolder.rlpager.setVisibility(View.VISIBLE);
                itemRowHolder.llproduct.setVisibility(View.GONE);
                
                try {
                    // Scrolling is started and then set to a 3000 interval, cycling and
                    // stop-on-touch before the pages are supplied.
                    itemRowHolder.viewpager.startAutoScroll();
                    itemRowHolder.viewpager.setInterval(3000);
                    itemRowHolder.viewpager.setCycle(true);
                    itemRowHolder.viewpager.setStopScrollWhenTouch(true);
                    // CustomAdapter builds the pager's pages from the banner list.
                    CustomAdapter adapter = new CustomAdapter(mContext, banners);
                    itemRowHolder.viewpager.setAdapter(adapter);
                    // Passing true makes the TabLayout refresh its tabs when the pager's adapter
                    // content changes, so the indicator tabs follow the banner count.
                    itemRowHolder.tab_layout.setupWithViewPager(itemRowHolder.viewpager, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no banners the row collapses its visible content.
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.GONE);
                
            }
        } else if (i == 1) {
            final String sectionName = dataList.get(i).getHeaderTitle();
            List<Category> listCategory = dataList.get(i).getListCategory();
            
            // The category list must not be null; an empty one collapses the row just as an empty
            // banner list does.
            if (listCategory.size() > 0) {
                
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.VISIBLE);
                // The section's header title is shown above the grid.
                itemRowHolder.itemTitle.setText(sectionName);
                // Category rows hide the more button; only product rows wire it.
                itemRowHolder.btnMore.setVisibility(View.GONE);
                
                // A fresh child adapter is made on every bind, so the nested list always shows
                // this section's current categories.
                SectionListCategoryAdapter itemListDataAdapter = new SectionListCategoryAdapter(mContext, listCategory);
                int mNoOfColumns = calculateNoOfColumns(mContext);
                // The category grid is fixed at three columns whatever the screen width.
                itemRowHolder.recycler_view_list.setLayoutManager(new GridLayoutManager(mContext, 3));
                ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(mContext, R.dimen.item_offset);
                // A rebound row already has its offsets.
                if (itemRowHolder.recycler_view_list.getItemDecorationCount() == 0)
                    itemRowHolder.recycler_view_list.addItemDecoration(itemDecoration);
                itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
                // Nested scrolling is turned off for the inner list, so the outer list handles the
                // vertical scroll of the page.
                itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
            } else {
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.GONE);
            }
            
        } else if (i == 2) {
            
            final String sectionName = dataList.get(i).getHeaderTitle();
            List<PopularProduct> singleSectionItems = dataList.get(i).getListProduct();
            
            // Product sections 2 to 5 share this shape and differ only in their layout manager and
            // the list type stored on more; each must be given a non-null product list.
            if (singleSectionItems.size() > 0) {
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.VISIBLE);
                itemRowHolder.itemTitle.setText(sectionName);
                
                SectionListDataAdapter itemListDataAdapter = new SectionListDataAdapter(mContext, singleSectionItems);
                // Fixed size tells the RecyclerView that adapter changes do not alter its own
                // size, so it can skip a full relayout on item changes.
                itemRowHolder.recycler_view_list.setHasFixedSize(true);
                int mNoOfColumns = calculateNoOfColumns(mContext);
                // Unlike the category grid, this grid's column count follows the screen width
                // through calculateNoOfColumns.
                itemRowHolder.recycler_view_list.setLayoutManager(new GridLayoutManager(mContext, mNoOfColumns));
                itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
                itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
                
                // A new listener is set on every bind and replaces the previous one, so a rebound
                // row never fires twice.
                itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a connection the tap does nothing, and no message is shown here.
                        if (new ConnectionStatus(mContext).isconnected()) {
                            // Both temp values are stored before the activity starts; they are all
                            // this path passes on, since the intent carries no extras.
                            Utility.setTempSelectedCategory(mContext, selected_category_id);
                            // "Normal" is the list type for the position 2 section; each product
                            // row stores its own string.
                            Utility.setTempSelectedType(mContext, "Normal");
                            Intent intent = new Intent(mContext, ProductList.class);
                            mContext.startActivity(intent);
                        }
                    }
                });
                
            } else {
                // An empty product list hides both areas, so the row shows nothing.
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.GONE);
                
            }
            
        } else if (i == 3) {
            final String sectionName = dataList.get(i).getHeaderTitle();
            List<PopularProduct> singleSectionItems = dataList.get(i).getListProduct();
            
            if (singleSectionItems.size() > 0) {
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.VISIBLE);
                itemRowHolder.itemTitle.setText(sectionName);
                
                SectionListDataAdapter itemListDataAdapter = new SectionListDataAdapter(mContext, singleSectionItems);
                itemRowHolder.recycler_view_list.setHasFixedSize(true);
                // Position 3 scrolls its products horizontally in a single row instead of a grid.
                itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
                itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
                itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (new ConnectionStatus(mContext).isconnected()) {
                            Utility.setTempSelectedCategory(mContext, selected_category_id);
                            // Stores "Newest" as the list type for position 3.
                            Utility.setTempSelectedType(mContext, "Newest");
                            Intent intent = new Intent(mContext, ProductList.class);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else {
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.GONE);
                
            }
            
        } else if (i == 4) {
            final String sectionName = dataList.get(i).getHeaderTitle();
            List<PopularProduct> singleSectionItems = dataList.get(i).getListProduct();
            if (singleSectionItems.size() > 0) {
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.VISIBLE);
                itemRowHolder.itemTitle.setText(sectionName);
                
                SectionListDataAdapter itemListDataAdapter = new SectionListDataAdapter(mContext, singleSectionItems);
                itemRowHolder.recycler_view_list.setHasFixedSize(true);
                // Uses the same horizontal single-row layout as position 3.
                itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
                itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
                
                itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (new ConnectionStatus(mContext).isconnected()) {
                            Utility.setTempSelectedCategory(mContext, selected_category_id);
                            // Stores "Papular" as the list type for position 4.
                            Utility.setTempSelectedType(mContext, "Papular");
                            Intent intent = new Intent(mContext, ProductList.class);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else {
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.GONE);
                
            }
            
        } else if (i == 5) {
            final String sectionName = dataList.get(i).getHeaderTitle();
            List<PopularProduct> singleSectionItems = dataList.get(i).getListProduct();
            
            if (singleSectionItems.size() > 0) {
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.VISIBLE);
                itemRowHolder.itemTitle.setText(sectionName);
                
                SectionListDataAdapter itemListDataAdapter = new SectionListDataAdapter(mContext, singleSectionItems);
                itemRowHolder.recycler_view_list.setHasFixedSize(true);
                // Discounted products also use the horizontal single-row layout.
                itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
                itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
                
                itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (new ConnectionStatus(mContext).isconnected()) {
                            Utility.setTempSelectedCategory(mContext, selected_category_id);
                            // Stores "Discounted" as the list type for position 5.
                            Utility.setTempSelectedType(mContext, "Discounted");
                            Intent intent = new Intent(mContext, ProductList.class);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else {
                // Empty product lists at positions 2 to 5 all collapse the row in the same way.
                itemRowHolder.rlpager.setVisibility(View.GONE);
                itemRowHolder.llproduct.setVisibility(View.GONE);
                
            }
            
        }
        
    }
    
    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing; otherwise there is one row per
        // section.
        return (null != dataList ? dataList.size() : 0);
    }
    
    /**
     * Returns how many 180 dp wide columns fit across the screen, rounded down.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixel width divided by density gives the width in dp; for example, 1080 px at density
        // 3.0 is 360 dp.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        // The cast truncates: 360 / 180 gives 2 columns, 400 dp also gives 2, and any width under
        // 180 dp gives 0.
        int noOfColumns = (int) (dpWidth / 180);
        return noOfColumns;
    }
    
    /**
     * Holds the views of one list_item row: the banner pager area, and the product area with its
     * title, more button and nested list.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder {
        
        protected TextView itemTitle;
        protected Button btnMore;
        protected RecyclerView recycler_view_list;
        protected LinearLayout llproduct;
        protected RelativeLayout rlpager;
        protected AutoScrollViewPager viewpager;
        protected TabLayout tab_layout;
        
        /**
         * Each branch looks up the same seven views, so the holder is the same whatever value of i
         * it is given.
         */
        public ItemRowHolder(View view, int i) {
            super(view);
            if (i == 0) {
                this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
                this.btnMore = (Button) view.findViewById(R.id.btnMore);
                this.rlpager = (RelativeLayout) view.findViewById(R.id.rlpager);
                this.viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
                this.tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
                this.llproduct = (LinearLayout) view.findViewById(R.id.llproduct);
            } else if (i == 1) {
                this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
                this.btnMore = (Button) view.findViewById(R.id.btnMore);
                this.rlpager = (RelativeLayout) view.findViewById(R.id.rlpager);
                this.viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
                this.tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
                this.llproduct = (LinearLayout) view.findViewById(R.id.llproduct);
            } else if (i == 2) {
                this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
                this.btnMore = (Button) view.findViewById(R.id.btnMore);
                this.rlpager = (RelativeLayout) view.findViewById(R.id.rlpager);
                this.viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
                this.tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
                this.llproduct = (LinearLayout) view.findViewById(R.id.llproduct);
            } else if (i == 3) {
                this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
                this.btnMore = (Button) view.findViewById(R.id.btnMore);
                this.rlpager = (RelativeLayout) view.findViewById(R.id.rlpager);
                this.viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
                this.tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
                this.llproduct = (LinearLayout) view.findViewById(R.id.llproduct);
            } else if (i == 4) {
                this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
                this.btnMore = (Button) view.findViewById(R.id.btnMore);
                this.rlpager = (RelativeLayout) view.findViewById(R.id.rlpager);
                this.viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
                this.tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
                this.llproduct = (LinearLayout) view.findViewById(R.id.llproduct);
            } else if (i == 5) {
                this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
                this.btnMore = (Button) view.findViewById(R.id.btnMore);
                this.rlpager = (RelativeLayout) view.findViewById(R.id.rlpager);
                this.viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
                this.tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
                this.llproduct = (LinearLayout) view.findViewById(R.id.llproduct);
            } else {
                this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
                this.btnMore = (Button) view.findViewById(R.id.btnMore);
                this.rlpager = (RelativeLayout) view.findViewById(R.id.rlpager);
                this.viewpager = (AutoScrollViewPager) view.findViewById(R.id.viewpager);
                this.tab_layout = (TabLayout) view.findViewById(R.id.tab_layout);
                this.llproduct = (LinearLayout) view.findViewById(R.id.llproduct);
            }
        }
        
    }
    
}
