package com.priletro.phonecolorcaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priletro.phonecolorcaller.activity.MainActivity;
import com.priletro.phonecolorcaller.download.Downloader;
import com.priletro.phonecolorcaller.activity.ScreenDetailActivity;
import com.priletro.phonecolorcaller.model.ScreenModel;
import com.priletro.phonecolorcaller.preference.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<ScreenDetailActivity> start(ScreenModel screen) {
        Intent intent = new Intent(app, ScreenDetailActivity.class).putExtra("screen", screen);
        return Robolectric.buildActivity(ScreenDetailActivity.class, intent).setup();
    }

    private ScreenDetailActivity open(ScreenModel screen) {
        return start(screen).get();
    }

    private void storeGif(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name + ".gif"))) {
            out.write(GifServer.GIF);
        }
    }

    private static int shown(ScreenDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    @Test
    public void storedGifPlaysAtOnce() throws Exception {
        storeGif("Aurora");

        ScreenDetailActivity detail = open(CatalogueTest.screen("Aurora", "1.4 MB"));

        assertEquals(0, shown(detail, R.id.gifivbackground));
        assertEquals(8, shown(detail, R.id.ivbackground));
        assertEquals(8, shown(detail, R.id.rlprogress));
        ImageView gif = detail.findViewById(R.id.gifivbackground);
        assertTrue(((Animatable) gif.getDrawable()).isRunning());
    }

    @Test
    public void missingGifIsDownloadedWithProgressThenMovedAndPlayed() throws Exception {
        try (GifServer server = new GifServer(true)) {
            ScreenModel screen = CatalogueTest.screen("Neon", "2.1 MB");
            screen.setVideoUrl(server.url("/neon.gif"));
            File stored = new File(app.getFilesDir(), "Neon.gif");

            ScreenDetailActivity detail = open(screen);
            assertEquals(0, shown(detail, R.id.rlprogress));
            assertEquals(0, shown(detail, R.id.ivbackground));
            server.release();
            GifServer.waitFor(stored::exists);

            assertArrayEquals(GifServer.GIF, Files.readAllBytes(stored.toPath()));
            assertFalse(new File(app.getFilesDir(), "download/Neon.gif").exists());
            assertEquals(100, ((ProgressBar) detail.findViewById(R.id.progressbar)).getProgress());
            assertEquals("100%", ((TextView) detail.findViewById(R.id.tvpercentage)).getText().toString());
            assertEquals(0, shown(detail, R.id.gifivbackground));
            assertEquals(8, shown(detail, R.id.rlprogress));
        }
    }

    @Test
    public void failedDownloadStartsAgainOnce() throws Exception {
        try (GifServer server = new GifServer(false)) {
            ScreenModel screen = CatalogueTest.screen("Neon", "2.1 MB");
            screen.setVideoUrl(server.url("/missing"));

            open(screen);

            // The first download and its three retries fail; onDownloadFailed then starts one more.
            GifServer.waitFor(() -> ShadowLog.getLogsForTag("onFailed").size() >= 2);
            Thread.sleep(300);
            assertEquals(8, server.requests.get());
            Downloader.getInstance().cancel("Neon");
        }
    }

    @Test
    public void downloadPausedWithTheScreenStartsAgainOnResume() throws Exception {
        try (GifServer server = new GifServer(true)) {
            ScreenModel screen = CatalogueTest.screen("Neon", "2.1 MB");
            screen.setVideoUrl(server.url("/neon.gif"));
            File stored = new File(app.getFilesDir(), "Neon.gif");
            ActivityController<ScreenDetailActivity> detail = start(screen);
            GifServer.waitFor(() -> server.requests.get() == 1);

            detail.pause();
            server.release();
            GifServer.waitFor(() -> !ShadowLog.getLogsForTag("onDownloadPaused").isEmpty());
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(stored.exists());

            detail.resume();
            GifServer.waitFor(stored::exists);
        }
    }

    @Test
    public void setAsCallerScreenStoresTheNameAndMarksTheScreenActive() throws Exception {
        AppPhoneColorCaller.Companion.getRepository().insertScreen(CatalogueTest.screen("Aurora", "1.4 MB"));
        AppPhoneColorCaller.Companion.getRepository().insertScreen(CatalogueTest.screen("Neon", "2.1 MB"));
        storeGif("Aurora");
        ScreenDetailActivity detail = open(CatalogueTest.screen("Aurora", "1.4 MB"));
        assertEquals(0, shown(detail, R.id.btnsetascaller));
        assertEquals(8, shown(detail, R.id.rlactive));

        detail.findViewById(R.id.btnsetascaller).performClick();

        assertEquals("Aurora", PreferenceStore.Companion.getInstance().getValue(app.getString(R.string.prefKeyCallerscreen), ""));
        assertEquals(8, shown(detail, R.id.btnsetascaller));
        assertEquals(0, shown(detail, R.id.rlactive));
        ScreenDetailActivity reopened = open(CatalogueTest.screen("Aurora", "1.4 MB"));
        assertEquals(8, shown(reopened, R.id.btnsetascaller));
        assertEquals(0, shown(reopened, R.id.rlactive));
        MainActivity main = CatalogueTest.startMain();
        assertEquals(8, CatalogueTest.row(main, 0).findViewById(R.id.rlactive).getVisibility());
        assertEquals(0, CatalogueTest.row(main, 1).findViewById(R.id.rlactive).getVisibility());
    }
}
