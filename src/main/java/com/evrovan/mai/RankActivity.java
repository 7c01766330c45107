/*
 * On create, inflates layout_rank, wires the back area to close the page with a back_arrow_click
 * pingback tagged page_rank, and adds a FirstCategoryTabFragment into fragment_layout, passing the
 * category code under key_first_category_code. The network-error and refresh layouts are looked
 * up, and a refresh tap only resets the isLoading flag. Page-name tracking is off because
 * getPageName returns null.
 */
package com.evrovan.mai;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.evrovan.mai.fragment.FirstCategoryTabFragment;
import com.evrovan.pingbacktool.Pingback;

import java.util.HashMap;

/**
 * Screen showing a FirstCategoryTabFragment fixed to the "hotsale" category, with a back arrow
 * that closes the page.
 */
public class RankActivity extends BaseActivity
{

    private Activity activity;

    private FragmentManager fragmentManager;

    private Fragment rankFragment;
    private LinearLayout netErrorLayout;
    private LinearLayout refreshLayout;
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_rank);
        initViews();
    }
    /**
     * Must run after setContentView, since each findViewById here reads the layout_rank views.
     */
    private void initViews()
    {
        netErrorLayout = (LinearLayout) findViewById(R.id.net_error_layout);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isLoading = false;
            }
        });
        activity = this;
        fragmentManager = getSupportFragmentManager();
        LinearLayout backLinearLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // finish runs before the pingback; BaseActivity.finish also plays its exit
                // transition.
                finish();
                HashMap map = new HashMap();
                map.put("page", "page_rank");
                Pingback.sendEvent("back_arrow_click", map);
            }
        });
        fragmentManager = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("key_first_category_code", "hotsale");
        // Fragment.instantiate creates the fragment by class name and attaches the bundle as its
        // arguments, so the fragment reads the category code from getArguments.
        rankFragment = Fragment.instantiate(activity, FirstCategoryTabFragment.class.getName(), bundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_layout, rankFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected String getPageName()
    {
        // Null makes BaseActivity skip its page-name blocks in onResume and onPause.
        return null;
    }


    @Override
    public void onBackPressed()
    {
        // The back key only finishes, so it plays the BaseActivity transition but sends no
        // back_arrow_click pingback, unlike the back arrow.
        finish();
    }
}
