/*
 * Hosts two icon-only tab pages, home and settings, in a ViewPager tied to a TabLayout, above a
 * banner ad that hides itself when loading fails. onCreate inflates the layout, then setupViews
 * builds the adapter and wires the listeners. Tab selection and each resume call updateTabIcons,
 * so only the current tab shows its active drawable. Every resume also reads the secure setting
 * that lists enabled notification listeners. Unless that setting contains this package name, the
 * activity opens the system listener settings, stacks PermissionGuideActivity over them and
 * finishes.
 */
package com.priletro.phonecolorcaller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import kotlin.text.StringsKt;

import com.priletro.phonecolorcaller.R;
import com.priletro.phonecolorcaller.adapter.FragmentTabAdapter;
import com.priletro.phonecolorcaller.fragment.HomeFragment;
import com.priletro.phonecolorcaller.fragment.SettingsFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends AppCompatActivity {

    /**
     * Maps a view id, boxed as Integer, to the View found for it; findCachedViewById creates it on
     * first use.
     */
    private HashMap viewCache;

    /**
     * Position 0 gives the home tab its active icon and settings its plain one, and position 1
     * does the reverse; any other position changes nothing. Both tabs must exist, since a null
     * from getTabAt ends in Intrinsics.throwNpe, a NullPointerException.
     */
    private final void updateTabIcons(int position) {
        switch (position) {
            case 0:
                Object home = ((TabLayout) findCachedViewById(R.id.tabs)).getTabAt(0);
                if (home == null)
                    Intrinsics.throwNpe();
                ((TabLayout.Tab) home).setIcon(R.drawable.active_home);
                Object settings = ((TabLayout) findCachedViewById(R.id.tabs)).getTabAt(1);
                if (settings == null)
                    Intrinsics.throwNpe();
                ((TabLayout.Tab) settings).setIcon(R.drawable.settings);
                break;

            case 1:
                Object home1 = ((TabLayout) findCachedViewById(R.id.tabs)).getTabAt(0);
                if (home1 == null)
                    Intrinsics.throwNpe();
                ((TabLayout.Tab) home1).setIcon(R.drawable.home);
                Object settings1 = ((TabLayout) findCachedViewById(R.id.tabs)).getTabAt(1);
                if (settings1 == null)
                    Intrinsics.throwNpe();
                ((TabLayout.Tab) settings1).setIcon(R.drawable.active_settings);
                break;
        }
    }

    private final void setupViews() {
        AdRequest adRequest = new AdRequest.Builder().build();
        ((AdView) findCachedViewById(R.id.adView)).loadAd(adRequest);
        AdView adView = (AdView) findCachedViewById(R.id.adView);
        Intrinsics.checkExpressionValueIsNotNull(adView, "adView");
        // When the ad fails to load, its view becomes GONE, so it takes no layout space.
        adView.setAdListener((AdListener) (new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdView adView = (AdView) MainActivity.this.findCachedViewById(R.id.adView);
                Intrinsics.checkExpressionValueIsNotNull(adView, "adView");
                adView.setVisibility(View.GONE);
            }
        }));
        ((TabLayout) this.findCachedViewById(R.id.tabs)).setupWithViewPager((ViewPager) findCachedViewById(R.id.viewpager));
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "supportFragmentManager");
        FragmentTabAdapter adapter = new FragmentTabAdapter(fragmentManager);
        // Pages get empty titles, so tabs show only icons. The add order fixes HomeFragment at 0
        // and SettingsFragment at 1, the positions updateTabIcons switches on.
        adapter.addFragment((Fragment) (new HomeFragment()), "");
        adapter.addFragment((Fragment) (new SettingsFragment()), "");
        ViewPager viewPager = (ViewPager) this.findCachedViewById(R.id.viewpager);
        Intrinsics.checkExpressionValueIsNotNull(viewPager, "viewpager");
        viewPager.setAdapter(adapter);
        ViewPager pager = (ViewPager) this.findCachedViewById(R.id.viewpager);
        // Swiping the pager selects the matching tab, so the onTabSelected callback below also
        // runs for swipes and keeps the icons in step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener((TabLayout) this.findCachedViewById(R.id.tabs)));
        ((TabLayout) this.findCachedViewById(R.id.tabs)).addOnTabSelectedListener((TabLayout.BaseOnTabSelectedListener) (new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Intrinsics.checkParameterIsNotNull(tab, "tab");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Intrinsics.checkParameterIsNotNull(tab, "tab");
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Intrinsics.checkParameterIsNotNull(tab, "tab");
                MainActivity.this.updateTabIcons(tab.getPosition());
            }
        }));
    }

    /**
     * On a miss it calls findViewById and stores the result. A null result is stored too but reads
     * back as a miss, so the lookup is retried next time. Cached views stay valid only while the
     * content view set in onCreate is in place.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews looks up views in this layout, so it has to run after setContentView.
        this.setContentView(R.layout.activity_main);
        this.setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewPager viewPager = (ViewPager) this.findCachedViewById(R.id.viewpager);
        Intrinsics.checkExpressionValueIsNotNull(viewPager, "viewpager");
        // Re-derives the tab icons from the pager's current page on every return to the screen.
        this.updateTabIcons(viewPager.getCurrentItem());
        // Stay only when this app already has notification listener access
        String listeners = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        // A null setting counts as no access. The check is a case-sensitive substring test for the
        // package name within the setting's text.
        if (listeners != null) {
            String enabledListeners = listeners;
            String packageName = this.getPackageName();
            Intrinsics.checkExpressionValueIsNotNull(packageName, "packageName");
            if (StringsKt.contains((CharSequence) enabledListeners, (CharSequence) packageName, false)) {
                return;
            }
        }

        // The guide starts second, so it opens above the settings screen, and the settings screen
        // remains once the guide is dismissed. Finishing removes this activity, so it is not
        // resumed behind them.
        this.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        this.startActivity(new Intent((Context) this, PermissionGuideActivity.class));
        this.finish();
    }
}
