/*
 * Pager adapter over two parallel lists that addFragment fills in call order. A position picks the
 * fragment and its title, and the page count is the fragment count. addFragment does not notify
 * the pager, so all pages are added before setAdapter, as MainActivity does.
 */
package com.priletro.phonecolorcaller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentTabAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList();

    private final ArrayList<String> titles = new ArrayList();

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
        Object fragment = this.fragments.get(position);
        Intrinsics.checkExpressionValueIsNotNull(fragment, "mFragmentList[position]");
        return (Fragment) fragment;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) this.titles.get(position);
    }

    public final void addFragment(Fragment fragment, String title) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        Intrinsics.checkParameterIsNotNull(title, "title");
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    public FragmentTabAdapter(FragmentManager manager) {
        super(manager);
        Intrinsics.checkParameterIsNotNull(manager, "manager");
    }
}
