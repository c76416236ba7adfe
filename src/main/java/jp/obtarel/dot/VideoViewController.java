/*
 * Manages at most one VideoView at a time inside the given layout. play copies an asset into the
 * cache, adds a fresh view and starts it. Completion and error both go through finish, which tears
 * the view down with stop and then runs the stored callback. stop is also the reset point: it
 * clears the callback and the paused flag, so a new play silently cancels the previous video.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Plays videos from the app's assets in a VideoView placed in the game frame. All methods are
// called on the UI thread: DotWebViewClient posts the page's calls to it, and the rest come from
// Dot's lifecycle.
public class VideoViewController {
    private static final String TAG = "VideoViewController";

    private final Context context;
    private final WGFAbsoluteLayout parent;
    private final ViewGroup.LayoutParams layoutParams;
    // Also told when a video fails to play; may be null.
    private final MediaPlayer.OnErrorListener errorListener;

    /**
     * Non-null only between play and stop; every method checks it, so calls made while no video is
     * showing do nothing.
     */
    private VideoView videoView = null;
    private Runnable onFinished = null;
    private float volume = 1.0f;
    private boolean paused = false;
    private int pausedPosition = 0;

    public VideoViewController(Context context, WGFAbsoluteLayout parent,
                               ViewGroup.LayoutParams layoutParams,
                               MediaPlayer.OnErrorListener errorListener) {
        this.context = context;
        this.parent = parent;
        this.layoutParams = layoutParams;
        this.errorListener = errorListener;
    }

    // Used by the next play (and again when a paused video is prepared anew).
    public void setVolume(float volume) {
        this.volume = volume;
    }

    // Plays the asset file; when it completes (or fails), removes the view and runs onFinished.
    public void play(String file, Runnable onFinished) {
        // Cancels any current video without running its onFinished, so only the newest play's
        // callback can ever fire.
        stop();

        File video;

        try {
            video = copyAssetToCache(file);
        } catch (IOException e) {
            DotCrittercism.Log.e(TAG, "cannot read video " + file + ": " + e);

            // A missing or unreadable asset still runs the callback at once, so the page is not
            // left waiting for a video that never starts.
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        // Set only once a view is about to exist, so that finish, reached on completion or error,
        // picks it up.
        this.onFinished = onFinished;

        videoView = new VideoView(context);
        videoView.setLayoutParams(layoutParams);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // The volume is read when the player is prepared, not when play is called, so a
                // setVolume made before preparation still applies.
                mp.setVolume(volume, volume);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DotCrittercism.Log.e(TAG, "video error " + what + "/" + extra);

                if (errorListener != null) {
                    errorListener.onError(mp, what, extra);
                }

                // Ends the video as if it had completed, so the page's callback still runs.
                finish();

                // Returning true marks the error as handled, so VideoView does not go on to show
                // its own error dialog.
                return true;
            }
        });

        parent.addView(videoView);

        videoView.setVideoPath(video.getPath());
        videoView.start();
    }

    // Stops playback and removes the view; onFinished is not run.
    public void stop() {
        if (videoView != null) {
            videoView.stopPlayback();
            parent.removeView(videoView);
            videoView = null;
        }

        onFinished = null;
        paused = false;
    }

    // Pauses a playing video, remembering where it was.
    public void pause() {
        if (videoView != null && videoView.isPlaying()) {
            pausedPosition = videoView.getCurrentPosition();
            videoView.pause();
            paused = true;
        }
    }

    // Resumes a video that pause stopped.
    public void replay() {
        if (videoView != null && paused) {
            videoView.seekTo(pausedPosition);
            videoView.start();
            paused = false;
        }
    }

    private void finish() {
        // The callback is taken before stop because stop sets onFinished to null; if it were read
        // afterwards it would always be null.
        Runnable callback = onFinished;

        stop();

        if (callback != null) {
            callback.run();
        }
    }

    // A VideoView cannot read assets, so the asset is copied to the cache dir the first time.
    private File copyAssetToCache(String file) throws IOException {
        // The cache path is cacheDir/video/<asset path>, so asset names with subfolders keep them,
        // and mkdirs below creates those folders.
        File dest = new File(new File(context.getCacheDir(), "video"), file);

        // An existing file is returned without comparing it to the asset, so only the first play
        // of a given name does any copying.
        if (dest.exists()) {
            return dest;
        }

        dest.getParentFile().mkdirs();

        InputStream in = context.getAssets().open(file);

        try {
            OutputStream out = new FileOutputStream(dest);

            try {
                // Copies in 8 KiB chunks. read returns -1 at end of stream, and on the last pass n
                // may be smaller than the buffer, so only n bytes are written.
                byte[] buffer = new byte[8192];
                int n;

                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close out before in, and still close in when opening
                // out throws.
                out.close();
            }
        } finally {
            in.close();
        }

        return dest;
    }
}
