/*
 * Hosts the app's full-screen player screen: a root FrameLayout holding the player overlay
 * container, with a web view and bridge built in onCreate that receive remote-control keys as
 * JavaScript calls. Shared singleton dependencies are fetched in onCreate and cached in fields.
 * The lifecycle callbacks then pause, resume and tear down the device-check dialog controller, the
 * native PlayerController, the overlay and the web view in a fixed order. Player, network and
 * transparency changes are written into the ViewModel's PlayerState flow with compare-and-set
 * retry loops and mirrored to the bridge as pushed events.
 */
package io.deem.cinema;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.MutableStateFlow;

import org.json.JSONObject;

import unnamed.AccountService;
import unnamed.ActivityHost;
import unnamed.CatalogRepository;
import unnamed.CinemaHost;
import unnamed.CinemaWebView;
import unnamed.Closeables;
import unnamed.ConnectivityCallback;
import unnamed.DeviceInfo;
import unnamed.FileStore;
import unnamed.InitialLoadBlock;
import unnamed.IptvCatalog;
import unnamed.NetworkMonitor;
import unnamed.OverlayCallback;
import unnamed.OverlayView;
import unnamed.PlayerController;
import unnamed.PlayerOverlay;
import unnamed.PlayerState;
import unnamed.PlayerViewModel;
import unnamed.ProfileStore;
import unnamed.Request;
import unnamed.SearchEngine;
import unnamed.UpdateDialogController;
import unnamed.WindowInsetsHelper;

public class CinemaActivity extends AppCompatActivity implements ActivityHost {

    public CinemaWebView       webView       ;
    public PlayerView          playerView    ;
    /**
     * Its container is the first child of rootLayout; while that container is VISIBLE and not
     * released, dispatchKeyEvent swallows every key and onPause/onResume toggle the overlay view's
     * suspended flag.
     */
    public PlayerOverlay          introOverlay      ;
    public FrameLayout              rootLayout       ;
    public Bridge               bridge              ;

    // Main-thread callback scheduler
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Native playback
    public PlayerController playbackController;
    public Request       dependencies;
    public NetworkMonitor   networkMonitor;
    public PlayerViewModel             playerViewModel;
    public ProfileStore              profileStore;

    // Catalog + account service
    public IptvCatalog    catalog;
    public AccountService accountService;
    public FileStore      fileStore;
    /**
     * Volatile because it may be written off the main thread; dispatchKeyEvent reads it on every
     * key to decide whether keys go straight to the platform.
     */
    public volatile boolean playerActive    = false;

    // Network tracking
    public ConnectivityManager      connectivityManager;
    public ConnectivityCallback networkCallback;

    public UpdateDialogController             dialogHelper;        // مربع التحقق من الجهاز
    public boolean pendingRestore   = false;
    public volatile boolean introCompleted = false;

    // D-pad input throttling
    public long  lastKeyTime = 0;
    /**
     * Minimum gap between two auto-repeat events of a held arrow key; repeats arriving sooner are
     * consumed without reaching the page.
     */
    private static final long KEY_THROTTLE_MS = 55;
    private static final Set<String> DIRECTION_KEYS =
        new HashSet<>(Arrays.asList("UP", "DOWN", "LEFT", "RIGHT"));

    /**
     * Only the four arrows are throttled on repeat; every other mapped key, OK and BACK included,
     * has all of its repeats swallowed.
     */
    public static boolean isDirectionKey(String key) {
        return DIRECTION_KEYS.contains(key);
    }

    // ══════════════════════════════════════════════════════════════
    //  KEY EVENTS
    // ══════════════════════════════════════════════════════════════

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the player is active and the device-check dialog is not showing, keys skip the
        // mapping below and go to the default platform handling.
        if (playerActive && !isDeviceCheckShowing()) {
            return super.dispatchKeyEvent(event);
        }
        // overlayShowing ⇒ يبلع
        if (introOverlay != null && !introOverlay.released && introOverlay.container.getVisibility() == View.VISIBLE) {
            // A visible, unreleased overlay container consumes every key, down and up, so nothing
            // reaches the page beneath it.
            return true;
        }

        // Hardware codes collapse into a small set of names, so several keys share one name:
        // channel up acts as MEDIA_NEXT, INFO acts as MENU, gamepad B and Escape act as BACK.
        int keyCode = event.getKeyCode();

        String key;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:          key = "UP";    break;
            case KeyEvent.KEYCODE_DPAD_DOWN:        key = "DOWN";  break;
            case KeyEvent.KEYCODE_DPAD_LEFT:        key = "LEFT";  break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:       key = "RIGHT"; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:      key = "OK";    break;
            case KeyEvent.KEYCODE_BUTTON_A:         key = "OK";    break;
            case KeyEvent.KEYCODE_ENTER:            key = "ENTER"; break;
            case KeyEvent.KEYCODE_NUMPAD_ENTER:     key = "ENTER"; break;
            case KeyEvent.KEYCODE_ESCAPE:           key = "BACK";  break;
            case KeyEvent.KEYCODE_BUTTON_B:         key = "BACK";  break;
            // BACK: دائماً يرسل كـ BACK مباشرة
            case KeyEvent.KEYCODE_BACK:             key = "BACK";  break;
            case KeyEvent.KEYCODE_MENU:             key = "MENU";  break;
            // ── أزرار التشغيل ──
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "MEDIA_PLAY_PAUSE"; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:       key = "MEDIA_PLAY";  break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:      key = "MEDIA_PAUSE"; break;
            case KeyEvent.KEYCODE_MEDIA_STOP:       key = "MEDIA_STOP";  break;
            // ── أزرار التقديم والترجيع ──
            case KeyEvent.KEYCODE_MEDIA_NEXT:       key = "MEDIA_NEXT";  break;
            case KeyEvent.KEYCODE_CHANNEL_UP:       key = "MEDIA_NEXT";  break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: key = "MEDIA_FF";   break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD: key = "MEDIA_FF";   break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:     key = "MEDIA_RW";    break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD: key = "MEDIA_RW";  break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:   key = "MEDIA_PREV";  break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:     key = "MEDIA_PREV";  break;
            // ── أزرار إضافية ──
            case KeyEvent.KEYCODE_INFO:             key = "MENU";  break;
            // Unmapped keys keep key null and fall through to super.dispatchKeyEvent, so volume
            // and other system keys still behave normally.
            default: key = null; break;
        }

        if (key != null) {
            // Only ACTION_DOWN reaches the page; ACTION_UP is consumed, and any other action falls
            // through to super.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // ── Throttle إعادة التكرار ──
                if (event.getRepeatCount() > 0 && !isDirectionKey(key)) {
                    return true; // منع التكرار للأزرار غير الاتجاهية
                } else if (event.getRepeatCount() > 0 && isDirectionKey(key)) {
                    // throttle ‏55 ملي ثانية بين التكرارات
                    long now = SystemClock.uptimeMillis();
                    // lastKeyTime is stamped only on repeats, never on the first press. Example:
                    // repeats at 1000 ms and 1040 ms give a 40 ms gap below 55, so the second is
                    // swallowed; a repeat at 1060 ms passes and becomes the new stamp.
                    if (now - lastKeyTime < KEY_THROTTLE_MS) return true;
                    lastKeyTime = now;
                }

                // إرسال للواجهة
                if (webView != null && webView.isReady()) {
                    // key always comes from the fixed names above, never from user text, so it can
                    // be quoted into the script as is. The && guard makes the call do nothing
                    // until the page has defined its handler object.
                    String js = "window.AdeemNative && window.AdeemNative.onKey('" + key + "');";
                    webView.evaluateJs(js);
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // keyUp يُستهلك دون إرسال
                if (webView != null && webView.isReady()) {
                    // Releases are swallowed while the page is ready, matching the presses already
                    // sent to it; if the web view is missing or not ready, both fall through to
                    // super.
                    return true;
                }
            }
        }

        // Reached for unmapped keys, for a press the page could not take, and for key-up events
        // while no ready web view exists.
        return super.dispatchKeyEvent(event);
    }

    // ══════════════════════════════════════════════════════════════
    //  ORIENTATION & UI HIDE
    // ══════════════════════════════════════════════════════════════

    /** هل أُخفيت أشرطة النظام */
    public boolean uiHidden = false;

    /** إخفاء شريط الحالة/التنقل — مرة واحدة فقط إلا عند force */
    public final void hideSystemUi(boolean force) {
        // تنفيذ مرة واحدة فقط
        if (!force && uiHidden) return;
        // The flag is set before the bars are hidden; onPause clears it so the next onResume or
        // focus gain hides the bars again.
        uiHidden = true;

        Window window = getWindow();
        View decor = getWindow().getDecorView();
        // Transient-by-swipe lets the user pull the bars in briefly; they hide again on their own
        // without this method running.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    public final void applyOrientation(String deviceMode) {
        try {
            //      - "phone"                        → بدون تثبيت
            //      - "tv" أو جهاز تلفزيون           → أفقي حسب المستشعر
            //      - غير ذلك                        → بدون تثبيت
            boolean phone = "phone".equalsIgnoreCase(deviceMode);
            // Phone mode always wins. Example: deviceMode "phone" on a television still stays
            // unspecified, while "" on a television becomes sensor landscape.
            int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            if (!phone && ("tv".equalsIgnoreCase(deviceMode) || Closeables.isTelevision(this))) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }

            // The orientation is requested only when it differs, so repeated calls with the same
            // mode change nothing; any failure is swallowed.
            if (getRequestedOrientation() != orientation) {
                setRequestedOrientation(orientation);
            }
        } catch (Throwable t) {
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  LIFECYCLE
    // ══════════════════════════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ── رسم المحتوى خلف أشرطة الحالة والتنقل ──
        Window window = getWindow();
        // Three paths for drawing content behind the system bars: two helper methods for API 35+
        // and 30–34, and the older layout flags on the decor view below 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsetsHelper.drawBehindSystemBarsApi35(window);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.drawBehindSystemBarsApi30(window);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // ── Build the view tree manually (no XML needed) ──
        // Root FrameLayout (dark background)
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(CinemaWebView.BACKGROUND);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // Player overlay view — ابنها أولاً ليكون خلف الـ WebView
        introOverlay = new PlayerOverlay(this, new OverlayCallback(this));
        // Added as the first child, so any view added to rootLayout later draws above the overlay
        // container.
        rootLayout.addView(introOverlay.container, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // The view tree is set as content before the dialog controller is built, because that
        // controller is handed rootLayout.
        setContentView(rootLayout);

        // ── Device check dialog ──
        dialogHelper = new UpdateDialogController(this, rootLayout, new OverlayCallback(this));

        // ── Dependency Injection (singleton, double-checked) ──
        Request instance = Request.instance;
        // Double-checked creation: the shared Request is read once without the lock and again
        // inside it, so only one instance is built even if two callers race. It takes the
        // application context so it does not hold this Activity.
        if (instance == null) {
            synchronized (Request.lock) {
                instance = Request.instance;
                if (instance == null) {
                    instance = new Request(getApplicationContext());
                    Request.instance = instance;
                }
            }
        }
        dependencies = instance;
        // ── ViewModel ──
        playerViewModel = new ViewModelProvider(this).get(PlayerViewModel.class);


        profileStore = dependencies.profileStore;
        // Orientation is applied from the saved player settings before any content loads; a
        // missing deviceMode gives "", which falls to the television check.
        applyOrientation(profileStore.getPlayerSettings().optString("deviceMode", ""));
        catalog = dependencies.iptvCatalog;
        accountService = dependencies.accountService;
        fileStore = dependencies.fileStore;
        networkMonitor = dependencies.networkMonitor;
        // ── ViewModel: Load catalog data (once) ──
        if (!playerViewModel.loadStarted) {
            // The flag is set before the launch, and the ViewModel survives configuration changes,
            // so a rotation or recreation does not start the initial catalog load a second time.
            playerViewModel.loadStarted = true;
            BuildersKt.launch(playerViewModel.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    new InitialLoadBlock(dependencies));
        }

        webView = new CinemaWebView(this);
        webView.setVisibility(View.INVISIBLE);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        playbackController = new PlayerController(this, new CinemaHost(this), profileStore, this);
        bridge = new Bridge(webView, profileStore, catalog, accountService, new SearchEngine(catalog),
                playbackController, new DeviceInfo(this), this);
        bridge.setPosterImageCache(dependencies.imageStore);
        webView.addJavascriptInterface(bridge, "AdeemBridge");
        webView.loadUrl("file:///android_asset/index.html");
        connectivityManager = getSystemService(ConnectivityManager.class);
        networkCallback = new ConnectivityCallback(this);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        dialogHelper.checking = true;
    }

    @Override
    public void onDestroy() {
        // ── إيقاف جميع أعمال الخلفية ──
        if (dialogHelper != null) {
            // The flags are cleared before anything is dismissed or shut down, so code in the
            // controller that checks them afterwards sees the controller as gone.
            dialogHelper.destroyed = true;
            dialogHelper.visible = false;
            dialogHelper.checkInProgress = false;
            Dialog blocking = dialogHelper.progressDialog;
            if (blocking != null) {
                blocking.dismiss();
                dialogHelper.progressDialog = null;
            }
            // Queued check and retry callbacks are removed before the executors are stopped with
            // shutdownNow, which also interrupts running tasks.
            dialogHelper.handler.removeCallbacksAndMessages(null);
            dialogHelper.checkExecutor.shutdownNow();
            dialogHelper.installExecutor.shutdownNow();
            Dialog status = dialogHelper.errorDialog;
            if (status != null) {
                status.dismiss();
                dialogHelper.errorDialog = null;
            }
        }
        mainHandler.removeCallbacksAndMessages(null);

        // ── تنظيف المشغل ──
        if (introOverlay != null) introOverlay.release();
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
        }
        // Pending work is cancelled and callbacks dropped before progress is saved, so no tick
        // runs against a player that is about to be released.
        if (playbackController != null) {
            playbackController.cancelReconnect();
            playbackController.mainHandler.removeCallbacksAndMessages(null);
            playbackController.reportProgress(true);
            playbackController.keepScreenOn(false);
            // The player is detached from its PlayerView before release, and the field is nulled
            // even if release throws.
            if (playbackController.exoPlayer != null) {
                try {
                    PlayerView view = playbackController.playerView;
                    if (view != null) {
                        view.setPlayer(null);
                    }
                    playbackController.exoPlayer.release();
                } catch (Exception ignored) {}
                playbackController.exoPlayer = null;
            }
            // shutdown, unlike the shutdownNow used for the dialog executors, still lets tasks
            // already submitted to this executor run.
            playbackController.executor.shutdown();
        }
        if (bridge != null) bridge.shutdown();

        // ── تنظيف WebView ──
        if (webView != null) {
            try {
                // The view leaves the layout and loses its script interface before destroy; the
                // field is then nulled so key dispatch and trim-memory calls skip it.
                rootLayout.removeView(webView);
                webView.removeJavascriptInterface("AdeemBridge");
                webView.destroy();
            } catch (Exception e) {
            }
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // ── إيقاف مربع التحقق عند إخفاء الـ Activity ──
        if (dialogHelper != null) {
            // Only the periodic check and retry callbacks are removed here; the executors stay
            // alive, so onResume can restart the check.
            dialogHelper.visible = false;
            dialogHelper.handler.removeCallbacks(dialogHelper.timeoutRunnable);
            dialogHelper.handler.removeCallbacks(dialogHelper.retryRunnable);
            Dialog status = dialogHelper.errorDialog;
            if (status != null) {
                status.dismiss();
                dialogHelper.errorDialog = null;
            }
        }
        // Cleared so onResume re-hides the system bars, which the system may show again while the
        // Activity is in the background.
        uiHidden = false;
        if (introOverlay != null && !introOverlay.released && introOverlay.container.getVisibility() == View.VISIBLE) {
            introOverlay.overlayView.suspended = true;
        }

        if (playbackController != null) {
            playbackController.paused = true;
            // reconnectPending is worked out before setPlayWhenReady(false) below, because after
            // that isPlaying() would always be false. A pending retry also counts, so a stream
            // that was mid-retry resumes too.
            ExoPlayer player = playbackController.exoPlayer;
            // remember whether playback should continue on return
            playbackController.reconnectPending = player != null && playbackController.itemJson != null
                    && (player.isPlaying() || playbackController.reconnectTask != null);
            playbackController.cancelReconnect();
            playbackController.mainHandler.removeCallbacks(playbackController.positionTick);
            if (playbackController.exoPlayer != null) {
                playbackController.reportProgress(true);
                // Progress is saved before playback stops, so the position recorded is the one the
                // user left at.
                playbackController.exoPlayer.setPlayWhenReady(false);
            }
            playbackController.keepScreenOn(false);
        }

        if (webView != null) webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // ── resume the pending device check ──
        if (dialogHelper != null) {
            // visible is set before the check restarts, since onPause cleared it; the status
            // dialog is shown again only when a check was in progress and the controller is not
            // destroyed.
            dialogHelper.visible = true;
            if (dialogHelper.checking && !dialogHelper.destroyed) {
                dialogHelper.showOverlay("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642",
                        "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0644\u062c\u0647\u0627\u0632.",
                        false, false, null);
                dialogHelper.requestCheck(null, false);
            }
        }
        // Passes false, so the bars are hidden only if uiHidden was cleared, as onPause does.
        hideSystemUi(false);
        if (introOverlay != null && !introOverlay.released && introOverlay.container.getVisibility() == View.VISIBLE) {
            OverlayView overlayView = introOverlay.overlayView;
            overlayView.suspended = false;
            overlayView.invalidate();
        }

        if (webView != null) webView.onResume();
        // Playback is handled here only while the device-check dialog is not showing; otherwise
        // paused and reconnectPending keep their onPause values.
        if (playbackController != null && !isDeviceCheckShowing()) {
            PlayerController controller = playbackController;
            Handler handler = controller.mainHandler;
            controller.paused = false;
            ExoPlayer player = controller.exoPlayer;
            if (player != null && controller.itemJson != null) {
                // In any other state play-when-ready is enough; an idle or ended player needs the
                // stream rebuilt instead. Example: a film that stopped at 95000 ms restarts at
                // 95000 ms, while a "live" item always restarts at 0.
                if (controller.reconnectPending) {
                    if (player.getPlaybackState() != Player.STATE_IDLE && controller.exoPlayer.getPlaybackState() != Player.STATE_ENDED) {
                        controller.exoPlayer.setPlayWhenReady(true);
                    } else {
                        long position = !"live".equals(controller.itemJson.optString("type"))
                                ? Math.max(0L, controller.exoPlayer.getCurrentPosition())
                                : 0L;
                        controller.startPlayback(controller.itemJson.optString("streamUrl"), position,
                                controller.profileStore.getPlayerSettings());
                    }
                }
                // The old ticker is removed first so only one progress ticker is ever queued; it
                // then fires 1000 ms later.
                handler.removeCallbacks(controller.positionTick);
                handler.postDelayed(controller.positionTick, 1000L);
            }
            controller.reconnectPending = false;
        }
    }


    // ══════════════════════════════════════════════════════════════
    //  MEMORY MANAGEMENT
    // ══════════════════════════════════════════════════════════════

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // مسح ذاكرة التخزين المؤقت للصور والكتالوج عند انخفاض الذاكرة
        if (dependencies != null && level >= TRIM_MEMORY_RUNNING_LOW) {
            dependencies.imageStore.memoryCache.evictAll();
            // Runs for TRIM_MEMORY_RUNNING_LOW and every higher level, such as UI_HIDDEN or
            // background levels; the image memory cache is emptied and the catalog repository, if
            // built, trims itself.
            CatalogRepository repository = dependencies.iptvCatalog.repository;
            if (repository != null) {
                repository.clearCache();
            }
        }

        // clearCache(false) drops only the web view's in-memory cache and keeps its disk files;
        // the destroyed check keeps it away from a web view that has been torn down.
        if (level >= TRIM_MEMORY_RUNNING_LOW && webView != null && !webView.destroyed) {
            // مسح ذاكرة التخزين المؤقت للـ WebView
            try { webView.clearCache(false); } catch (Throwable t) { }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  HAS FOCUS CHANGED
    // ══════════════════════════════════════════════════════════════

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are re-hidden only when focus comes back, for example after a dialog closes; losing
        // focus changes nothing.
        if (hasFocus) {
            hideSystemUi(false); // only on focus change
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  HELPERS
    // ══════════════════════════════════════════════════════════════

    public final boolean isDeviceCheckShowing() {
        return dialogHelper != null && dialogHelper.overlay != null;
    }

    public boolean isDeviceActivated() {
        return dialogHelper != null && dialogHelper.deviceActivated;
    }

    public final void onPlayerEvent(JSONObject data) {
        if (playerViewModel != null) {
            // Only "state" events change the ViewModel; every event, whatever its name, is still
            // pushed to the bridge below.
            String event = data.optString("event");
            if ("state".equals(event)) {
                String state = data.optString("state", "idle");
                // A missing itemId or type keeps the current value. Example:
                // {"event":"state","state":"playing"} sets state to "playing" and leaves itemId
                // and type untouched; a missing state becomes "idle".
                String itemId = data.optString("itemId", null);
                String type = data.optString("type", null);
                MutableStateFlow<PlayerState> stateFlow = playerViewModel.state;
                PlayerState current;
                String newItemId;
                String newType;
                // Compare-and-set loop: if another thread changes the state between getValue and
                // compareAndSet, the copy is rebuilt from the fresh value and tried again, so no
                // concurrent update is lost.
                do {
                    current = stateFlow.getValue();
                    newItemId = itemId == null ? current.itemId : itemId;
                    newType = type == null ? current.type : type;
                    // mask 483: only state, itemId and type are replaced
                } while (!stateFlow.compareAndSet(current,
                        PlayerState.copy(current, false, false, state, newItemId, newType, 0, null, false, 0, 483)));
            }
        }

        // Runs even when the ViewModel is null, so the page still gets player events.
        if (bridge != null) {
            bridge.pushEvent("player", data);
        }
    }

    public final void setPlayerTransparent(boolean transparent) {
        if (playerViewModel != null) {
            MutableStateFlow<PlayerState> stateFlow = playerViewModel.state;
            PlayerState current;
            String prevState;
            do {
                current = stateFlow.getValue();
                // Turning transparency on keeps the current state string; turning it off resets it
                // to "idle". Example: "playing" with transparent=false becomes "idle".
                prevState = transparent
                        ? current.state
                        : "idle";
                // mask 505: only playerActive and state are replaced
            } while (!stateFlow.compareAndSet(current,
                    PlayerState.copy(current, false, transparent, prevState, null, null, 0, null, false, 0, 505)));
        }
        // The web view's transparency follows the argument even when no ViewModel exists.
        if (webView != null) {
            webView.setTransparentForPlayer(transparent);
        }
    }

    public final void onNetworkStatus() {
        if (networkMonitor != null) {
            JSONObject status = networkMonitor.latestStatus();
            if (playerViewModel != null) {
                // A status without an "online" key is treated as online.
                boolean online = status.optBoolean("online", true);
                MutableStateFlow<PlayerState> stateFlow = playerViewModel.state;
                PlayerState current;
                do {
                    current = stateFlow.getValue();
                    // mask 510: only online is replaced
                } while (!stateFlow.compareAndSet(current,
                        PlayerState.copy(current, online, false, null, null, null, 0, null, false, 0, 510)));
            }
            // The status is pushed to the page whether or not the ViewModel exists; with no
            // NetworkMonitor nothing happens at all.
            if (bridge != null) {
                bridge.pushEvent("network", status);
            }
        }
    }
}
