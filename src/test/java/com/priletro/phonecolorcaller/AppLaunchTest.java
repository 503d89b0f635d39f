/*
 * Checks under Robolectric that a launch from the launcher lands on a live MainActivity whose tabs
 * view holds two tabs. AppStart first grants every permission and the notification access that the
 * app asks for.
 */
package com.priletro.phonecolorcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.priletro.phonecolorcaller.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherIntentReachesMainActivityWithTwoTabs() throws Exception {
        Activity reached = AppStart.startFromLauncher();

        assertEquals(MainActivity.class, reached.getClass());
        assertFalse(reached.isFinishing());
        assertEquals(2, ((TabLayout) reached.findViewById(R.id.tabs)).getTabCount());
    }
}
