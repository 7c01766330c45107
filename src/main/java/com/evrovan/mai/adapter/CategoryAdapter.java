/*
 * Feeds a RecyclerView grid of Category items, drawn either with an image and a title or as text
 * with divider lines, depending on the type given to the constructor. Callers push data with
 * setCategories and register one click listener. That listener is attached to each item's layout
 * and to its title, and the adapter position is stored as the view tag so the listener can read it
 * and call getCategory. A title is highlighted only when its position equals the selected position
 * and the page id passed in is 10.
 */
package com.evrovan.mai.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.R;
import com.evrovan.mai.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Category> categories = new ArrayList<>();
    private View.OnClickListener itemClickListener;
    private Context context;

    private int layoutType;
    private int selectedPosition;
    private int sourceType;

    /**
     * @param type Category的type值1，表示图片和文字，type值2，表示只有分割线和基本文字
     * @param selectedPosition 高亮显示的位置（仅当pageId为10时）
     */
    public CategoryAdapter(Context context, int type, int selectedPosition, int pageId) {
        this.context = context;
        this.layoutType = type;
        this.selectedPosition = selectedPosition;
        this.sourceType = pageId;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * don't show until this is called again; a null list fails in addAll.
     */
    public void setCategories(List<Category> newCategories) {
        categories.clear();
        categories.addAll(newCategories);
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when the position is past the end, so a click handler can
     * pass a stale tag; a negative position still reaches get and throws.
     */
    public Category getCategory(int position) {
        if(categories == null || categories.size() <= position)
            return null;
        return categories.get(position);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        // Only types 1 and 2 inflate a layout; any other value passes null to the ViewHolder,
        // which RecyclerView rejects with an exception.
        if(layoutType == 1)
            v = LayoutInflater.from(context).inflate(R.layout.item_category_grid, parent, false);
        else if(layoutType == 2)
            v = LayoutInflater.from(context).inflate(R.layout.item_category_grid_text, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            CategoryViewHolder cvh = (CategoryViewHolder) holder;
            Category category = categories.get(position);
            // Picks the first non-empty value of title, name and keyword; if all three are empty,
            // the recycled view keeps its previous text.
            if(!TextUtils.isEmpty(category.title)){
                cvh.titleText.setText(category.title);
            } else if(!TextUtils.isEmpty(category.name)) {
                cvh.titleText.setText(category.name);
            } else if(!TextUtils.isEmpty(category.keyword)){
                cvh.titleText.setText(category.keyword);
            }

            // Both branches set a color, so a recycled view that was highlighted is reset.
            if(position == selectedPosition && sourceType == 10){
                cvh.titleText.setTextColor(AppContextHolder.getAppContext().getResources().getColor(R.color.tab_text_color));
            }else{
                cvh.titleText.setTextColor(AppContextHolder.getAppContext().getResources().getColor(R.color.color_blank));
            }

            cvh.itemLayout.setTag(position);
            cvh.titleText.setTag(position);
            cvh.itemLayout.setOnClickListener(itemClickListener);
            cvh.titleText.setOnClickListener(itemClickListener);

            if(layoutType == 2) {
                cvh.dividerVertical.setVisibility(View.VISIBLE);
                // Both dividers are shown again first because holders are recycled; the horizontal
                // one is then hidden from index (count / 4) * 4 onward, so with 10 items positions
                // 8 and 9 lose it, and with 8 items none do.
                cvh.dividerLine.setVisibility(View.VISIBLE);
                // hide the horizontal divider on the last full row of four
                if(position >= (getItemCount() / 4 ) * 4)
                    cvh.dividerLine.setVisibility(View.GONE);
            } else {
                Glide.with(context).load(category.image).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(cvh.imageView);
            }
        }catch (Exception e){

        }
    }

    @Override
    public int getItemCount() {
        return (categories == null) ? 0 : categories.size();
    }

    /**
     * Inner class so it can read layoutType and look up only the views that layout has; the others
     * stay null, which is why onBindViewHolder touches the dividers only for type 2 and the image
     * only for type 1.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView imageView;
        public TextView titleText;
        public View dividerLine;
        public View dividerVertical;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            titleText = (TextView) itemView.findViewById(R.id.category_text);
            if(layoutType == 2) {
                dividerLine = itemView.findViewById(R.id.divider_line);
                dividerVertical = itemView.findViewById(R.id.divider_ver);
            } else if(layoutType == 1) {
                imageView = (ImageView) itemView.findViewById(R.id.category_image);
            }
        }
    }
}
