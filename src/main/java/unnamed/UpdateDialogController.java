/*
 * Shows a full-screen right-to-left panel over the player that asks for an invite code, offers an
 * update or reports a check result, and runs the checks and downloads behind it. requestCheck
 * hands a CheckTask to one single-thread executor and merges calls that arrive while a check is
 * running into one queued recheck. startDownload opens a progress dialog and runs an UpdateTask on
 * a second executor. showOverlay rebuilds the whole panel on every call, picks one main action
 * from its flags and gives that action focus. The visible, destroyed, checking and installing
 * flags guard every entry point, so the object does nothing once it is hidden or destroyed.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.deem.cinema.CinemaActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateDialogController {

    public final CinemaActivity activity;
    public final FrameLayout container;
    public final CinemaHost host;
    /**
     * Built in the constructor from the activity; showOverlay reads the stored "id" preference
     * from it to show the device ID.
     */
    public final DeviceUpdater deviceStore;

    /**
     * Bound to the main looper, so the retry and timeout runnables posted here always run on the
     * UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checks and downloads use separate single-thread executors: checks run one after another,
     * downloads run one after another, and a check never waits behind a download.
     */
    public final ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService installExecutor = Executors.newSingleThreadExecutor();

    /**
     * Task index 1 is the runnable that showOverlay cancels; task index 0 is the one that
     * scheduleRetry posts and that requestCheck cancels.
     */
    public final UpdateControllerTask timeoutRunnable = new UpdateControllerTask(this, 1);
    public final UpdateControllerTask retryRunnable = new UpdateControllerTask(this, 0);

    public ScrollView overlay;
    public TextView statusText;
    public ProgressDialog progressDialog;
    public AlertDialog errorDialog;

    public volatile boolean visible;
    public volatile boolean destroyed;
    public volatile boolean deviceActivated;
    /**
     * Together with retryDeadline, this opens a window in which canRetryNow returns true;
     * showOverlay clears both fields.
     */
    public volatile boolean retryArmed;
    public volatile long retryDeadline;

    public boolean checking;
    public boolean installing;
    /**
     * Set when a CheckTask is dispatched; while it is true, further requests only set
     * recheckQueued and forceQueued.
     */
    public boolean checkInProgress;
    public boolean recheckQueued;
    public boolean forceQueued;

    /**
     * A file from an earlier download. When it is non-null, the update button reads "install"
     * instead of "download and install", and startDownload deletes it before it starts again.
     */
    public File downloadedFile;

    public JSONObject pendingUpdate;

    public long lastCheckTime = -1L;

    public UpdateDialogController(CinemaActivity activity, FrameLayout container, CinemaHost host) {
        this.activity = activity;
        this.container = container;
        this.host = host;
        this.deviceStore = new DeviceUpdater(activity);
    }

    /**
     * Uses elapsedRealtime, which does not jump when the wall clock changes. For example, a
     * deadline of now+5000 gives true for the next 5 seconds, and afterwards false even if the
     * window is still armed.
     */
    public final boolean canRetryNow() {
        return retryArmed && visible && !destroyed && SystemClock.elapsedRealtime() < retryDeadline;
    }

    /**
     * Does nothing unless checking is enabled, the overlay is visible and the controller is not
     * destroyed.
     */
    public final void requestCheck(String reason, boolean showPending) {
        if (!checking || !visible || destroyed) return;

        // A check is already running: queue another one to run after it.
        if (checkInProgress) {
            recheckQueued = true;
            // OR-ing means a single queued request that wanted pending results shown is kept, even
            // if later requests pass false.
            forceQueued |= showPending;
            return;
        }

        // The flag is set before dispatch and the pending retry is removed, so a retry that was
        // already scheduled cannot start a second, overlapping check.
        checkInProgress = true;
        handler.removeCallbacks(retryRunnable);

        checkExecutor.execute(new CheckTask(this, reason, showPending));
    }

    /**
     * The old callback is removed before the guard, so a hidden or destroyed controller keeps no
     * retry queued, and at most one retry is ever pending.
     */
    public final void scheduleRetry(long delayMs) {
        handler.removeCallbacks(retryRunnable);
        if (!visible || destroyed) return;
        handler.postDelayed(retryRunnable, delayMs);
    }

    public final void startDownload(JSONObject update) {
        // The installing flag blocks a second download while one is running.
        if (destroyed || !visible || installing) return;

        // From API 26 on, installing packages needs a per-app permission. Without it, the method
        // opens that settings screen, shows a toast if the screen can't be opened, and returns
        // without downloading, so the user has to start the download again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "اسمح بتثبيت التطبيقات من هذا المصدر في إعدادات Android", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (downloadedFile != null) {
            downloadedFile.delete();
            downloadedFile = null;
        }

        // Set before the dialog appears, so repeated clicks return early at the guard above.
        installing = true;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("تنزيل تحديث عديم TV");
        progressDialog.setMessage("جارٍ تنزيل الملف والتحقق من سلامته");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Not cancelable, so the user can't dismiss the progress dialog while the download is in
        // progress.
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (statusText != null) statusText.setText("جارٍ تنزيل التحديث والتحقق منه…");
        Toast.makeText(activity, "جارٍ تنزيل التحديث والتحقق منه", Toast.LENGTH_LONG).show();

        installExecutor.execute(new UpdateTask(this, update, 0));
    }

    public final void showOverlay(String title, String message, boolean needsCode, boolean needsNewCode, JSONObject update) {
        // Any armed retry window and any pending timeout are cleared first, because a new overlay
        // replaces the state they belonged to.
        boolean wasRetryArmed = retryArmed;
        retryArmed = false;
        retryDeadline = 0;
        handler.removeCallbacks(timeoutRunnable);

        // Hide the player and the web view behind the overlay.
        if (wasRetryArmed || overlay == null) {
            CinemaActivity a = host.activity;
            if (a.playbackController != null) a.playbackController.mainHandler.post(new TaskRunnable(a.playbackController, 9, null));
            if (a.webView != null) {
                a.pendingRestore = true;
                a.webView.setVisibility(View.INVISIBLE);
                a.webView.clearFocus();
            }
        }

        // Any error dialog still open is dismissed so it doesn't stay on top of the new panel.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // The previous panel is removed and statusText is cleared with it, because that label
        // belonged to the removed view.
        if (overlay != null) {
            container.removeView(overlay);
            overlay = null;
            statusText = null;
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF080D15);
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout outer = new LinearLayout(activity);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setGravity(Gravity.CENTER);
        outer.setPadding(dp(24), dp(20), dp(24), dp(20));
        scroll.addView(outer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(22), dp(16), dp(22), dp(16));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF121A24);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(1), 0xFFBBC5CE);
        panel.setBackground(bg);

        // The panel width is the screen width minus 48dp, clamped to 230–520dp. At density 2 on a
        // 1080px screen: max(460, 984)=984, min(1040, 984)=984px. On a 400px screen the result is
        // 460px.
        int width = Math.min(dp(520), Math.max(dp(230), activity.getResources().getDisplayMetrics().widthPixels - dp(48)));
        outer.addView(panel, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView header = createLabel("عديم TV", 30, 0xFFDCE4ED, true);
        addWithMargin(panel, header);

        TextView titleView = createLabel(title, 22, 0xFFFFFFFF, true);
        addWithMargin(panel, titleView);

        statusText = createLabel(message, 16, 0xFFD2DAE3, false);
        addWithMargin(panel, statusText);

        String deviceId = deviceStore.preferences.getString("id", "");
        if (!deviceId.isEmpty()) {
            TextView deviceText = createLabel("معرف الجهاز: " + deviceId, 12, 0xFFADB9C7, false);
            addWithMargin(panel, deviceText);
        }

        TextView focus;

        // Only one main action is shown, in this order of precedence: code entry, then new invite,
        // then update, then plain recheck. The input field accepts at most six digits, and
        // IndexedRunnable 7 receives the field so it can read the code.
        if (needsCode) {
            EditText editText = new EditText(activity);
            editText.setSingleLine(true);
            editText.setTextColor(0xFFFFFFFF);
            editText.setHintTextColor(0xFFA9B4C2);
            editText.setHint("رمز الدعوة (6 أرقام)");
            editText.setTextDirection(View.TEXT_DIRECTION_LTR);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            editText.setTextDirection(View.TEXT_DIRECTION_LTR);

            addWithMargin(panel, focus = editText);

            Button registerButton = createButton("تسجيل الجهاز", new IndexedRunnable(this, 7, editText));
            addWithMargin(panel, registerButton);
        } else if (needsNewCode) {
            Button newCodeButton = createButton("إدخال دعوة جديدة", new UpdateControllerTask(this, 2));
            addWithMargin(panel, focus = newCodeButton);
        } else if (update != null) {
            String buttonText = (downloadedFile != null) ? "تثبيت التحديث" : "تنزيل وتثبيت التحديث";
            Button updateButton = createButton(buttonText, new UpdateTask(this, update, 1));
            addWithMargin(panel, focus = updateButton);
        } else {
            Button retryButton = createButton("إعادة التحقق", new UpdateControllerTask(this, 3));
            addWithMargin(panel, focus = retryButton);
        }

        // An extra recheck button is added only when the main action is not already the recheck.
        if (update != null || needsCode || needsNewCode) {
            Button checkButton = createButton("إعادة التحقق", new UpdateControllerTask(this, 4));
            addWithMargin(panel, checkButton);
        }

        // The exit button is always present, so every variant of the panel has a way out.
        Button exitButton = createButton("خروج", new IndexedAction(12, activity));
        addWithMargin(panel, exitButton);

        overlay = scroll;
        // bringToFront keeps the overlay above the player and web view in the same container.
        container.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scroll.bringToFront();

        // Each of the four branches above assigns focus, so it is never null here.
        focus.requestFocus();
    }

    /**
     * The size is passed to TextView.setTextSize(float), which treats it as sp.
     */
    public final TextView createLabel(String text, int textSize, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(textSize);
        label.setGravity(Gravity.CENTER);

        if (bold) {
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        return label;
    }

    public final Button createButton(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(16);
        button.setFocusable(true);
        button.setMinHeight(dp(48));

        // The focused state is listed before the empty catch-all state because ColorStateList uses
        // the first state that matches; in the other order, focused buttons would never change
        // colour.
        button.setBackgroundTintList(new ColorStateList(
                new int[][] {
                        { android.R.attr.state_focused },
                        {}
                },
                new int[] {
                        0xFF8A631B,
                        0xFF7F1723
                }));

        button.setOnClickListener(new RunnableClickListener(0, action));

        return button;
    }

    /**
     * Accepts TextView, so buttons and the EditText, both subclasses, can share the same 8dp top
     * margin.
     */
    public final void addWithMargin(LinearLayout parent, TextView child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.topMargin = dp(8);
        parent.addView(child, params);
    }

    /**
     * Rounds to the nearest pixel, so at density 2.75, dp(24) is 66 and dp(1) is 3.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
