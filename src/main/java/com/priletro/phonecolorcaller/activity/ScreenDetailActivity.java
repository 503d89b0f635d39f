/*
 * Shows one caller screen passed as the "screen" intent extra, with an animated call icon, its
 * background and a button that stores the screen's name as the chosen caller screen.
 * loadBackground plays filesDir/<name>.gif if that file exists. Otherwise it shows the preview
 * image through Glide and downloads the gif into the download subfolder, and Downloader callbacks
 * reach this activity, a ProgressReceiver, through ProgressListener. At 100 percent,
 * onProgressChanged moves the file up into filesDir and calls loadBackground again, which now
 * finds it. Lifecycle methods pause downloads, and the paused and failed callbacks restart them
 * through loadBackground, guarded by two flags.
 */
package com.priletro.phonecolorcaller.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.priletro.phonecolorcaller.R;
import com.priletro.phonecolorcaller.download.DownloadException;
import com.priletro.phonecolorcaller.download.DownloadListener;
import com.priletro.phonecolorcaller.download.DownloadRequest;
import com.priletro.phonecolorcaller.download.Downloader;
import com.priletro.phonecolorcaller.model.ScreenModel;
import com.priletro.phonecolorcaller.preference.PreferenceStore;
import com.bumptech.glide.Glide;
import com.download.progress.callback.ProgressReceiver;
import com.felipecsl.gifimageview.library.GifImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenDetailActivity extends AppCompatActivity implements View.OnClickListener, ProgressReceiver {

    /**
     * Shared instance taken in loadScreenDetail. Every later use assumes it is set and throws a
     * NullPointerException otherwise.
     */
    private Downloader downloader;

    /**
     * Its name serves as the file name, the download key and the stored preference value.
     */
    private ScreenModel screenInfo;

    private boolean gifLoaded;

    /**
     * Set by the first download failure and never cleared, so onDownloadFailed restarts the
     * download at most once per activity instance.
     */
    private boolean restartedAfterFailure;

    /**
     * True while a paused callback that arrived outside the resumed state waits for onResume to
     * restart the download.
     */
    private boolean downloadPaused;

    private HashMap viewCache;

    /**
     * Reads the extra, starts the call_jump animation, and compares the stored caller screen with
     * this screen's name to choose between the button and the active badge. It then loads the
     * background. It runs from onCreate after setContentView, since each step looks up views.
     */
    private final void loadScreenDetail() {
        this.screenInfo = (ScreenModel) this.getIntent().getSerializableExtra("screen");
        if (this.screenInfo == null)
            this.finish();

        Animation animation = AnimationUtils.loadAnimation((Context) this, R.anim.call_jump);
        ((AppCompatImageView) this.findCachedViewById(R.id.ivcallrecive)).startAnimation(animation);
        downloader = Downloader.getInstance();
        ((AppCompatButton) this.findCachedViewById(R.id.btnsetascaller)).setOnClickListener((View.OnClickListener) this);
        PreferenceStore prefs = PreferenceStore.Companion.getInstance();
        if (prefs == null) {
            Intrinsics.throwNpe();
        }
        String str = this.getString(R.string.prefKeyCallerscreen);
        Intrinsics.checkExpressionValueIsNotNull(str, "getString(R.string.prefKeyCallerscreen)");
        // String.valueOf turns the stored value into text. When the key is unset, the text "100"
        // is compared instead.
        String currentscreen = String.valueOf(prefs.getValue(str, "100"));
        ScreenModel screen = this.screenInfo;
        if (screen == null) {
            Intrinsics.throwNpe();
        }
        // For example, with "Neon" stored and a screen named "Neon", the set button is hidden and
        // rlactive is shown; any other stored name gives the reverse.
        if (currentscreen.equals(screen.getName())) {
            AppCompatButton setButton = (AppCompatButton) this.findCachedViewById(R.id.btnsetascaller);
            Intrinsics.checkExpressionValueIsNotNull(setButton, "btnsetascaller");
            setButton.setVisibility(View.GONE);
            RelativeLayout activeLayout = (RelativeLayout) this.findCachedViewById(R.id.rlactive);
            Intrinsics.checkExpressionValueIsNotNull(activeLayout, "rlactive");
            activeLayout.setVisibility(View.VISIBLE);
        } else {
            AppCompatButton setButton = (AppCompatButton) this.findCachedViewById(R.id.btnsetascaller);
            Intrinsics.checkExpressionValueIsNotNull(setButton, "btnsetascaller");
            setButton.setVisibility(View.VISIBLE);
            RelativeLayout activeLayout = (RelativeLayout) this.findCachedViewById(R.id.rlactive);
            Intrinsics.checkExpressionValueIsNotNull(activeLayout, "rlactive");
            activeLayout.setVisibility(View.GONE);
        }

        this.loadBackground();
    }

    private final void loadBackground() {
        File imgFile;
        String dirPrefix;
        if (this != null) {
            String filesPath = this.getFilesDir().getAbsolutePath();
            dirPrefix = filesPath + '/';
            ScreenModel screen = this.screenInfo;
            if (screen == null) {
                Intrinsics.throwNpe();
            }

            // For a screen named "Neon", this checks filesDir/Neon.gif, the place
            // onProgressChanged moves finished downloads to.
            String path = dirPrefix + screen.getName() + ".gif";
            imgFile = new File(path);
            // A finished download is shown directly as an animated gif
            if (imgFile.exists()) {
                this.gifLoaded = true;
                GifImageView gifView = (GifImageView) this.findCachedViewById(R.id.gifivbackground);
                Intrinsics.checkExpressionValueIsNotNull(gifView, "gifivbackground");
                gifView.setVisibility(View.VISIBLE);
                ImageView imageView = (ImageView) this.findCachedViewById(R.id.ivbackground);
                Intrinsics.checkExpressionValueIsNotNull(imageView, "ivbackground");
                imageView.setVisibility(View.GONE);
                RelativeLayout progressLayout = (RelativeLayout) this.findCachedViewById(R.id.rlprogress);
                Intrinsics.checkExpressionValueIsNotNull(progressLayout, "rlprogress");
                progressLayout.setVisibility(View.GONE);

                try {
                    InputStream input = (InputStream) (new FileInputStream(imgFile));
                    // The file is read into a byte array and handed to the gif view, which decodes
                    // and plays it. An exception is only printed, and the method still returns
                    // below, so no download starts.
                    byte[] buffer = new byte[input.available()];
                    input.read(buffer);
                    input.close();
                    ((GifImageView) this.findCachedViewById(R.id.gifivbackground)).setBytes(buffer);
                    ((GifImageView) this.findCachedViewById(R.id.gifivbackground)).startAnimation();
                } catch (final Exception exception) {
                    exception.printStackTrace();
                }

                return;
            }

            // Otherwise show the preview image while the gif downloads
            Glide.with((FragmentActivity) this).load(screen.getImageUrl()).into((ImageView) this.findCachedViewById(R.id.ivbackground));
            GifImageView gifView = (GifImageView) this.findCachedViewById(R.id.gifivbackground);
            Intrinsics.checkExpressionValueIsNotNull(gifView, "gifivbackground");
            gifView.setVisibility(View.GONE);
            ImageView imageView = (ImageView) this.findCachedViewById(R.id.ivbackground);
            Intrinsics.checkExpressionValueIsNotNull(imageView, "ivbackground");
            imageView.setVisibility(View.VISIBLE);
            RelativeLayout progressLayout = (RelativeLayout) this.findCachedViewById(R.id.rlprogress);
            Intrinsics.checkExpressionValueIsNotNull(progressLayout, "rlprogress");
            progressLayout.setVisibility(View.VISIBLE);
            // The gif goes to getDownloadDir, which is filesDir/download, under the name
            // <name>.gif; onProgressChanged looks for it at that same path.
            DownloadRequest request = new DownloadRequest.Builder().setFileName(screen.getName() + ".gif").setUrl(screen.getVideoUrl()).setDescription(screen.getName()).setFolder(this.getDownloadDir()).build();
            Downloader downloader = this.downloader;
            if (downloader == null) {
                Intrinsics.throwNpe();
            }

            // Cancel and download both use the screen name as key, so the cancel targets the same
            // key the new download registers under, with a fresh ProgressListener.
            downloader.cancel(screen.getName());
            downloader.download(request, screen.getName(), new ProgressListener(this));
        }

    }

    /**
     * Receives percentages from ProgressListener and shows them on the bar and as text such as
     * "42%". At 100 it puts the finished download in place.
     */
    @Override
    public void onProgressChanged(int value) {
        ProgressBar progressBar = (ProgressBar) this.findCachedViewById(R.id.progressbar);
        Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressbar");
        progressBar.setProgress(value);
        AppCompatTextView percentageView = (AppCompatTextView) this.findCachedViewById(R.id.tvpercentage);
        StringBuilder percentage = new StringBuilder();
        percentageView.setText((CharSequence) percentage.append(value).append("%").toString());
        Log.e("Progress", String.valueOf(value));
        // Both onCompleted and a progress report of 100 lead here. If the file was already moved,
        // the move is skipped and loadBackground simply shows the stored gif.
        if (value == 100) {
            // Move the finished download next to the other saved gifs
            StringBuilder pathBuilder = new StringBuilder();
            String filesPath = this.getFilesDir().getAbsolutePath();
            pathBuilder = pathBuilder.append(filesPath).append("/download/");
            ScreenModel screen = this.screenInfo;
            if (screen == null) {
                Intrinsics.throwNpe();
            }

            String path = pathBuilder.append(screen.getName()).append(".gif").toString();
            File imgFile = new File(path);
            if (imgFile.exists()) {
                StringBuilder destBuilder = new StringBuilder();
                filesPath = this.getFilesDir().getAbsolutePath();
                destBuilder = destBuilder.append(filesPath).append("/");
                screen = this.screenInfo;
                if (screen == null) {
                    Intrinsics.throwNpe();
                }

                String destinationPath = destBuilder.append(screen.getName()).append(".gif").toString();
                File dest = new File(destinationPath);
                // renameTo moves download/<name>.gif up one level, so .../download/Neon.gif
                // becomes .../Neon.gif.
                imgFile.renameTo(dest);

                try {
                    InputStream input = (InputStream) (new FileInputStream(dest));
                    byte[] buffer = new byte[input.available()];
                    input.read(buffer);
                    input.close();
                    ((GifImageView) this.findCachedViewById(R.id.gifivbackground)).setBytes(buffer);
                    ((GifImageView) this.findCachedViewById(R.id.gifivbackground)).startAnimation();
                } catch (final Exception exception) {
                    exception.printStackTrace();
                }
            }

            // The bytes above go into a gif view that is still GONE. This call finds the moved
            // file, makes the gif view visible and hides the preview and progress views.
            this.loadBackground();
        }

    }

    /**
     * Pauses every download, then reloads once, which falls through to restarting the download
     * when no gif is stored yet; after a second failure the download stays stopped.
     */
    @Override
    public void onDownloadFailed() {
        // The null check's exception and any other exception are swallowed, so a failure callback
        // never brings down the screen.
        try {
            Downloader current = this.downloader;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            current.pauseAll();
            if (!this.restartedAfterFailure) {
                this.restartedAfterFailure = true;
                this.loadBackground();
            }
        } catch (final Exception ignored) {
        }

    }

    /**
     * Restarts a paused download through loadBackground while the screen is resumed; a pause that
     * arrives while the screen is away waits for onResume.
     */
    @Override
    public void onDownloadPaused() {
        try {
            Downloader current = this.downloader;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            current.pauseAll();
            // isAtLeast(RESUMED) is false after onPause, so a paused callback arriving then sets
            // the flag and leaves the restart to onResume. While the screen is resumed, the
            // restart is immediate.
            this.downloadPaused = !this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
            if (!this.downloadPaused) {
                this.loadBackground();
            }
        } catch (final Exception ignored) {
        }

    }

    /**
     * Only the set-as-caller button is handled. Its click stores this screen's name under
     * prefKeyCallerscreen and swaps the button for the rlactive badge, the same state
     * loadScreenDetail shows when the names match.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            Intrinsics.throwNpe();
        }

        switch (v.getId()) {
            case R.id.btnsetascaller:
                PreferenceStore prefs = PreferenceStore.Companion.getInstance();
                if (prefs == null) {
                    Intrinsics.throwNpe();
                }

                String key = this.getString(R.string.prefKeyCallerscreen);
                Intrinsics.checkExpressionValueIsNotNull(key, "getString(R.string.prefKeyCallerscreen)");
                ScreenModel screen = this.screenInfo;
                if (screen == null) {
                    Intrinsics.throwNpe();
                }

                prefs.putValue(key, screen.getName());
                AppCompatButton setButton = (AppCompatButton) this.findCachedViewById(R.id.btnsetascaller);
                Intrinsics.checkExpressionValueIsNotNull(setButton, "btnsetascaller");
                setButton.setVisibility(View.GONE);
                RelativeLayout activeLayout = (RelativeLayout) this.findCachedViewById(R.id.rlactive);
                Intrinsics.checkExpressionValueIsNotNull(activeLayout,  "rlactive");
                activeLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Restarts the gif that onPause stopped. On the first start, loadScreenDetail has already run
     * in onCreate, so a stored gif already has its bytes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((GifImageView) this.findCachedViewById(R.id.gifivbackground)).startAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_screen_detail);
        this.loadScreenDetail();
    }

    /**
     * Pauses all downloads when the screen leaves the foreground; onResume starts a paused one
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Downloader current = this.downloader;
        if (current == null) {
            Intrinsics.throwNpe();
        }

        current.pauseAll();
        ((GifImageView) this.findCachedViewById(R.id.gifivbackground)).stopAnimation();
    }

    /**
     * Clears the flag first, so only one restart follows each deferred pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.downloadPaused) {
            this.downloadPaused = false;
            this.loadBackground();
        }
    }

    /**
     * Stops downloads along with the screen. Exceptions, such as one from an unset downloader, are
     * ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            Downloader current = this.downloader;
            if (current == null) {
                Intrinsics.throwNpe();
            }

            current.pauseAll();
        } catch (final Exception ignored) {
        }

    }

    /**
     * Returns filesDir/download, creating it on first use. The folder name must match the
     * "/download/" path that onProgressChanged reads from.
     */
    public final File getDownloadDir() {
        String path = this.getFilesDir().getAbsolutePath() + "/download";
        File imgFile = new File(path);
        if (!imgFile.exists())
            imgFile.mkdirs();

        return imgFile;
    }

    /**
     * Same per-id view cache as in the other activities: a miss calls findViewById and stores the
     * result.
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

    /**
     * Turns Downloader callbacks into ProgressReceiver calls. Progress and completion become
     * onProgressChanged, with completion reported as 100; failure becomes onDownloadFailed and
     * pause becomes onDownloadPaused, while the remaining callbacks only log. As a static nested
     * class, it reaches the activity only through the receiver passed in.
     */
    public static final class ProgressListener implements DownloadListener {

        private ProgressReceiver progressReceiver;

        @Override
        public void onStarted() {
            Log.e("onStarted", "onStarted");
        }

        @Override
        public void onProgress(long downloadedBytes, long totalBytes, int progress) {
            this.progressReceiver.onProgressChanged(progress);
        }

        @Override
        public void onConnected(long totalBytes, boolean isRangeSupport) {
            Log.e("onConnected", "onConnected");
        }

        @Override
        public void onFailed(DownloadException e) {
            Intrinsics.checkParameterIsNotNull(e, "e");
            Log.e("onFailed", "onFailed" + e.getErrorMessage());
            this.progressReceiver.onDownloadFailed();
        }

        @Override
        public void onConnecting() {
            Log.e("onConnecting", "onConnecting");
        }

        @Override
        public void onCompleted() {
            Log.e("onProgress", "onProgress");
            this.progressReceiver.onProgressChanged(100);
        }

        @Override
        public void onPaused() {
            Log.e("onDownloadPaused", "onDownloadPaused");
            this.progressReceiver.onDownloadPaused();
        }

        @Override
        public void onCanceled() {
            Log.e("onDownloadCanceled", "onDownloadCanceled");
        }

        /**
         * The receiver must be non-null; here it is the activity that started the download.
         */
        public ProgressListener(ProgressReceiver progressInterface) {
            Intrinsics.checkParameterIsNotNull(progressInterface, "progressInterface");
            this.progressReceiver = progressInterface;
        }
    }
}
