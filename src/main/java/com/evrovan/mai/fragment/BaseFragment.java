/*
 * Declares do-nothing hooks that hosting code calls on tab changes, pager changes and Back;
 * subclasses override the ones they need, and the boolean hooks return false unless overridden.
 */
package com.evrovan.mai.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. The hosts call these hooks; each default does nothing.
 */
public class BaseFragment extends Fragment {

    // 底部 tab 切换到本页
    public void onShow() {
    }

    // 底部 tab 离开本页
    public void onHide() {
    }

    // pager 选中本页
    public boolean onPageEnter() {
        return false;
    }

    // pager 离开本页
    public boolean onPageLeave() {
        return false;
    }

    /**
     * Returns true when the fragment handled Back itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
