/*
 * Keeps one in-memory text record per game run and the saved copy of the last finished one. begin
 * clears the shared static builder and writes a header with the app version, Android release and
 * SDK level, device, ABIs and launch arguments; error appends fatal messages; save writes the
 * whole record to a fixed file in the app's private files folder. begin, error and save share the
 * builder under the class lock, so begin must run first for the record to describe the current
 * run. copy reads the saved file on a background thread and reports the outcome in a status view
 * back on the UI thread.
 */
package org.wa2.port;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The record of a game run, kept as the last run's diagnostics when the game exits normally. */
final class RuntimeDiagnostics {
    private static final String FILE = "last-run-diagnostics.txt";
    /**
     * A single builder that is reused and never replaced, so it is always the object the
     * synchronized methods guard.
     */
    private static final StringBuilder record = new StringBuilder();

    private RuntimeDiagnostics() {}

    static synchronized void begin(Context context, String[] arguments) {
        // Stays "unknown" when the package manager cannot find this package, so the header is
        // still written.
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Drops whatever an earlier run in the same process left, so a saved record holds one run
        // only.
        record.setLength(0);
        record.append("WA2 ").append(version)
                .append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
                .append(")\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS))
                .append("\nArguments: ").append(String.join(" ", arguments)).append('\n');
    }

    static synchronized void error(String message) {
        record.append("Fatal error: ").append(message).append('\n');
    }

    /** A failed write leaves the previous run's diagnostics. */
    static synchronized void save(Context context) {
        // Opened without append, so a successful write replaces the whole file with this run's
        // record.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE))) {
            out.write(record.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /** Reads the last run's diagnostics off the UI thread and puts them on the clipboard. */
    static void copy(Activity activity, TextView status) {
        LauncherText ui = LauncherLocale.load(activity);
        status.setText(ui.text(LauncherText.Key.READING_LOGS));
        File file = new File(activity.getFilesDir(), FILE);
        // The file is read on its own named thread, and the result or failure is copied into final
        // locals for the UI-thread lambda.
        new Thread(() -> {
            String log = null;
            String error = null;
            try {
                // A missing file leaves log null, which the UI step reports as LOG_MISSING rather
                // than as a failure.
                if (file.exists()) log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException exception) {
                // Some exceptions carry no message; toString then still gives the status line
                // something to show.
                error = exception.getMessage() == null ? exception.toString() : exception.getMessage();
            }
            final String text = log;
            final String failure = error;
            activity.runOnUiThread(() -> {
                // The activity may have closed while the file was read, so its views and clipboard
                // are left alone then.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (failure != null) {
                    status.setText(ui.text(LauncherText.Key.LOG_FAILED, failure));
                } else if (text == null) {
                    status.setText(ui.text(LauncherText.Key.LOG_MISSING));
                } else {
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("WA2 diagnostics", text));
                    status.setText(ui.text(LauncherText.Key.COPIED_LOGS));
                }
            });
        }, "WA2 diagnostics").start();
    }
}
