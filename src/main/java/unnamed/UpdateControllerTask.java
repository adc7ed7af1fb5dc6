/*
 * Posted actions for an UpdateDialogController: 0 and 1 rerun the check tagged retry or timeout, 3
 * and 4 run a manual check with its flag true, 2 shows an overlay with fixed Arabic text, and 5
 * sets the status label when it exists.
 */
package unnamed;

public final class UpdateControllerTask implements Runnable {

    public final UpdateDialogController owner;
    public final int index;

    public UpdateControllerTask(UpdateDialogController owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        switch (index) {
            case 0:
                owner.requestCheck("retry", false);
                break;
            case 1:
                owner.requestCheck("timeout", false);
                break;
            case 2:
                owner.showOverlay("دعوة جديدة", "أدخل رمز الدعوة الجديد المكوّن من 6 أرقام.", true, false, null);
                break;
            case 3:
            case 4:
                owner.requestCheck("manual", true);
                break;
            case 5:
                if (owner.statusText != null) owner.statusText.setText("جارٍ التحقق من صلاحية الجهاز…");
                break;
        }
    }
}
