/*
 * Holds bottom-navigation and category data for the whole process. getInstance lazily builds the
 * single instance from the application context. Construction starts an asynchronous category
 * config request, prepares an icon cache directory, and builds tab drawables and text colors from
 * bundled resources. fetchTabs replaces the shared public tabs list and searchKeywords with server
 * data, and falls back to four built-in tabs on failure or missing data. Callers read the public
 * fields directly, so they see whatever the last completed request left there.
 */
package com.evrovan.mai.nav;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.MainApplication;
import com.evrovan.mai.R;
import com.evrovan.mai.model.BottomTab;
import com.evrovan.mai.model.CategoryConfig;
import com.evrovan.mai.model.HomeConfig;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShoppingNavManager {

    private static ShoppingNavManager instance;
    private Context context;
    private List<StateListDrawable> tabDrawables;
    private List<ColorStateList> tabColors;

    /**
     * 1000 * 60 * 60 * 4 = 14,400,000 ms, which is four hours.
     */
    private long cacheDuration = 1000 * 60 * 60 * 4;
    private String cacheDir;
    /**
     * Both name arrays follow the tab order main, penny, rush, my, matching by index the resource
     * arrays in loadTabIcons.
     */
    private static final String[] unselectedIconNames = new String[]{"nav_main_unselected", "nav_penny_unselected", "nav_rush_unselected", "nav_my_unselected"};
    private static final String[] selectedIconNames = new String[]{"nav_main_selected", "nav_penny_selected", "nav_rush_selected", "nav_my_selected"};

    public List<String> searchKeywords = new ArrayList<>();
    public int keywordIndex = -1;

    public List<BottomTab> tabs = new ArrayList<>();
    public String searchHint;


    /**
     * Starts as an empty config and is replaced only when fetchConfig receives a non-null body.
     */
    public CategoryConfig config = new CategoryConfig();

    private ShoppingNavManager(Context context) {
        this.context = context;
        // The request is asynchronous, so config keeps its default until the response arrives,
        // which can be after the constructor returns.
        fetchConfig();
        cacheDir = StorageUtil.getDataDir() + "/shopping_nav_tab_icon";
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing slash lets file names be appended directly to cacheDir.
        cacheDir += "/";
        loadTabIcons();
    }


    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static ShoppingNavManager getInstance() {
        if (instance == null) {
            synchronized (ShoppingNavManager.class) {
                if (instance == null) {
                    instance = new ShoppingNavManager(MainApplication.getInstance());
                }
            }
        }
        return instance;
    }

    private void loadTabIcons() {
        // The lists are built only once; later calls leave them as they are.
        if (tabDrawables == null) {
            tabDrawables = new ArrayList<>();

            int[] selectedIcons = new int[]{R.drawable.nav_tab_main_selected, R.drawable.nav_tab_cheep_selected, R.drawable.nav_tab_rush_selected, R.drawable.nav_tab_my_selected};
            int[] unselectedIcons = new int[]{R.drawable.nav_tab_main_normal, R.drawable.nav_tab_cheep_normal, R.drawable.nav_tab_rush_normal, R.drawable.nav_tab_my_normal};
            for (int i = 0; i < 4; i++) {
                try {
                    Drawable selected, unselected;
                    // The bounds checks let the loop count exceed the array lengths; a missing
                    // selected icon skips the tab entirely, so later tabs shift to lower indices
                    // in tabDrawables.
                    if (i < selectedIcons.length) {
                        selected = context.getResources().getDrawable(selectedIcons[i]);
                    } else {
                        selected = null;
                    }
                    if (i < unselectedIcons.length) {
                        unselected = context.getResources().getDrawable(unselectedIcons[i]);
                    } else {
                        unselected = null;
                    }
                    if (selected != null) {
                        StateListDrawable selector;
                        if (unselected != null) {
                            selector = createStateDrawable(selected, unselected);
                        } else {
                            selector = createStateDrawable(selected, null);
                        }
                        tabDrawables.add(selector);
                    }
                } catch (Exception e) {
                    // A failing icon is logged and skipped, and the loop goes on to the next tab.
                    e.printStackTrace();
                }

            }
        }
        if (tabColors == null) {
            tabColors = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Every tab gets the same pair: opaque 0xffff362e when selected and opaque
                // 0xff666666 otherwise.
                ColorStateList selector = createColorStateList(0xffff362e, 0xff666666);
                tabColors.add(selector);
            }
        }

    }

    private StateListDrawable createStateDrawable(Drawable selected, Drawable unselected) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the selected entry must come
        // before the enabled one; a tab that is both selected and enabled then shows the selected
        // icon.
        drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        drawable.addState(new int[]{android.R.attr.state_enabled}, unselected);
        return drawable;
    }

    private ColorStateList createColorStateList(int selectedColor, int unselectedColor) {
        int[] colors = new int[]{selectedColor, unselectedColor};
        int[][] states = new int[2][];
        // The same first-match rule applies as for the drawables: the selected color is listed
        // first so it wins over the enabled color.
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{android.R.attr.state_enabled};

        return new ColorStateList(states, colors);
    }

    public List<StateListDrawable> getTabDrawables() {
        return tabDrawables;
    }

    public List<ColorStateList> getTabColors() {
        return tabColors;
    }

    public void loadDefaultTabs() {
        // Clears the shared list in place, so anyone holding the tabs reference sees the four
        // defaults with positions 0 to 3.
        tabs.clear();
        BottomTab tab = new BottomTab();
        tab.position = 0;
        tab.type = "3";
        tab.code = "shouye";
        tab.title = AppContextHolder.getAppContext().getResources().getString(R.string.main_tab_name);
        tab.normalIcon = R.drawable.nav_tab_main_normal;
        tab.selectedIcon = R.drawable.nav_tab_main_selected;
        tabs.add(tab);

        BottomTab tab2 = new BottomTab();
        tab2.position = 1;
        tab2.type = "3";
        tab2.code = "9kuai9";
        tab2.title = AppContextHolder.getAppContext().getResources().getString(R.string.cheap_tab_name);
        tab2.normalIcon = R.drawable.nav_tab_cheep_normal;
        tab2.selectedIcon = R.drawable.nav_tab_cheep_selected;
        tabs.add(tab2);

        BottomTab tab3 = new BottomTab();
        tab3.position = 2;
        tab3.type = "3";
        tab3.code = "";
        tab3.title = AppContextHolder.getAppContext().getResources().getString(R.string.rush_tab_name);
        tab3.normalIcon = R.drawable.nav_tab_rush_normal;
        tab3.selectedIcon = R.drawable.nav_tab_rush_selected;
        tabs.add(tab3);

        BottomTab tab4 = new BottomTab();
        tab4.position = 3;
        tab4.type = "3";
        tab4.code = "";
        tab4.title = AppContextHolder.getAppContext().getResources().getString(R.string.my_tab_name);
        tab4.normalIcon = R.drawable.nav_tab_my_normal;
        tab4.selectedIcon = R.drawable.nav_tab_my_selected;
        tabs.add(tab4);
    }

    public void fetchConfig() {
        ApiClient.getApiService().getCatTabs().enqueue(new Callback<CategoryConfig>() {
            @Override
            public void onResponse(Call<CategoryConfig> call, Response<CategoryConfig> response) {
                // A failed or empty response keeps the previous config.
                if (response != null && response.body() != null) {
                    config = response.body();
                }
            }

            @Override
            public void onFailure(Call<CategoryConfig> call, Throwable t) {

            }
        });
    }

    public void fetchTabs() {
        ApiClient.getApiService().getBottomInfo().enqueue(new Callback<HomeConfig>() {
            @Override
            public void onResponse(Call<HomeConfig> call, Response<HomeConfig> response) {
                if (response != null && response.body() != null && response.body().bottomTabs != null) {
                    tabs.clear();
                    tabs.addAll(response.body().bottomTabs);
                    for (int i = 0;i < tabs.size();i++) {
                        BottomTab tab = tabs.get(i);
                        // Positions are renumbered from list order, e.g. three server tabs become
                        // 0, 1 and 2 whatever positions the server sent.
                        tab.position = i;
                    }
                } else {
                    loadDefaultTabs();
                }
                // A null keyword string leaves the old keywords untouched, while an empty one
                // clears them.
                if (response != null && response.body() != null && response.body().searchKeywords != null) {
                    String keywords = response.body().searchKeywords;
                    String[] keywordList = new String[0];
                    if (!TextUtils.isEmpty(keywords)) {
                        // split drops trailing empty strings, so "a,b," gives two keywords, while
                        // "a,,b" keeps an empty middle entry.
                        keywordList = keywords.split(",");
                    }
                    searchKeywords.clear();
                    for (String s : keywordList) {
                        searchKeywords.add(s);
                    }
                }
            }

            @Override
            public void onFailure(Call<HomeConfig> call, Throwable t) {
                // A network failure falls back to the default tabs but keeps the previous
                // searchKeywords.
                loadDefaultTabs();
            }
        });
    }

}
