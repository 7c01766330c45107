/*
 * Hosts the bottom-tab shell: NavTabBar is filled from ShoppingNavManager's tabs, with built-in
 * defaults when none were fetched, and each selected tab shows one of four fragments in one
 * container. The home fragment is created first and the others lazily on first selection. Later
 * selections hide every fragment and show the chosen one rather than recreating it. Fragments
 * implementing BaseFragment get onHide and onShow calls as tabs change, and the home fragment's
 * search-hint rotation starts and stops with its tab. Back either closes a sub page or asks to
 * exit through a dialog.
 */
package com.evrovan.mai;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.evrovan.mai.fragment.BaseFragment;
import com.evrovan.mai.fragment.HomeTabFragment;
import com.evrovan.mai.fragment.FirstCategoryTabFragment;
import com.evrovan.mai.fragment.MineFragment;
import com.evrovan.mai.fragment.RushFragment;
import com.evrovan.mai.model.BottomTab;
import com.evrovan.mai.nav.ShoppingNavManager;
import com.evrovan.mai.search.SearchActivity;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.widgets.NavTabBar;
import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements NavTabBar.OnTabSelectListener {

    /**
     * Bundle keys under which selectTab passes the tab's type and its type-specific value to newly
     * created tab fragments.
     */
    public static String KEY_TAB_TYPE = "bundle_key_tab_type";
    public static String KEY_TAB_CODE = "bundle_key_tab_code";
    public static String KEY_TAB_URL = "bundle_key_tab_url";
    public static String KEY_TAB_KEYCODE = "bundle_key_tab_keycode";

    private FragmentManager fragmentManager;
    /**
     * Position of the visible tab; hideCurrentTab reads it before selectTab overwrites it.
     */
    private int currentTabIndex;
    private String searchKeyword;
    private Activity hostActivity;
    private Fragment homeFragment;
    private Fragment mineFragment;
    private Fragment rushFragment;
    private Fragment pennyFragment;
    private NavTabBar navTabBar;
    private LinearLayout refreshLayout;
    private boolean refreshEnabled;
    /**
     * Bound to the main looper; all its pending callbacks are dropped in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean showingSubPage = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        initViews();
        Pingback.sendEvent("main_pv");
    }

    private void initViews() {
        navTabBar = (NavTabBar) findViewById(R.id.nav_tab_bar);
        // Falls back to built-in tabs when the fetch has not produced any, so the bar never starts
        // empty.
        if (ShoppingNavManager.getInstance().tabs == null
                || ShoppingNavManager.getInstance().tabs.size() < 1) {
            ShoppingNavManager.getInstance().loadDefaultTabs();
        }
        navTabBar.setTabs(ShoppingNavManager.getInstance().tabs);
        navTabBar.setOnTabSelectListener(this);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);

        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshEnabled = false;
            }
        });
        hostActivity = this;
        fragmentManager = getSupportFragmentManager();
        // Only the home fragment is created up front; the others wait for their tab's first
        // selection in selectTab.
        homeFragment = Fragment.instantiate(this, HomeTabFragment.class.getName());
        switchFragment(homeFragment, false);
        navTabBar.selectTab(0);
    }

    @Override
    protected String getPageName() {
        return null;
    }

    public void onSearchViewClicked(View view) {
        // Search is only reachable from the home tab; on other tabs the tap does nothing.
        if (currentTabIndex == 0) {
            Intent intent = new Intent(hostActivity, SearchActivity.class);
            searchKeyword = ShoppingNavManager.getInstance().searchHint;
            intent.putExtra("search_hint", searchKeyword);
            intent.putExtra("from", 1);
            intent.putExtra("keyword", searchKeyword);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Releases the shared TickScheduler so its ticks no longer reach a listener left by this
        // screen.
        TickScheduler.getInstance().stop();
        TickScheduler.getInstance().setListener(null);
    }

    @Override
    public void onTabSelected(BottomTab tab) {
        selectTab(tab, false);
    }

    @Override
    public void onBackPressed() {
        // With a sub page open, back removes it and clears the tab selection instead of leaving
        // the app.
        if (showingSubPage) {
            navTabBar.clearSelection();
            popSubFragment();
        } else {
            ExitDialog dialog = new ExitDialog(this);
            dialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onConfirm() {
                    finish();
                }

                @Override
                public void onCancel() {
                }
            });
            int width = getWindowManager().getDefaultDisplay().getWidth();
            // The exit dialog is 60 dp narrower than the screen, e.g. 1080 px minus 180 px at
            // density 3.
            dialog.showWithWidth(width - AppUtil.dpToPx(this, 60.0F));
        }
    }

    private void popSubFragment() {
        showingSubPage = false;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment in the container is cast to MineFragment; a different fragment type there
        // would make this cast throw.
        MineFragment topFragment = (MineFragment) fragmentManager.findFragmentById(R.id.fragment_layout);
        if (topFragment != null) {
            fragmentManager.beginTransaction().remove(topFragment).commit();
        }
    }

    private void switchFragment(Fragment fragment, boolean fromPannel) {
        // isDestroyed exists only from API 17, so older devices skip that check and rely on the
        // null check.
        if (hostActivity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !hostActivity.isDestroyed())) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_layout, fragment);
            transaction.commitAllowingStateLoss();

            // Here onShow is called only when fromPannel is true, the opposite of attachFragment.
            if (fromPannel && fragment != null && fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onShow();
            }
        }
    }

    /**
     * Adds a newly created tab fragment and always calls its onShow.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_layout, fragment);
        transaction.commitAllowingStateLoss();
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onShow();
        }
    }

    /**
     * Every created tab fragment is hidden, each in its own transaction, so only the fragment
     * shown next is visible.
     */
    private void hideAllFragments() {
        if (homeFragment != null) {
            hideFragment(homeFragment);
        }
        if (pennyFragment != null) {
            hideFragment(pennyFragment);
        }
        if (rushFragment != null) {
            hideFragment(rushFragment);
        }
        if (mineFragment != null) {
            hideFragment(mineFragment);
        }
    }

    private void hideFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows an existing fragment; onShow is skipped when fromPannel is true.
     */
    private void attachFragment(Fragment fragment, boolean fromPannel) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
        if (fragment != null && fragment instanceof BaseFragment && !fromPannel) {
            ((BaseFragment) fragment).onShow();
        }
    }

    /**
     * hideCurrentTab must run before currentTabIndex changes, so the outgoing tab gets onHide and
     * the home tab stops its hint.
     */
    private void selectTab(BottomTab tab, boolean fromPannel) {
        hideCurrentTab();
        hideAllFragments();
        currentTabIndex = tab.position;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TAB_TYPE, tab.type);
        // Only the field matching the type is added: "3" adds code, "2" url, "1" keyword; other
        // types carry just the type.
        switch (tab.type) {
            case "3":
                bundle.putString(KEY_TAB_CODE, tab.code);
                break;
            case "2":
                bundle.putString(KEY_TAB_URL, tab.url);
                break;
            case "1":
                bundle.putString(KEY_TAB_KEYCODE, tab.keyword);
        }
        Map pageName = new HashMap();
        Map enterPageName = new HashMap();

        // The fragment is chosen by the tab's position, not its type; the bundle reaches a
        // fragment only when it is first created.
        switch (currentTabIndex) {
            case 0:
                attachFragment(homeFragment, fromPannel);
                pageName.put("page", "page_shouye");
                ((HomeTabFragment) homeFragment).startSearchHint();
                break;
            case 1:
                if (pennyFragment == null) {
                    // The penny tab is always opened with this fixed first-category code.
                    bundle.putString("key_first_category_code", "9kuai9");
                    pennyFragment = Fragment.instantiate(this, FirstCategoryTabFragment.class.getName(), bundle);

                    showFragment(pennyFragment);
                } else {
                    attachFragment(pennyFragment, fromPannel);
                }
                pageName.put("page", "page_penny");

                break;
            case 2:
                if (rushFragment == null) {
                    rushFragment = Fragment.instantiate(this, RushFragment.class.getName(), bundle);
                    showFragment(rushFragment);
                } else {
                    attachFragment(rushFragment, fromPannel);
                }
                enterPageName.put("page", "rush");
                pageName.put("page", "page_rush");
                Pingback.sendEvent("enterPage", enterPageName);
                break;
            case 3:
                if (mineFragment == null) {
                    mineFragment = Fragment.instantiate(this, MineFragment.class.getName());
                    showFragment(mineFragment);
                } else {
                    attachFragment(mineFragment, fromPannel);
                }
                pageName.put("page", "page_my");
                enterPageName.put("page", "mine");
                Pingback.sendEvent("enterPage", enterPageName);
                break;

        }
        // Sent for every selection; for a position outside 0 to 3 the map is empty and no fragment
        // is shown.
        Pingback.sendEvent("bottom_tab_click", pageName);
    }

    private void hideCurrentTab() {
        switch (currentTabIndex) {
            case 0:
                pauseFragment(homeFragment);
                ((HomeTabFragment) homeFragment).stopSearchHint();
                break;
            case 1:
                pauseFragment(pennyFragment);
                break;
            case 2:
                pauseFragment(rushFragment);
                break;
            case 3:
                pauseFragment(mineFragment);
                break;
        }
    }

    /**
     * Tab fragments that are not BaseFragment, or not yet created, get no hide callback.
     */
    private void pauseFragment(Fragment fragment) {
        if (fragment != null && fragment instanceof BaseFragment)
            ((BaseFragment) fragment).onHide();
    }


}
