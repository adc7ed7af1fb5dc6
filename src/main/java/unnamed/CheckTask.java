/*
 * Checks the device with the management server and applies the answer to an
 * UpdateDialogController, using one Runnable that runs twice. The first run, while checked is
 * false, may post a pending UpdateControllerTask, makes the blocking request with the stored
 * activation token, and keeps either the reply or the failure. It then posts itself to
 * owner.handler, so the second run applies the result there. A reply marks the device activated
 * and either shows the required-update overlay or hides the overlay and arms a recheck. A failure
 * picks an overlay from the HTTP status or the exception type. A queued recheck starts last.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;

import io.deem.cinema.CinemaActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckTask implements Runnable {

    /**
     * 30 000 ms, the retry delay after a network or JSON failure.
     */
    public static final long RETRY_DELAY_MS = 30_000L;
    /**
     * 60 × 60 000 ms = 3 600 000 ms, one hour until the next check after a reply with no update.
     */
    public static final long RECHECK_INTERVAL_MS = 60L * 60_000L;

    public final UpdateDialogController owner;
    public final String reason;
    public final boolean showPending;

    /**
     * Selects which phase run() performs. reply and failure are written in the first phase and
     * read in the second. A null reply with no failure falls through to the enrollment overlay.
     */
    public boolean checked;
    public JSONObject reply;
    public Throwable failure;

    public CheckTask(UpdateDialogController owner, String reason, boolean showPending) {
        this.owner = owner;
        this.reason = reason;
        this.showPending = showPending;
    }

    @Override
    public void run() {
        if (!checked) {
            // Posted before the blocking request, so the pending state reaches the handler ahead
            // of the result.
            if (showPending) owner.handler.post(new UpdateControllerTask(owner, 5));
            try {
                reply = owner.deviceStore.requestUpdateCheck(owner.deviceStore.loadActivationToken());
            } catch (Throwable t) {
                failure = t;
            }
            checked = true;
            owner.handler.post(this);
            return;
        }

        // Cleared before the destroyed check, so the flag is reset even after the controller is
        // destroyed.
        owner.checkInProgress = false;
        if (owner.destroyed) return;

        if (reply != null) {
            owner.deviceActivated = true;
            owner.lastCheckTime = SystemClock.elapsedRealtime();
            JSONObject update = reply.optJSONObject("update");
            if (update != null) {
                owner.pendingUpdate = update;
                owner.showOverlay("تحديث مطلوب", "يتوفر إصدار جديد (" + update.optLong("versionCode") + "). نزّله وثبّته للمتابعة.", false, false, update);
            } else {
                hideOverlay();
            }
        } else {
            owner.deviceActivated = false;
            // Non-HTTP failures count as status 0. HttpStatusException(500) is an IOException, so
            // it falls through to the retry branch.
            int status = failure instanceof HttpStatusException ? ((HttpStatusException) failure).code : 0;
            if (status == 401 || status == 403) {
                owner.showOverlay("تم إيقاف تفعيل الجهاز", "رفض خادم الإدارة هذا الجهاز (HTTP " + status + "). أدخل دعوة جديدة.", false, true, null);
            } else if (failure instanceof IOException || failure instanceof JSONException) {
                owner.showOverlay("تعذر التحقق من الجهاز", "تعذر الاتصال بخادم الإدارة. ستُعاد المحاولة تلقائياً.", false, false, null);
                owner.scheduleRetry(RETRY_DELAY_MS);
            } else {
                owner.showOverlay("تفعيل الجهاز", "أدخل رمز الدعوة المكوّن من 6 أرقام لتسجيل هذا الجهاز.", true, false, null);
            }
        }

        // Both flags are read and cleared before requestCheck, so that call starts with an empty
        // queue.
        if (owner.recheckQueued) {
            boolean force = owner.forceQueued;
            owner.recheckQueued = false;
            owner.forceQueued = false;
            owner.requestCheck("queued", force);
        }
    }

    private void hideOverlay() {
        if (owner.errorDialog != null) {
            owner.errorDialog.dismiss();
            owner.errorDialog = null;
        }
        if (owner.overlay != null) {
            owner.container.removeView(owner.overlay);
            owner.overlay = null;
            owner.statusText = null;
        }
        CinemaActivity a = owner.host.activity;
        if (a.pendingRestore) {
            a.pendingRestore = false;
            if (a.webView != null) {
                a.webView.setVisibility(View.VISIBLE);
                a.webView.requestFocus();
            }
        }
        // removeCallbacks first leaves only one pending timeoutRunnable, due one hour from now.
        owner.retryArmed = true;
        owner.retryDeadline = SystemClock.elapsedRealtime() + RECHECK_INTERVAL_MS;
        owner.handler.removeCallbacks(owner.timeoutRunnable);
        owner.handler.postDelayed(owner.timeoutRunnable, RECHECK_INTERVAL_MS);
    }
}
