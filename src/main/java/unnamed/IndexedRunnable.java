/*
 * Enrolls the device with a six-digit invitation code in three steps, each a separate run. Case 7
 * validates the code typed into an EditText. Case 8 calls enroll through checkExecutor. Case 9,
 * posted to the handler, reacts to the outcome.
 */
package unnamed;

import android.widget.EditText;

import java.io.IOException;

public final class IndexedRunnable implements Runnable {

    public final UpdateDialogController owner;
    public final int index;
    public final Object arg;

    public IndexedRunnable(UpdateDialogController owner, int index, Object arg) {
        this.owner = owner;
        this.index = index;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (index) {
            case 7: {
                String code = ((EditText) arg).getText().toString().trim();
                // The code is trimmed first, so " 123456 " passes, while "12345" or letters keep
                // the overlay open with a status message.
                if (!code.matches("[0-9]{6}")) {
                    if (owner.statusText != null) owner.statusText.setText("رمز الدعوة يتكوّن من 6 أرقام بالضبط.");
                    break;
                }
                if (owner.statusText != null) owner.statusText.setText("جارٍ تسجيل الجهاز…");
                owner.checkExecutor.execute(new IndexedRunnable(owner, 8, code));
                break;
            }
            case 8: {
                Throwable failure = null;
                try {
                    owner.deviceStore.enroll((String) arg);
                } catch (Throwable t) {
                    failure = t;
                }
                // Hands case 9 null on success, or the Throwable on failure.
                owner.handler.post(new IndexedRunnable(owner, 9, failure));
                break;
            }
            case 9: {
                if (owner.destroyed) break;
                if (arg == null) {
                    // On success a forced check follows, and its reply then decides the overlay.
                    owner.requestCheck("enroll", true);
                    break;
                }
                // HttpStatusException is tested before IOException because it is one.
                String message = arg instanceof HttpStatusException
                        ? "رفض خادم الإدارة رمز الدعوة (HTTP " + ((HttpStatusException) arg).code + ")."
                        : arg instanceof IOException
                        ? "تعذر الاتصال بخادم الإدارة."
                        : "تعذر حفظ تفعيل الجهاز.";
                owner.showOverlay("تعذر تسجيل الجهاز", message, true, false, null);
                break;
            }
        }
    }
}
