/*
 * Robolectric tests of the screen catalogue. They cover syncing screens from Firestore documents
 * into the ScreenDatabase, the sync flag kept in preferences, the grid that lists stored screens
 * and opens the tapped one, and how often an empty remote collection is fetched. The documents
 * come from a JSON file whose path the tests put in the firestore.data system property and clear
 * after each test. Fetches are counted from the Data log tag, and the main looper is idled or
 * stepped so the app's posted work has run before each check.
 */
package com.priletro.phonecolorcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.priletro.phonecolorcaller.activity.MainActivity;
import com.priletro.phonecolorcaller.activity.ScreenDetailActivity;
import com.priletro.phonecolorcaller.database.ScreenDatabase;
import com.priletro.phonecolorcaller.model.ScreenModel;
import com.priletro.phonecolorcaller.preference.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The repository the app exposes on its companion, so rows inserted here are what the app
     * lists.
     */
    private final ScreenDatabase database = AppPhoneColorCaller.Companion.getRepository();

    /**
     * Image and video URLs derive from the name, so Neon gets image-Neon and video-Neon.
     */
    static ScreenModel screen(String name, String fileSize) {
        ScreenModel screen = new ScreenModel();
        screen.setName(name);
        screen.setImageUrl("image-" + name);
        screen.setVideoUrl("video-" + name);
        screen.setFileSize(fileSize);
        return screen;
    }

    /** Writes the Firestore documents, with ' for ", and points firestore.data at them. */
    private void storeDocuments(String json) throws Exception {
        File file = new File(app.getCacheDir(), "firestore.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Single quotes become double quotes, so {'a': 1} is written in UTF-8 as {"a": 1}.
            out.write(json.replace('\'', '"').getBytes("UTF-8"));
        }
        System.setProperty("firestore.data", file.getPath());
    }

    @After
    public void forgetDocuments() {
        System.clearProperty("firestore.data");
    }

    private boolean syncFlag() {
        // An unset key reads as false, and the cast holds because getValue returns the Boolean
        // that was stored.
        return (Boolean) PreferenceStore.Companion.getInstance().getValue(app.getString(R.string.prefDataSync), false);
    }

    static MainActivity startMain() {
        // Listener access is granted first, as AppStart does, and then the looper runs so the list
        // has been filled.
        AppStart.grantListenerAccess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rvscreen);
        // Only rows already laid out have a view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void syncInsertsNewScreensAndUpdatesKnownNamesThenClearsTheFlag() throws Exception {
        // Neon is already stored, with a size that the sync must overwrite.
        database.insertScreen(screen("Neon", "9 MB"));
        storeDocuments("{'screens': {'n': {'name': 'Neon', 'image': 'i2', 'video': 'v2', 'filesize': '2.1 MB'},"
                + " 'a': {'name': 'Aurora', 'image': 'i1', 'video': 'v1', 'filesize': '1.4 MB'}}}");
        // The flag is already set before the sync runs.
        assertTrue(syncFlag());

        ((AppPhoneColorCaller) app).syncScreens();
        // The sync's results come through the main looper, so the looper runs here before the
        // database is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ScreenModel> screens = database.getAllScreens();
        // Two rows, not three, show that Neon was updated in place; Aurora, which the sync added,
        // is listed before it.
        assertEquals(2, screens.size());
        assertEquals("Aurora", screens.get(0).getName());
        assertEquals("Neon", screens.get(1).getName());
        assertEquals("2.1 MB", screens.get(1).getFileSize());
        assertEquals("v2", screens.get(1).getVideoUrl());
        // A successful sync clears the flag.
        assertEquals(false, syncFlag());
    }

    @Test
    public void appStartWithoutDataFileKeepsTheFlagAndLogsTheError() {
        // Only the looper runs. Without a data file, the fetch started with the app fails, leaving
        // the flag set and logging the error under Data.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(syncFlag());
        assertTrue(ShadowLog.getLogsForTag("Data").stream().anyMatch(log -> log.msg.equals("Error getting documents.")));
    }

    @Test
    public void catalogueShowsStoredScreensNewestFirstAndOpensTheTappedOne() {
        database.insertScreen(screen("Aurora", "1.4 MB"));
        database.insertScreen(screen("Neon", "2.1 MB"));

        MainActivity main = startMain();

        RecyclerView list = main.findViewById(R.id.rvscreen);
        // The catalogue is a two-column grid with the newest screen first, so Neon, stored last,
        // fills row 0.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("2.1 MB", ((TextView) row(main, 0).findViewById(R.id.tvfilesize)).getText().toString());
        assertEquals("1.4 MB", ((TextView) row(main, 1).findViewById(R.id.tvfilesize)).getText().toString());
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.rlactive).getVisibility());
        row(main, 0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The detail screen receives the tapped model as a Serializable extra named screen.
        assertEquals("Neon", ((ScreenModel) opened.getSerializableExtra("screen")).getName());
    }

    @Test
    public void emptyCatalogueFetchesScreensFromFirestore() throws Exception {
        // The database starts empty here, so starting MainActivity fetches the single Aurora
        // document.
        storeDocuments("{'screens': {'a': {'name': 'Aurora', 'image': 'i', 'video': 'v', 'filesize': '1.4 MB'}}}");

        MainActivity main = startMain();

        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rvscreen)).getAdapter().getItemCount());
        assertEquals("1.4 MB", ((TextView) row(main, 0).findViewById(R.id.tvfilesize)).getText().toString());
    }

    private static long fetches() {
        // Each fetch logs syncScreens under the Data tag.
        return ShadowLog.getLogsForTag("Data").stream().filter(log -> log.msg.equals("syncScreens")).count();
    }

    @Test
    public void emptyRemoteCollectionIsFetchedOnceAResume() throws Exception {
        AppStart.grantListenerAccess();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The empty collection is stored only after setup, and the count is taken after that, so
        // only fetches caused by the pause and resume below are counted.
        storeDocuments("{'screens': {}}");
        long before = fetches();

        main.pause().resume();
        for (int task = 0; task < 20; task++) {
            // A bounded number of single tasks runs instead of an idle, so a fetch that keeps
            // repeating shows up as a count above one rather than a hang.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertEquals(before + 1, fetches());
    }
}
