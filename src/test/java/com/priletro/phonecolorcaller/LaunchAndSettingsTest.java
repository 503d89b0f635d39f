package com.priletro.phonecolorcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SwitchCompat;

import com.priletro.phonecolorcaller.activity.MainActivity;
import com.priletro.phonecolorcaller.activity.PermissionGuideActivity;
import com.priletro.phonecolorcaller.activity.SplashActivity;
import com.priletro.phonecolorcaller.notification.NotificationScheduler;
import com.priletro.phonecolorcaller.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore preferences = PreferenceStore.Companion.getInstance();

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void grantedSplashOpensMainAfterOneSecond() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(next());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedPermissionShowsToastAndOpensAppSettings() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();

        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});

        assertEquals(app.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(splash.isFinishing());

        // An interrupted request answers with empty arrays, which grant nothing.
        Robolectric.buildActivity(SplashActivity.class).setup().get().onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
    }

    private int icon(TabLayout tabs, int position) {
        return shadowOf(tabs.getTabAt(position).getIcon()).getCreatedFromResId();
    }

    @Test
    public void tabIconsFollowTheSelectedTab() {
        MainActivity main = CatalogueTest.startMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(R.drawable.active_home, icon(tabs, 0));
        assertEquals(R.drawable.settings, icon(tabs, 1));

        tabs.getTabAt(1).select();

        assertEquals(R.drawable.home, icon(tabs, 0));
        assertEquals(R.drawable.active_settings, icon(tabs, 1));
    }

    @Test
    public void withoutListenerAccessMainSendsToSettingsAndGuideThenFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(PermissionGuideActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next().getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapClosesThePermissionGuide() {
        PermissionGuideActivity guide = Robolectric.buildActivity(PermissionGuideActivity.class).setup().get();
        guide.findViewById(R.id.rlpermissionguide).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void settingsSwitchRateAndShare() {
        String callScreenKey = app.getString(R.string.is_callscreenenable);
        preferences.putValue(callScreenKey, false);
        MainActivity main = CatalogueTest.startMain();
        SwitchCompat callScreen = main.findViewById(R.id.screenonswitch);
        assertFalse(callScreen.isChecked());
        callScreen.performClick();
        assertEquals(true, preferences.getValue(callScreenKey, false));

        main.findViewById(R.id.rlrateus).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
        main.findViewById(R.id.rlshare).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.rateUrl) + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutMarketAppRateOpensTheWebLink() {
        MainActivity main = CatalogueTest.startMain();
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        main.findViewById(R.id.rlrateus).performClick();

        assertEquals(app.getString(R.string.rateUrl) + app.getPackageName(), next().getDataString());
    }

    private long scheduled() {
        return Long.parseLong(preferences.getValue(app.getString(R.string.prefDayNotification), -1).toString());
    }

    @Test
    public void notificationDateIsSetAWeekAheadAtTenAndPastDatesMoveADay() {
        String dayKey = app.getString(R.string.prefDayNotification);
        String syncKey = app.getString(R.string.prefDataSync);
        preferences.putValue(dayKey, -1L);
        preferences.putValue(syncKey, false);
        NotificationScheduler scheduler = new NotificationScheduler(app, app);

        scheduler.scheduleNotification();

        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 7);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        assertEquals(expected.getTimeInMillis(), scheduled());
        assertEquals(true, preferences.getValue(syncKey, false));

        long threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L;
        preferences.putValue(dayKey, threeDaysAgo);
        preferences.putValue(syncKey, false);
        preferences.putValue(app.getString(R.string.prefKeyNotification), false);
        scheduler.scheduleNotification();
        assertEquals(threeDaysAgo + 86_400_000L, scheduled());
        assertEquals(false, preferences.getValue(syncKey, true));
    }
}
