package com.priletro.phonecolorcaller;

/**
 * Resource ids that the Java activities look up, under the names of their views.
 */
public final class AppResources {

    public static final class ViewIds {
        public static final int tabs = R.id.tabs;
        public static final int viewpager = R.id.viewpager;
        public static final int adView = R.id.adView;
        public static final int rlpermissionguide = R.id.rlpermissionguide;
        public static final int gifivbackground = R.id.gifivbackground;
        public static final int ivbackground = R.id.ivbackground;
        public static final int ivcallrecive = R.id.ivcallrecive;
        public static final int btnsetascaller = R.id.btnsetascaller;
        public static final int rlactive = R.id.rlactive;
        public static final int rlprogress = R.id.rlprogress;
        public static final int progressbar = R.id.progressbar;
        public static final int tvpercentage = R.id.tvpercentage;
    }
}
