/*
 * Extends the state-saving fragment pager adapter so callers can reach the live fragment of a
 * page. getItem asks the subclass's createItem for a new fragment and records it by position, and
 * destroyItem forgets it. saveState and restoreState carry that position map across recreation,
 * alongside the base adapter's own state stored under "superState".
 */
package com.evrovan.mai.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class RetainedFragmentPagerAdapter extends FragmentStatePagerAdapter{
    private FragmentManager fragmentManager;
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public RetainedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    // creates the fragment for the given page
    protected abstract Fragment createItem(int position);

    @Override
    public Parcelable saveState() {
        Parcelable state = super.saveState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", state);
        bundle.putInt("pages", fragments.size());

        // Stores the count, then for each entry i the position under pageIndex:i, and the fragment
        // under page:<position> if it is added. With fragments at positions 0 and 2, this writes
        // pageIndex:0 = 0, pageIndex:1 = 2, page:0 and page:2.
        if (fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                int key = fragments.keyAt(i);
                bundle.putInt(indexKey(i), key);
                Fragment fragment = fragments.get(key);
                if (fragment != null && fragment.isAdded()) {
                    fragmentManager.putFragment(bundle, pageKey(key), fragment);
                }
            }
        }

        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Expects the Bundle written by saveState. Positions are refilled before the base adapter
        // restores its own state.
        Bundle bundle = (Bundle) state;
        int pages = bundle.getInt("pages");

        if (pages > 0) {
            for (int i = 0; i < pages; ++i) {
                int key = bundle.getInt(indexKey(i));
                Fragment fragment = fragmentManager.getFragment(bundle, pageKey(key));
                fragments.put(key, fragment);
            }
        }

        super.restoreState(bundle.getParcelable("superState"), loader);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment item = createItem(position);
        fragments.put(position, item);
        return item;
    }

    // drops the cached fragment of the page before passing the call on
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (fragments.indexOfKey(position) >= 0) {
            fragments.remove(position);
        }

        // Any exception from the base class's removal is swallowed, so the cache entry is dropped
        // even when that removal fails.
        try {
            super.destroyItem(container, position, object);
        }catch (Exception e){

        }
    }

    public Fragment getCachedFragment(int position) {
        return fragments.get(position);   // may return null
    }

    protected String indexKey(int index) {
        return "pageIndex:" + index;
    }

    protected String pageKey(int index) {
        return "page:" + index;
    }
}
