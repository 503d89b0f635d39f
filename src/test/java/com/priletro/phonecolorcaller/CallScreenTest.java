/*
 * Robolectric tests of the incoming-call path. They cover phone-state broadcasts that open or
 * close CallScreenActivity, and the caller's name and photo looked up through a test contacts
 * provider. They also cover the GIF background picked by a preference, the call counter kept in
 * preferences, and the Answer and Decline buttons firing the actions that CallNotificationListener
 * stored. The helpers send a broadcast and then idle the main looper, so each assertion sees the
 * app's reaction already done.
 */
package com.priletro.phonecolorcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletro.phonecolorcaller.activity.CallScreenActivity;
import com.priletro.phonecolorcaller.notification.CallNotificationListener;
import com.priletro.phonecolorcaller.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenTest {
    /**
     * The application Robolectric created for the test; broadcasts are sent and started activities
     * read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A contacts provider that knows one number, "5551234", as Ada with a red photo. */
    public static final class Contacts extends ContentProvider {
        /**
         * A path ending in /photo gets one row whose data15 column holds a PNG of a 40x40 red
         * square. Any other query gets the display_name and contact_id columns, with the row Ada,
         * 7 only when the last path segment is exactly 5551234, and no rows otherwise.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().endsWith("/photo")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
                red.eraseColor(Color.RED);
                red.compress(Bitmap.CompressFormat.PNG, 100, png);
                MatrixCursor photo = new MatrixCursor(new String[]{"data15"});
                photo.addRow(new Object[]{png.toByteArray()});
                return photo;
            }
            MatrixCursor found = new MatrixCursor(new String[]{"display_name", "contact_id"});
            if (uri.getLastPathSegment().equals("5551234")) {
                found.addRow(new Object[]{"Ada", "7"});
            }
            return found;
        }

        /**
         * The provider only answers queries; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Sends the system phone-state broadcast with the state and, when given, the incoming number.
     * It then runs the main looper dry, so receivers and whatever they post have run before the
     * caller asserts.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state);
        if (number != null) {
            intent.putExtra("incoming_number", number);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the call screen directly, with the number under the extra key the app reads from its
     * in_comming_number string. setup takes the activity through create, start and resume.
     */
    private CallScreenActivity callScreen(String number) {
        Intent intent = new Intent(app, CallScreenActivity.class).putExtra(app.getString(R.string.in_comming_number), number);
        return Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();
    }

    private String text(CallScreenActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ringingShowsTheCallerOverTheChosenScreen() throws Exception {
        // Registers Contacts under the authority com.android.contacts, so the app's contact
        // lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        PreferenceStore.Companion.getInstance().putValue(app.getString(R.string.prefKeyCallerscreen), "Neon");
        // The background file is named after the chosen screen, so the call screen has Neon.gif to
        // show.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Neon.gif"))) {
            out.write(GifServer.GIF);
        }

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555 1234");
        // The receiver itself must have started the call screen; that intent is then built into a
        // real activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), started.getComponent().getClassName());
        CallScreenActivity known = Robolectric.buildActivity(CallScreenActivity.class, started).setup().get();
        ImageView photo = known.findViewById(R.id.ivcallerprofile);
        // The photo arrives asynchronously, so the main looper runs until it shows. The pixel at
        // 48,48 lies outside the 40x40 source, so the check passes only once the photo is drawn at
        // least 49 pixels a side.
        GifServer.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(48, 48) == Color.RED);

        // The number is shown as it came in the broadcast, space included.
        assertEquals("555 1234", text(known, R.id.tvnumber));
        assertEquals("Ada", text(known, R.id.tvname));
        // The GIF background must be playing, not only set.
        assertTrue(((Animatable) ((ImageView) known.findViewById(R.id.gifivbackground)).getDrawable()).isRunning());
        // 5550000 is unknown to Contacts, whose cursor then has no rows, so the name stays empty.
        CallScreenActivity unknown = callScreen("5550000");
        assertEquals("", text(unknown, R.id.tvname));
        // No Waves.gif was written, so choosing Waves leaves the background without a drawable.
        PreferenceStore.Companion.getInstance().putValue(app.getString(R.string.prefKeyCallerscreen), "Waves");
        assertNull(((ImageView) callScreen("5550000").findViewById(R.id.gifivbackground)).getDrawable());
    }

    @Test
    public void ringingWithoutNumberShowsUnknownAndTheSwitchOffShowsNothing() {
        // With no incoming_number extra, the started screen gets the text Unknown as its number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertEquals("Unknown", shadowOf(app).getNextStartedActivity().getStringExtra(app.getString(R.string.in_comming_number)));

        // Turning the is_callscreenenable preference off stops the receiver from starting any
        // screen for a later ringing call.
        PreferenceStore.Companion.getInstance().putValue(app.getString(R.string.is_callscreenenable), false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void idleAndOffhookCloseTheCallScreen() {
        // Each state gets a fresh screen, since one already finished by the first state could not
        // show the second state's effect.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            CallScreenActivity screen = callScreen("5551234");
            phoneState(state, null);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void callCounterWrapsAtFive() {
        List<Object> counts = new ArrayList<>();
        // Six screens are opened in a row and the count is read after each, with -1 standing for a
        // missing key.
        for (int call = 0; call < 6; call++) {
            callScreen("5551234");
            counts.add(PreferenceStore.Companion.getInstance().getValue(app.getString(R.string.call_count), -1));
        }
        // The counter counts up to 4; the fifth call stores 0, and the sixth starts again at 1.
        assertEquals("[1, 2, 3, 4, 0, 1]", counts.toString());
    }

    private PendingIntent action(String name) {
        // Every action uses the same request code, but their differing intent actions keep the
        // PendingIntents apart. Firing one sends a broadcast with that action.
        return PendingIntent.getBroadcast(app, 0, new Intent(name), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds a notification of the given category with one action per title, whose intent action
     * is "sent" plus the title. It hands the notification to a real CallNotificationListener as if
     * the system had posted it.
     */
    private void post(String category, String... actions) {
        Notification.Builder builder = new Notification.Builder(app, "calls").setCategory(category);
        for (String title : actions) {
            builder.addAction(new Notification.Action.Builder(null, title, action("sent " + title)).build());
        }
        CallNotificationListener listener = Robolectric.setupService(CallNotificationListener.class);
        listener.onNotificationPosted(new StatusBarNotification("dialer", "dialer", 1, null, 0, 0,
                builder.build(), Process.myUserHandle(), null, 0L));
    }

    /**
     * Lists every broadcast the app has sent so far, oldest first, by action, so the lists
     * asserted below grow across calls within one test.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void answerAndDeclineSendTheCallNotificationsActions() {
        post(Notification.CATEGORY_CALL, "Answer", "Decline", "Dismiss");
        // The listener ignores a message notification, so the call's three actions stay stored.
        post(Notification.CATEGORY_MESSAGE, "Reply");

        CallScreenActivity answered = callScreen("5551234");
        // Answer sends the Answer action alone and closes the screen.
        answered.findViewById(R.id.imgcallrecive).performClick();
        assertTrue(answered.isFinishing());
        assertEquals("[sent Answer]", broadcasts().toString());
        CallScreenActivity declined = callScreen("5551234");
        declined.findViewById(R.id.imgcallcut).performClick();
        assertTrue(declined.isFinishing());
        // Decline adds two broadcasts after the earlier Answer: the Decline action, then Dismiss.
        assertEquals("[sent Answer, sent Decline, sent Dismiss]", broadcasts().toString());
    }

    @Test
    public void answerAndDeclineWithoutStoredActionsOnlyClose() {
        // With no stored actions, both buttons still close their screens.
        AppPhoneColorCaller.Companion.setPendingIntents(null);
        CallScreenActivity screen = callScreen("5551234");
        screen.findViewById(R.id.imgcallrecive).performClick();
        callScreen("5551234").findViewById(R.id.imgcallcut).performClick();

        assertTrue(screen.isFinishing());
        // Only broadcasts made from the notification actions start with sent, so any other
        // broadcast the app sends does not affect this check.
        assertFalse(broadcasts().stream().anyMatch(action -> action.startsWith("sent")));
    }
}
