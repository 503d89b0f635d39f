package com.priletro.phonecolorcaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.priletro.phonecolorcaller.model.ScreenModel;
import com.priletro.phonecolorcaller.notification.CallNotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone does: the Application from the manifest, the launcher intent, the
 * user granting the permissions and notification access, on to the screen reached. Run it with
 * the README's start command; it prints that screen and the screens listed and saves
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Returns the activity that the launch reaches once the user has granted what it asks. */
    public static Activity startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher component comes from the manifest, so renaming the first activity needs no
        // change here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Only the last permission request is answered; it is null when the first activity asks
        // for none.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A zero-filled result array means PERMISSION_GRANTED for each permission.
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        grantListenerAccess();
        // Advances the main clock one second so that delayed posts by the first activity run
        // before reading what it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first activity must have started another one by now.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity reached = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs what the reached activity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return reached;
    }

    /** Notification access for the app's listener, as the user grants it in the system settings. */
    public static void grantListenerAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // The system keeps granted listeners as flattened component names; this one replaces any
        // others.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, CallNotificationListener.class).flattenToString());
    }

    @Test
    public void start() throws Exception {
        Activity reached = startFromLauncher();
        System.out.println("Screen reached: " + reached.getClass().getSimpleName());
        RecyclerView list = reached.findViewById(R.id.rvscreen);
        System.out.println("Screens listed: " + list.getAdapter().getItemCount());
        for (ScreenModel screen : AppPhoneColorCaller.Companion.getRepository().getAllScreens()) {
            System.out.println("  " + screen.getName() + " (" + screen.getFileSize() + ")");
        }
        // Needs the decor view laid out, since a zero width or height makes createBitmap throw.
        View root = reached.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
