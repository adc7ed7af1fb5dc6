/*
 * Carries a progress value to an UpdateDialogController's progress dialog when run; only index 2
 * acts, and nothing happens while no dialog is set.
 */
package unnamed;

public final class ProgressRunnable implements Runnable {

    public final int value;
    public final int index;
    public final Object target;

    public ProgressRunnable(int value, int index, Object target) {
        this.value = value;
        this.index = index;
        this.target = target;
    }

    @Override
    public void run() {
        switch (index) {
            case 2: {
                UpdateDialogController controller = (UpdateDialogController) target;
                // UpdateTask nulls progressDialog when a download ends, so a late update posted
                // after that is dropped here.
                if (controller.progressDialog != null) controller.progressDialog.setProgress(value);
                break;
            }
        }
    }
}
