/*
 * Lets native code pick a file or folder and returns the result through nativeSelection. choose
 * runs on the UI thread and parses the JSON request. It then either shows an in-app folder browser
 * limited to a root directory, or starts a system open/create document intent. The host activity
 * must pass its activity result to result(). For an open, result() copies the document into an
 * app-private temporary file on a background thread and reports that file's path. For a save, it
 * reports an empty temporary file and watches it; once that file is closed after writing, its
 * contents are copied to the chosen document. The static fields activity, active and request hold
 * the one pending request; finish clears them and answers the native side.
 */
package org.wa2.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Android Storage Access Framework bridge for native file selection. */
public final class FileChooser {
    /**
     * Request code that result() uses to recognise this chooser's activity results.
     */
    private static final int DOCUMENT_REQUEST = 0x5742;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes; copy enforces this cap for both imports and exports.
     */
    private static final long MAX_DOCUMENT_BYTES = 64L * 1024L * 1024L;
    /**
     * A single low-priority thread, so document copies run one at a time and never on the UI
     * thread.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WA2 document I/O");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Keeps save observers reachable while they watch; both the I/O thread and the UI thread use
     * it, so every access synchronizes on the list.
     */
    private static final ArrayList<FileObserver> exports = new ArrayList<>();
    private static Activity activity;
    /**
     * Native handle of the pending request; 0 means nothing is pending.
     */
    private static int active;
    private static JSONObject request;
    private static AlertDialog folderDialog;

    /**
     * Must be called before choose, otherwise choose answers null at once.
     */
    public static void attach(Activity value) {
        activity = value;
    }

    /**
     * Dismisses the folder browser and answers any pending request with null before dropping the
     * activity, so the native side is not left waiting.
     */
    public static void detach() {
        if (folderDialog != null) folderDialog.dismiss();
        folderDialog = null;
        if (active != 0) nativeSelection(active, null);
        active = 0;
        request = null;
        activity = null;
    }

    /** All chooser UI starts on Android's UI thread. */
    public static void choose(int syncImpl, String json) {
        // Reads the field once, because detach may clear it at any time.
        Activity owner = activity;
        if (owner == null) {
            nativeSelection(syncImpl, null);
            return;
        }
        owner.runOnUiThread(() -> {
            try {
                // Only one request may be pending at a time; a second one is answered with null
                // and the pending one is kept.
                if (active != 0) {
                    nativeSelection(syncImpl, null);
                    return;
                }
                // Set before any parsing, so that a JSON or I/O failure below goes through fail
                // and finish(null) answers this handle.
                active = syncImpl;
                request = new JSONObject(json);
                // getBoolean and getString throw when a key is missing; the catch below turns that
                // into a failure dialog.
                if (request.getBoolean("directory")) {
                    File root = new File(request.getString("root"));
                    File initial = new File(request.getString("initial"));
                    browseFolder(root, initial);
                    return;
                }

                Intent intent = new Intent(request.getBoolean("save") ?
                        Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                if (request.getBoolean("save")) {
                    String name = request.getString("name");
                    // The extension is added only when the name has no dot: "slot1" with "sav"
                    // becomes "slot1.sav", while "a.b" stays unchanged.
                    if (name.isEmpty()) name = "wa2-save";
                    String extension = request.getString("extension");
                    if (!extension.isEmpty() && name.lastIndexOf('.') < 0) name += "." + extension;
                    intent.putExtra(Intent.EXTRA_TITLE, name);
                }
                // The outcome arrives later through result(), not here.
                owner.startActivityForResult(intent, DOCUMENT_REQUEST);
            } catch (Throwable failure) {
                fail(failure);
            }
        });
    }

    /**
     * Each navigation step builds a new dialog. Canonical paths resolve ".." and symlinks, so the
     * startsWith check keeps browsing inside root. A suggestion outside root, or one that is not a
     * directory, falls back to root.
     */
    private static void browseFolder(File root, File suggested) throws Exception {
        File base = root.getCanonicalFile();
        File current = suggested.getCanonicalFile();
        if (!current.toPath().startsWith(base.toPath()) || !current.isDirectory()) current = base;
        // listFiles returns null if the folder cannot be listed; that case is treated as empty.
        File[] entries = current.listFiles(File::isDirectory);
        if (entries == null) entries = new File[0];
        // More than 4096 subfolders throws, and the caller routes that to fail.
        if (entries.length > 4096) throw new IllegalStateException("Folder entry limit");
        Arrays.sort(entries, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        ArrayList<File> rows = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // A parent row appears only below the root, so the user can never climb above base.
        if (!current.equals(base)) {
            rows.add(current.getParentFile());
            labels.add("..（上一级）");
        }
        for (File entry : entries) {
            // Skip hidden folders.
            if (entry.getName().startsWith(".")) continue;
            rows.add(entry);
            labels.add(entry.getName());
        }

        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView path = new TextView(activity);
        path.setText(current.equals(base) ? "当前游戏目录" :
                base.toPath().relativize(current.toPath()).toString());
        path.setPadding(16, 8, 16, 8);
        body.addView(path);
        body.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 300));
        // Copied into an effectively final local so the button lambda can capture it.
        File chosen = current;
        folderDialog = new AlertDialog.Builder(activity)
                .setTitle(request.getString("title")).setView(body)
                .setPositiveButton("选择此目录", (dialog, button) -> finish(chosen.getPath()))
                .setNegativeButton(android.R.string.cancel, (dialog, button) -> finish(null))
                .setOnCancelListener(dialog -> finish(null)).create();
        // Tapping a row reopens the browser at that folder. dismiss() does not fire the cancel
        // listener, so the request stays pending across steps.
        list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                folderDialog.dismiss();
                browseFolder(base, rows.get(position));
            } catch (Throwable failure) {
                fail(failure);
            }
        });
        folderDialog.show();
    }

    /**
     * Clears the state before calling native code, so a new choose made from that call is not
     * refused as a duplicate. A zero handle is skipped, so a second finish does not answer twice.
     */
    private static void finish(String path) {
        int syncImpl = active;
        active = 0;
        request = null;
        if (syncImpl != 0) nativeSelection(syncImpl, path);
    }

    /**
     * With an activity, the request is answered with null only when the error dialog is confirmed
     * or cancelled; without one, it is answered at once.
     */
    private static void fail(Throwable failure) {
        Activity owner = activity;
        if (owner != null) owner.runOnUiThread(() -> new AlertDialog.Builder(owner)
                .setTitle("文件操作失败")
                .setMessage(failure.getMessage())
                .setPositiveButton(android.R.string.ok, (dialog, button) -> finish(null))
                .setOnCancelListener(dialog -> finish(null)).show());
        else finish(null);
    }

    /**
     * Throws as soon as the running total passes the cap, before that chunk is written. For
     * example, a source of 64 MiB plus 1 byte fails on its last read. Zero-length reads are
     * skipped.
     */
    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[65536];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) continue;
            total += read;
            if (total > MAX_DOCUMENT_BYTES) throw new IllegalStateException("Document exceeds 64 MiB");
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    /** Returns whether the request code belongs to the document chooser. */
    public static boolean result(Activity owner, int requestCode, int resultCode, Intent data) {
        // Any result with this code is claimed, even when nothing is pending, for example after
        // detach.
        if (requestCode != DOCUMENT_REQUEST) return false;
        if (active == 0) return true;
        // A cancelled chooser or a result without a URI answers null.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            finish(null);
            return true;
        }

        Uri uri = data.getData();
        // Captured now because the I/O task runs later, when the fields may already have changed.
        JSONObject job = request;
        int syncImpl = active;
        io.execute(() -> {
            try {
                File scratch = new File(owner.getFilesDir(), "selected-documents");
                if (!scratch.isDirectory() && !scratch.mkdirs())
                    throw new IllegalStateException("Cannot create selected-document folder");
                String extension = job.getString("extension");
                // Only up to 12 ASCII letters or digits are kept; anything else, such as "../x",
                // becomes "dat". An empty extension gives ".dat".
                if (!extension.matches("[A-Za-z0-9]{0,12}")) extension = "dat";
                File file = File.createTempFile("selected-", extension.isEmpty() ? ".dat" : "." + extension, scratch);
                FileObserver[] observers = new FileObserver[1];

                // For a save, the reported file starts empty; whatever is written to it is
                // exported once the file is closed.
                if (job.getBoolean("save")) {
                    Context context = owner.getApplicationContext();
                    // Once the temporary file is closed after writing, copy it to the chosen document.
                    // The observer is kept in exports so it stays reachable while watching.
                    FileObserver observer = new FileObserver(file.getPath(), FileObserver.CLOSE_WRITE) {
                        @Override
                        public void onEvent(int event, String path) {
                            // Ignores any event whose mask lacks CLOSE_WRITE.
                            if ((event & FileObserver.CLOSE_WRITE) == 0) return;
                            // The copy is queued on the I/O thread rather than run on the
                            // observer's callback thread.
                            io.execute(() -> {
                                try {
                                    // Mode "wt" truncates the target document before writing.
                                    try (InputStream in = new FileInputStream(file);
                                         OutputStream out =
                                                 context.getContentResolver().openOutputStream(uri, "wt")) {
                                        if (out == null) throw new IllegalStateException("Provider returned no output");
                                        copy(in, out);
                                    }
                                } catch (Throwable failure) {
                                    // The request was answered earlier, so an export failure only
                                    // shows a dialog.
                                    Activity ui = activity;
                                    if (ui != null) ui.runOnUiThread(() -> new AlertDialog.Builder(ui)
                                            .setTitle("导出失败")
                                            .setMessage(failure.getMessage())
                                            .setPositiveButton(android.R.string.ok, null).show());
                                } finally {
                                    // One-shot: the observer stops after the first
                                    // close-after-write, whether the copy succeeded or failed.
                                    stopWatching();
                                    synchronized (exports) {
                                        exports.remove(this);
                                    }
                                }
                            });
                        }
                    };
                    observers[0] = observer;
                    synchronized (exports) {
                        exports.add(observer);
                    }
                    observer.startWatching();
                } else {
                    // For an open, the whole document is copied before its path is reported.
                    try (InputStream in = owner.getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(file)) {
                        if (in == null) throw new IllegalStateException("Provider returned no file");
                        copy(in, out);
                    }
                }

                // If the request was answered or replaced in the meantime (active no longer
                // matches), the temporary file and any observer are discarded instead of being
                // reported.
                owner.runOnUiThread(() -> {
                    if (active == syncImpl) {
                        finish(file.getPath());
                    } else {
                        if (observers[0] != null) {
                            observers[0].stopWatching();
                            synchronized (exports) {
                                exports.remove(observers[0]);
                            }
                        }
                        file.delete();
                    }
                });
            } catch (Throwable failure) {
                // fail posts its dialog to the UI thread itself, so it is safe to call from the
                // I/O thread.
                fail(failure);
            }
        });
        return true;
    }

    private FileChooser() {}

    /**
     * A null path means the selection was cancelled or failed.
     */
    private static native void nativeSelection(int syncImpl, String path);
}
