/*
 * Keeps one LaunchProfileStore per selected document tree, keyed by the tree URI string in a map
 * guarded by LOCK. prepare must run first for a tree: it builds or reloads that tree's store on
 * the single IO thread and waits until the file is written. Readers take the profile from the
 * activity's launch intent when it carries one tagged with the current tree, else from the store,
 * else from the old shared preferences. applySession hands the saved profile to the game through
 * intent extras, and the setters change the store in memory and write it on the IO thread.
 */
package org.wa2.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Loads the selected tree's launcher profile for the game and the launcher UI. */
final class LaunchSettings {
    /**
     * Name of the configuration file inside the selected tree, read and replaced through
     * GameDocuments.
     */
    static final String FILE = "native-launcher.wa2cfg";
    /**
     * Intent extra holding the encoded profile bytes; SESSION_TREE holds the tree key they belong
     * to, so session() can reject a profile meant for another tree.
     */
    private static final String SESSION = "wa2.launch-profile";
    private static final String SESSION_TREE = "wa2.launch-tree";
    private static final Object LOCK = new Object();
    /**
     * Filled only by prepare, on the IO thread; other threads read it under LOCK.
     */
    private static final Map<String, LaunchProfileStore> profiles = new HashMap<>();
    /** Single background thread that reads and writes the configuration file. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(job -> new Thread(() -> {
        // The priority is set inside the worker's own run, so it applies to the worker thread.
        // With one thread, prepare jobs and flushes run one at a time in submission order.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        job.run();
    }, "WA2 launcher configuration"));

    private LaunchSettings() {}

    private static LaunchProfile previous(Context c) {
        // Builds a profile from the older shared-preference settings.
        SharedPreferences preferences = c.getSharedPreferences("launcher", Activity.MODE_PRIVATE);
        // Chinese subtitles are always on and the menu is never hidden. With all old defaults this
        // gives CHINESE_SUBTITLES | FPS | LONG_PRESS.
        return new LaunchProfile(LaunchProfile.CHINESE_SUBTITLES
                | (preferences.getBoolean("show-fps", true) ? LaunchProfile.FPS : 0)
                | (preferences.getBoolean("long-press-fast-forward", true)
                        ? LaunchProfile.LONG_PRESS : 0)
                | (preferences.getBoolean("test-mode", false) ? LaunchProfile.TEST_MODE : 0));
    }

    /**
     * The selected tree URI as text, or null when none is selected; it is both the map key and the
     * value put in SESSION_TREE.
     */
    private static String key(Context c) {
        Uri tree = ResourceDirectory.selectedTree(c);
        return tree == null ? null : tree.toString();
    }

    /**
     * Null when no tree is selected or prepare has not yet finished for the selected tree.
     */
    private static LaunchProfileStore store(Context c) {
        synchronized (LOCK) {
            return profiles.get(key(c));
        }
    }

    private static LaunchProfile session(Context c) {
        // Only a Wa2Activity is read for launch extras; any other context falls through to the
        // store.
        if (!(c instanceof Wa2Activity)) return null;
        Intent intent = ((Activity) c).getIntent();
        String tree = key(c);
        // A missing intent, no selected tree, or a profile tagged with a different tree all yield
        // null.
        if (intent == null || tree == null || !tree.equals(intent.getStringExtra(SESSION_TREE))) {
            return null;
        }
        try {
            return LaunchProfile.decode(intent.getByteArrayExtra(SESSION));
        } catch (IOException ignored) {
            return null;
        }
    }

    /** True when the launching intent carries a readable profile for the selected tree. */
    static boolean sessionValid(Activity activity) {
        return session(activity) != null;
    }

    /** Copies the saved profile of the selected tree into the game's launch intent. */
    static void applySession(Context c, Intent intent) {
        LaunchProfileStore store = store(c);
        String tree = key(c);
        // A dirty store has unwritten changes, so the game never receives a profile that differs
        // from the file; the caller must handle the exception.
        if (store == null || tree == null || store.dirty()) {
            throw new IllegalStateException("Launcher settings are not saved in the selected game directory");
        }
        intent.putExtra(SESSION, store.current().encode());
        intent.putExtra(SESSION_TREE, tree);
    }

    /**
     * Precedence is intent session, then stored profile, then previous(c). Each getter below calls
     * this, so every read checks the intent and the map again.
     */
    private static LaunchProfile profile(Context c) {
        LaunchProfile session = session(c);
        if (session != null) return session;
        LaunchProfileStore stored = store(c);
        return stored == null ? previous(c) : stored.current();
    }

    static boolean showFps(Context c) {
        return profile(c).enabled(LaunchProfile.FPS);
    }

    static boolean longPressFastForward(Context c) {
        return profile(c).enabled(LaunchProfile.LONG_PRESS);
    }

    static boolean testMode(Context c) {
        return profile(c).enabled(LaunchProfile.TEST_MODE);
    }

    static boolean chineseSubtitles(Context c) {
        return profile(c).enabled(LaunchProfile.CHINESE_SUBTITLES);
    }

    static boolean showMenu(Context c) {
        // HIDE_MENU stores the menu as hidden, so it is inverted here and in setShowMenu.
        return !profile(c).enabled(LaunchProfile.HIDE_MENU);
    }

    static int language(Context c) {
        return profile(c).language;
    }

    static String languageLabel(Context c) {
        return profile(c).languageLabel();
    }

    static String script(Context c) {
        return profile(c).scriptLocation();
    }

    static String font(Context c) {
        return profile(c).fontLocation();
    }

    static String subtitle(Context c) {
        return profile(c).subtitle;
    }

    static String[] gameArguments(Context c) {
        return profile(c).gameArguments();
    }

    /** True while a changed value has not been written yet. */
    static boolean saving(Context c) {
        LaunchProfileStore store = store(c);
        return store != null && store.dirty();
    }

    /**
     * Loads the tree's configuration on the IO thread and waits until it has
     * been written; must not be called on the UI thread.
     */
    static void prepare(Context c, Uri tree, boolean importLegacy) throws IOException {
        // prepare blocks on the IO thread's result, so calling it on the main looper thread is
        // refused up front.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("Launcher storage must run off the UI thread");
        }
        // The store built here stays in the static map, so it captures the application context
        // rather than c.
        Context app = c.getApplicationContext();
        String treeKey = tree.toString();
        try {
            // The job joins the same queue as the setters' flushes, so it runs after writes
            // already queued; get() blocks the caller until it ends.
            IO.submit(() -> {
                LaunchProfileStore store;
                synchronized (LOCK) {
                    store = profiles.get(treeKey);
                }
                if (store == null) {
                    GameDocuments documents = new GameDocuments(
                            app.getContentResolver(), tree);
                    LaunchProfileStore.Storage storage = new LaunchProfileStore.Storage() {
                        @Override
                        public byte[] read() throws IOException {
                            int fd = documents.open(FILE);
                            // A negative descriptor means the file could not be opened, and read
                            // reports it as null.
                            if (fd < 0) return null;
                            // AutoCloseInputStream takes ownership of the descriptor, so it is
                            // closed on every exit, including the exceptions below.
                            try (FileInputStream in = new ParcelFileDescriptor
                                    .AutoCloseInputStream(ParcelFileDescriptor.adoptFd(fd))) {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                // Reading stops with an error as soon as the total passes
                                // MAX_BYTES: after exactly MAX_BYTES bytes, even one more byte
                                // throws.
                                byte[] bytes = new byte[LaunchProfile.MAX_BYTES + 1];
                                for (;;) {
                                    int got = in.read(bytes, 0, bytes.length);
                                    if (got < 0) return output.toByteArray();
                                    // A zero-byte read into a non-empty buffer is treated as an
                                    // error instead of looping forever.
                                    if (got == 0) throw new IOException("Short launcher configuration read");
                                    if (output.size() + got > LaunchProfile.MAX_BYTES) {
                                        throw new IOException("Launcher configuration exceeds its size bound");
                                    }
                                    output.write(bytes, 0, got);
                                }
                            }
                        }

                        @Override
                        public void replace(byte[] bytes) throws IOException {
                            // The whole file content is replaced with the given bytes.
                            documents.replace(FILE, ByteBuffer.wrap(bytes));
                        }
                    };
                    store = new LaunchProfileStore(storage,
                            importLegacy ? previous(app) : LaunchProfile.defaults());
                } else {
                    // Write pending changes before reloading from storage.
                    store.flush();
                    store.reload();
                }
                // Flushing here, for a new or a reloaded store, makes prepare return only once the
                // file holds the store's current profile.
                store.flush();
                synchronized (LOCK) {
                    // The store is published only after a successful flush; if it throws, a newly
                    // built store never enters the map.
                    profiles.put(treeKey, store);
                }
                return null;
            }).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Launcher configuration interrupted", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An IOException from the job reaches the caller unchanged; anything else is wrapped
            // with it as the cause.
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("Cannot access launcher configuration", cause);
        }
    }

    /**
     * done may run on the caller's thread (no store, or store.set returns false so nothing is
     * queued) or later on the IO thread after a write.
     */
    private static void set(Context c, int bit, boolean value, Consumer<String> done) {
        LaunchProfileStore store = store(c);
        // With no prepared store, done gets a Chinese message asking the user to select and check
        // the game folder first.
        if (store == null) { done.accept("请先选择并检查游戏文件夹。"); return; }
        if (!store.set(bit, value)) { done.accept(null); return; }
        IO.execute(() -> {
            String error;
            try {
                store.flush();
                error = null;
            } catch (IOException | RuntimeException e) {
                String message = e.getMessage();
                error = message == null ? "无法保存启动配置" : message;
            }
            // Runs on the IO thread, so any UI work in done has to be posted to the main thread.
            done.accept(error);
        });
    }

    // The setters below change the profile in memory, write it on the IO
    // thread and report the error message, or null on success.
    static void setShowFps(Context c, boolean value, Consumer<String> done) {
        set(c, LaunchProfile.FPS, value, done);
    }

    static void setLongPressFastForward(Context c, boolean value, Consumer<String> done) {
        set(c, LaunchProfile.LONG_PRESS, value, done);
    }

    static void setTestMode(Context c, boolean value, Consumer<String> done) {
        set(c, LaunchProfile.TEST_MODE, value, done);
    }

    static void setChineseSubtitles(Context c, boolean value, Consumer<String> done) {
        set(c, LaunchProfile.CHINESE_SUBTITLES, value, done);
    }

    static void setShowMenu(Context c, boolean value, Consumer<String> done) {
        set(c, LaunchProfile.HIDE_MENU, !value, done);
    }

    /**
     * Same flow as set, but the language goes through store.setLanguage and a failure without a
     * message gets its own Chinese fallback text.
     */
    static void setLanguage(Context c, int value, Consumer<String> done) {
        LaunchProfileStore store = store(c);
        if (store == null) { done.accept("请先选择并检查游戏文件夹。"); return; }
        if (!store.setLanguage(value)) { done.accept(null); return; }
        IO.execute(() -> {
            String error;
            try {
                store.flush();
                error = null;
            } catch (IOException | RuntimeException e) {
                String message = e.getMessage();
                error = message == null ? "无法保存游戏语言" : message;
            }
            done.accept(error);
        });
    }

    /**
     * Same flow as set; the subtitle URI string is handed to store.setSubtitle as given, with its
     * own Chinese fallback text on failure.
     */
    static void setSubtitle(Context c, String uri, Consumer<String> done) {
        LaunchProfileStore store = store(c);
        if (store == null) { done.accept("请先选择并检查游戏文件夹。"); return; }
        if (!store.setSubtitle(uri)) { done.accept(null); return; }
        IO.execute(() -> {
            String error;
            try {
                store.flush();
                error = null;
            } catch (IOException | RuntimeException e) {
                String message = e.getMessage();
                error = message == null ? "无法保存字幕文件选择" : message;
            }
            done.accept(error);
        });
    }
}
