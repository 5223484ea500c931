/*
 * Shows a dialog with the app version and the failure text from the "message" extra, and lets the
 * user copy both to the clipboard. The activity finishes when the user taps Exit or cancels the
 * dialog.
 */
package org.wa2.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

public final class FailureActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String detail = getIntent().getStringExtra("message");
        String version = "unknown";
        try {
            // If the package lookup fails, the version stays "unknown".
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        String message = "WA2 " + version + "\n\n" + (detail == null ? "未知错误" : detail);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("游戏运行失败")
                .setMessage(message).setPositiveButton("退出", (closed, choice) -> finish())
                .setNeutralButton("复制错误", null)
                .setOnCancelListener(closed -> finish()).create();
        // The neutral button's click listener is replaced after the dialog is shown, so copying
        // keeps the dialog open; a listener given to the builder would close it.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(button -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // If there is no clipboard service, nothing is copied and no toast appears.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("WA2 error", message));
                        Toast.makeText(this, "错误信息已复制", Toast.LENGTH_SHORT).show();
                    }
                }));
        dialog.show();
    }
}
