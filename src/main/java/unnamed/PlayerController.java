/*
 * Drives playback of a stream for a CinemaActivity and reports what happens as JSON events through
 * its onPlayerEvent. startPlayback calls ensurePlayer, which builds or rebuilds the player from
 * the saved player settings. It then loads the URL and starts the position tick on the
 * main-thread handler. exoPlayer, itemJson, streamUrl, paused and reconnectAttempts are shared by
 * the reporting and reconnect methods, which do nothing useful until ensurePlayer has run.
 * Reconnects are posted on mainHandler with a growing delay, and progress saves run on a
 * single-thread executor.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.aistudio.adeemtv.app.R;

import io.deem.cinema.CinemaActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerController
{
    /**
     * Held weakly so this controller does not keep a finished Activity alive; keepScreenOn checks
     * for null.
     */
    public final WeakReference<Activity> activityRef;
    public final Context appContext;
    /**
     * Set once from Closeables.isLowRamDevice; when true it lowers the buffer cap, drops the back buffer to 0 and
     * stretches the progress-report interval.
     */
    public final boolean lowRamDevice;
    public final CinemaHost cinemaHost;
    public final ProfileStore profileStore;
    public ExoPlayer exoPlayer;
    /**
     * A single worker thread, so queued progress saves run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean muted = false;
    public boolean paused;
    public String streamUrl;
    public JSONObject itemJson;
    /**
     * Sets the reconnect delay in scheduleReconnect; cancelReconnect leaves it unchanged.
     */
    public int reconnectAttempts = 0;
    public ReconnectTask reconnectTask;
    public boolean reconnectPending;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 until ensurePlayer first builds a player; together with exoPlayer these decide whether a
     * later call can reuse it.
     */
    public int bufferMs = -1;
    public int bufferMb = -1;
    public long lastReconnectTime = 0;
    public long lastProgressSaveTime = 0L;
    /**
     * A negative value makes reportPosition fall back to the player.
     */
    public long lastPositionMs = -1;
    public boolean starting;
    public final PlayerTask positionTick = new PlayerTask(this, 0);
    public final PlayerTask bufferTick = new PlayerTask(this, 1);
    public final CinemaActivity cinemaActivity;
    /**
     * Volatile, so a replacement set on one thread is seen by others; the default always answers
     * true.
     */
    public volatile BooleanSupplier bufferingSupplier = () -> true;
    public PlayerView playerView;

    public PlayerController(Activity activity, CinemaHost cinemaHost, ProfileStore profileStore, CinemaActivity cinemaActivity) {
        this.activityRef = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
        this.lowRamDevice = Closeables.isLowRamDevice(this.appContext);

        this.cinemaHost = cinemaHost;
        this.profileStore = profileStore;
        this.cinemaActivity = cinemaActivity;
    }

    /**
     * Runs a progress-save check and then sends a time event; does nothing until both a player and
     * item JSON exist.
     */
    public static void reportPosition(final PlayerController playerController, final boolean force) {
        if (playerController.exoPlayer != null && playerController.itemJson != null) {
            long positionMs = playerController.lastPositionMs;
            // Example: lastPositionMs -1 uses exoPlayer.getCurrentPosition() clamped to at least 0, while 42000 is
            // reported as is.
            if (positionMs < 0L) {
                positionMs = Math.max(0L, playerController.exoPlayer.getCurrentPosition());
            }
            final long durationMs = Math.max(0L, playerController.exoPlayer.getDuration());
            playerController.reportProgress(force);
            playerController.reportTime(positionMs, durationMs);
        }
    }

    public final void applyResizeMode(final String mode) {
        if (this.playerView == null) {
            return;
        }
        if ("fill".equals(mode)) {
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        }
        else if ("zoom".equals(mode)) {
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        }
        else {
            // Any other mode lands here, including null and the "fit" default used by
            // startPlayback.
            this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    public final void cancelReconnect() {
        if (this.reconnectTask != null) {
            // Removes the pending run from the handler, so a cancelled reconnect never fires.
            this.mainHandler.removeCallbacks(this.reconnectTask);
            this.reconnectTask = null;
        }
    }

    public final void reportError(final String message) {
        final JSONObject event = new JSONObject();
        try {
            event.put("event", "error");
            event.put("message", message);
        }
        catch (final JSONException ex) {}
        // With no CinemaActivity, the event is built and then dropped.
        if (cinemaActivity != null) {
            cinemaActivity.onPlayerEvent(event);
        }
    }

    public final void reportTime(final long positionMs, final long durationMs) {
        final JSONObject event = new JSONObject();
        try {
            event.put("event", "time");
            event.put("positionMs", positionMs);
            event.put("durationMs", durationMs);
            long bufferedPositionMs;
            // The buffered position is only computed with a player and a positive duration;
            // otherwise 0 is sent.
            if (this.exoPlayer != null && durationMs > 0L) {
                bufferedPositionMs = this.exoPlayer.getBufferedPosition();
                // Clamped into 0..durationMs: a duration of 60000 with a raw value of 75000 sends
                // 60000, and a negative raw value sends 0.
                bufferedPositionMs = Math.max(0L, Math.min(durationMs, bufferedPositionMs));
            }
            else {
                bufferedPositionMs = 0L;
            }
            event.put("bufferedPositionMs", bufferedPositionMs);
            event.put("playing", this.exoPlayer != null && this.exoPlayer.isPlaying());
            event.put("muted", this.muted);
        }
        catch (final JSONException ex) {}
        if (cinemaActivity != null) {
            cinemaActivity.onPlayerEvent(event);
        }
    }

    public final void reportState(final String state, final String message) {
        final JSONObject event = new JSONObject();
        try {
            event.put("event", "state");
            event.put("state", state);
            event.put("message", message);
            event.put("muted", this.muted);
            // optString gives an empty string for a missing key, so itemId and type may be empty;
            // without itemJson both are left out.
            if (this.itemJson != null) {
                event.put("itemId", this.itemJson.optString("id"));
                event.put("type", this.itemJson.optString("type"));
            }
        }
        catch (final JSONException ex) {}
        if (cinemaActivity != null) {
            cinemaActivity.onPlayerEvent(event);
        }
    }

    public final void ensurePlayer(final JSONObject settings) {
        // After playerView is set, later calls skip this view setup.
        if (this.playerView == null && this.cinemaHost != null) {
            final CinemaActivity activity = this.cinemaHost.activity;
            // The view is inflated hidden and added at index 0, behind the root's
            // other children, with match-parent params filling it.
            if (activity.playerView == null && !activity.isFinishing() && !activity.isDestroyed()) {
                (activity.playerView = (PlayerView)LayoutInflater.from(activity).inflate(R.layout.view_exo_player, activity.rootLayout, false)).setVisibility(View.GONE);
                activity.rootLayout.addView(activity.playerView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            this.playerView = activity.playerView;
            if (this.playerView != null) {
                this.playerView.setUseController(false);
                // Screen-on is left to keepScreenOn, which sets the window flag.
                this.playerView.setKeepScreenOn(false);
            }
        }
        final int networkCacheMs = settings.optInt("networkCacheMs", 1500);
        // Clamped to 8..16 MB on low-RAM devices and 8..64 MB otherwise; 32 is used when
        // playerBufferMb is absent.
        final int bufferSizeMb = Math.max(8, Math.min(this.lowRamDevice ? 16 : 64, settings.optInt("playerBufferMb", 32)));
        if (this.exoPlayer != null && this.bufferMs == networkCacheMs && this.bufferMb == bufferSizeMb) {
            return;
        }
        if (this.exoPlayer != null) {
            final ExoPlayer oldPlayer = this.exoPlayer;
            // The old player is unhooked from the field and the view before release() is called on it,
            // so nothing reaches it through this controller afterwards.
            this.exoPlayer = null;
            if (this.playerView != null) {
                this.playerView.setPlayer(null);
            }
            oldPlayer.release();
        }
        this.bufferMs = networkCacheMs;
        this.bufferMb = bufferSizeMb;
        // Example with networkCacheMs 1500 and 32 MB on a normal device: 750, 1500, 6000 and 17920
        // ms. On a low-RAM device with 16 MB: 750, 1500, 4000 and 8960 ms.
        final int bufferForPlaybackMs = Math.max(600, Math.min(2500, networkCacheMs / 2));
        final int bufferForPlaybackAfterRebufferMs = Math.max(1000, Math.min(4000, networkCacheMs));
        final int minBufferMs = Math.max(this.lowRamDevice ? 4000 : 6000, bufferForPlaybackAfterRebufferMs);
        final int maxBufferMs = Math.max(minBufferMs, Math.max(6000, Math.min(36000, bufferSizeMb * 560)));
        // The computed values satisfy each pairing by construction. minBufferMs is at least 4000,
        // above the 2500 cap on bufferForPlaybackMs, and the max calls keep minBufferMs ≥
        // bufferForPlaybackAfterRebufferMs and maxBufferMs ≥ minBufferMs.
        final int backBufferDurationMs = this.lowRamDevice ? 0 : 3000;
        // The byte budget is bufferSizeMb * 1048576; even 64 MB (67108864) fits in an int.
        final DefaultLoadControl defaultLoadControl = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                .setTargetBufferBytes(bufferSizeMb * 1048576)
                .setBackBuffer(backBufferDurationMs, false)
                .build();
        final DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("StreamBox/7.5.1 (Android)")
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(18000);
        final DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(appContext), new DefaultExtractorsFactory());
        mediaSourceFactory.setDataSourceFactory(httpDataSourceFactory);
        final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(appContext);
        renderersFactory.setEnableDecoderFallback(true);
        final AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        this.exoPlayer = new ExoPlayer.Builder(appContext, renderersFactory)
                .setLoadControl(defaultLoadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .setAudioAttributes(audioAttributes, true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        this.exoPlayer.setTrackSelectionParameters(this.exoPlayer.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        this.exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        this.exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        // The listener is attached first, and only then is the fully configured player given to
        // the view.
        this.exoPlayer.addListener(new PlayerListener(this));
        if (this.playerView != null) {
            this.playerView.setPlayer(this.exoPlayer);
        }
    }

    public final void reportProgress(final boolean force) {
        // Progress is only saved for non-live items with a non-empty streamUrl; a missing type
        // defaults to "live" and is skipped.
        if (this.exoPlayer != null && this.itemJson != null && this.streamUrl != null && !this.streamUrl.isEmpty()) {
            final String type = this.itemJson.optString("type", "live");
            if (!"live".equalsIgnoreCase(type)) {
                final long currentTimeMillis = System.currentTimeMillis();
                final long interval = this.lowRamDevice ? 15000L : 5000L;
                // Example on a normal device, not forced: last save at 10000 ms and now 14000 ms
                // gives 4000 < 5000, so nothing is saved.
                if (force || currentTimeMillis - this.lastProgressSaveTime >= interval) {
                    final long positionMs = Math.max(0L, this.exoPlayer.getCurrentPosition());
                    final long duration = Math.max(0L, this.exoPlayer.getDuration());
                    // Requires a positive duration and more than one second played;
                    // lastProgressSaveTime only advances when a save is actually queued.
                    if (duration > 0L && positionMs > 1000L) {
                        this.lastProgressSaveTime = currentTimeMillis;
                        // The URL and the item are captured now, the item as a string, so the task
                        // does not read fields that may change before it runs.
                        final String jsonString = this.itemJson.toString();
                        // An executor that has been shut down would reject the task, so the save
                        // is skipped instead.
                        if (!this.executor.isShutdown()) {
                            this.executor.execute(new ProgressSaveTask(this, jsonString, this.streamUrl, positionMs, duration));
                        }
                    }
                }
            }
        }
    }

    public final void scheduleReconnect(final String reason) {
        this.cancelReconnect();
        // While paused no attempt is counted, and reconnectPending records that one is owed.
        if (this.paused) {
            this.reconnectPending = true;
            return;
        }
        ++this.reconnectAttempts;
        this.reportState("reconnecting", reason + " (" + this.reconnectAttempts + "/3)");
        // The URL comes from the item's streamUrl key, not the streamUrl field, and is empty when
        // either the item or the key is missing.
        final String url = (this.itemJson != null) ? this.itemJson.optString("streamUrl", "") : "";
        long positionMs = 0L;
        // Unlike reportProgress, a missing type gives an empty string here and counts as non-live,
        // so a resume position is taken.
        if (this.exoPlayer != null && this.itemJson != null && !"live".equalsIgnoreCase(this.itemJson.optString("type"))) {
            positionMs = Math.max(0L, this.exoPlayer.getCurrentPosition());
        }
        this.reconnectTask = new ReconnectTask(this, url, positionMs);
        // The delay grows linearly: attempts 1, 2 and 3 wait 1500, 3000 and 4500 ms.
        this.mainHandler.postDelayed(this.reconnectTask, this.reconnectAttempts * 1500L);
    }

    public final void keepScreenOn(final boolean enabled) {
        final Activity activity = this.activityRef.get();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (enabled) {
                // Calls are ignored once the Activity is gone, finishing or destroyed.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public final void startPlayback(final String streamUrl, final long positionMs, final JSONObject settings) {
        // starting is cleared in finally, so it is reset even when setup throws.
        this.starting = true;
        try {
            ensurePlayer(settings);
            if (playerView != null) {
                playerView.setVisibility(View.VISIBLE);
            }
            if (cinemaActivity != null) {
                cinemaActivity.setPlayerTransparent(true);
            }

            final MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
            // Start positions of 2000 ms or less are not passed through; the constant is used in
            // their place.
            exoPlayer.setMediaItem(mediaItem, positionMs > 2000L ? positionMs : C.TIME_UNSET);

            applyResizeMode(settings.optString("aspectRatio", "fit"));
            exoPlayer.setVolume(muted ? 0f : 1f);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(!paused);
            // While paused, the player is set up but reconnectPending is set, just as
            // scheduleReconnect does when paused.
            if (paused) {
                reconnectPending = true;
            }

            keepScreenOn(true);

            // Start position ticks
            mainHandler.removeCallbacks(positionTick);
            // Removing first keeps at most one pending positionTick on the handler.
            mainHandler.postDelayed(positionTick, 1000L);

            if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                reportState("buffering", "جاري تحميل البث…");
            }
        } catch (final Throwable ex) {
            // Only the exception's class name is logged, and the user gets the fixed message
            // through reportError.
            Log.e("StreamBoxExoPlayer", "ExoPlayer start error: " + ex.getClass().getSimpleName());
            reportError("تعذر تشغيل البث حالياً");
        } finally {
            starting = false;
        }
    }

    public final void togglePlayPause() {
        mainHandler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
            }
        });
    }

    public final void startPositionTicks() {
        // Posting a fresh PlayerTask of kind 2 to mainHandler means it runs on the main looper
        // whichever thread calls this.
        mainHandler.post(new PlayerTask(this, 2));
    }
}
