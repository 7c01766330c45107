/*
 * Shows a four-column grid of categories inside a header layout and turns a tap on one into a
 * keyword search. setData copies the given categories into a local list and hands it to the
 * CategoryAdapter. The click listener reads the tapped position from the view's tag, asks the
 * adapter for that category, starts the search result screen and sends a pingback tagged with the
 * page name.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.R;
import com.evrovan.mai.adapter.CategoryAdapter;
import com.evrovan.mai.model.Category;
import com.evrovan.mai.search.SearchResultActivity;
import com.evrovan.pingbacktool.Pingback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CategoryView extends RelativeLayout {
    private RecyclerView recyclerView;
    private View headerView;
    String pageName;
    private CategoryAdapter adapter;
    private Context context;

    private List<Category> items = new ArrayList<>();

    public CategoryView(Context context, int pageName) {
        super(context);
        this.context = context;
        initView(pageName);
    }

    /**
     * The int constructor builds the views, and pageName is set only afterwards. It stays null for
     * views made with the int constructor, so their pingbacks carry a null page.
     */
    public CategoryView(Context context, String pageName) {
        this(context, 0);
        this.pageName = pageName;
    }

    private void initView(int pageName) {
        // Inflated without a parent, so the layout's own root params are dropped; addView then
        // supplies full width and wrap-content height.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.category_header, null);
        addView(headerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        recyclerView = (RecyclerView) headerView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new CategoryAdapter(AppContextHolder.getAppContext(),1,0,11);
        adapter.setOnItemClickListener(new CategoryClickListener());
        recyclerView.setAdapter(adapter);
    }

    public void setData(List<Category> categories){
        if(items!=null) {
            items.clear();
            items.addAll(categories);
            adapter.setCategories(items);
        }else {
            headerView.setVisibility(GONE);
        }
    }

    public class CategoryClickListener implements OnClickListener {
        private long lastClickTime = 0;
        @Override
        public void onClick(View view) {
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            // Clicks within 1000 ms of the last accepted click are ignored, and the time is
            // updated only on an accepted click. With one accepted at 5000 ms, a click at 5800 is
            // dropped and one at 6200 goes through.
            if (currentTimeMillis - lastClickTime > 1000) {
                lastClickTime = currentTimeMillis;
                int position = (Integer) view.getTag();

                String keyword;
                Category category = adapter.getCategory(position);

                if (!TextUtils.isEmpty(category.name)) {
                    keyword = category.name;
                } else {
                    keyword = category.keyword;
                }
                Intent intent = new Intent(context, SearchResultActivity.class);
                intent.putExtra("keyword", keyword);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                HashMap<String, String> pingbackArgs = new HashMap<>();
                pingbackArgs.put("cname", keyword);
                pingbackArgs.put("page", pageName);
                Pingback.sendEvent("cate_item_click", pingbackArgs);
            }
        }
    }

}
