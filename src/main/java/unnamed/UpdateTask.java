/*
 * Runs the update's download and install steps for UpdateDialogController, picked by index. Index
 * 0 calls downloadUpdate, passing itself, and posts index 2 to the controller's handler with
 * either the returned file or the thrown error. Index 1 installs a file already downloaded, or
 * else starts a new download. Index 2 resets the progress state, then either opens the package
 * installer on the file or shows the error as status text and in a dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import io.deem.cinema.CinemaActivity;

import java.io.File;

import org.json.JSONObject;

public final class UpdateTask implements Runnable {

    public final UpdateDialogController owner;
    public final Object arg;
    public final int index;

    public UpdateTask(UpdateDialogController owner, Object arg, int index) {
        this.owner = owner;
        this.arg = arg;
        this.index = index;
    }

    @Override
    public void run() {
        switch (index) {
            case 0: {
                Object result;
                try {
                    result = owner.deviceStore.downloadUpdate((JSONObject) arg, this);
                } catch (Throwable t) {
                    // Catching Throwable turns any failure, errors included, into the result, so
                    // index 2 always runs and clears the dialog and the installing flag.
                    result = t;
                }
                owner.handler.post(new UpdateTask(owner, result, 2));
                break;
            }
            case 1:
                // isFile also catches a file deleted since it was downloaded; then a fresh
                // download starts.
                if (owner.downloadedFile != null && owner.downloadedFile.isFile()) {
                    install(owner.downloadedFile);
                } else {
                    owner.startDownload((JSONObject) arg);
                }
                break;
            case 2: {
                // installing and the dialog are reset before the destroyed check, so they are
                // cleared even when nothing else is shown.
                owner.installing = false;
                if (owner.progressDialog != null) {
                    owner.progressDialog.dismiss();
                    owner.progressDialog = null;
                }
                if (owner.destroyed) break;
                if (arg instanceof File) {
                    owner.downloadedFile = (File) arg;
                    install(owner.downloadedFile);
                    break;
                }
                // An UpdateException carries its own message; any other throwable, or a non-file
                // result, falls back to the fixed U11 text.
                String message = arg instanceof UpdateException
                        ? ((UpdateException) arg).getMessage()
                        : "U11: انقطع التنزيل أو تعذر الاتصال أو الحفظ";
                if (owner.statusText != null) owner.statusText.setText(message);
                owner.errorDialog = new AlertDialog.Builder(owner.activity)
                        .setTitle("تعذر تحديث التطبيق")
                        .setMessage(message)
                        .setPositiveButton("حسناً", null)
                        .show();
                break;
            }
        }
    }

    private void install(File apk) {
        CinemaActivity activity = owner.activity;
        try {
            // The authority is the package name plus .updates and must match a declared
            // FileProvider, or getUriForFile throws IllegalArgumentException and the toast below
            // is shown.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "تعذر فتح مثبّت الحزم", Toast.LENGTH_LONG).show();
        }
    }
}
