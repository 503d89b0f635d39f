/*
 * Shows a guide screen above the notification listener settings. A tap anywhere on its root layout
 * closes it with a fade, leaving the settings screen below. Views are looked up through the same
 * per-id cache the other activities use.
 */
package com.priletro.phonecolorcaller.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.priletro.phonecolorcaller.R;

import java.util.HashMap;

public final class PermissionGuideActivity extends AppCompatActivity {

    private HashMap viewCache;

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
        this.setContentView(R.layout.permissionguide_activity);
        ((RelativeLayout) this.findCachedViewById(R.id.rlpermissionguide)).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PermissionGuideActivity.this.finish();
                // Called right after finish so the closing uses the fade animations in place of
                // the default transition.
                PermissionGuideActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        }));
    }
}
