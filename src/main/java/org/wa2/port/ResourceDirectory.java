package org.wa2.port;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The selected game folder: its grant, its archives and the storage that the engine reads and writes. */
public final class ResourceDirectory {
    private static final String PREFERENCES = "launcher";
    private static final String TREE = "resource-tree";
    private static Uri preparedTree;
    private static GameDocuments documents;
    private static ArchiveNames<GameDocuments.Entry> archives = new ArchiveNames<>();

    private ResourceDirectory() {}

    static Uri selectedTree(Context context) {
        String tree = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(TREE, null);
        return tree == null ? null : Uri.parse(tree);
    }

    /**
     * Runs off the UI thread. Takes the picker's persistable grant, registers the archives at the
     * folder's root and in its IC folder, and keeps the folder for the launcher and the game.
     */
    static int prepareSelection(Context context, Uri tree, int flags) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("Game folder must be prepared off the UI thread");
        }
        int access = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
            context.getContentResolver().takePersistableUriPermission(tree, flags & access);
        }
        boolean granted = false;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            granted |= permission.getUri().equals(tree) && permission.isReadPermission()
                    && permission.isWritePermission();
        }
        if (!granted) throw new IOException("No read and write access to the game folder");
        GameDocuments folder = new GameDocuments(context.getContentResolver(), tree);
        ArchiveNames<GameDocuments.Entry> found = new ArchiveNames<>();
        register(found, folder.list(), "");
        List<GameDocuments.Entry> chapter = folder.list("IC");
        if (chapter != null) register(found, chapter, "IC/");
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(TREE, tree.toString()).commit();
        synchronized (ResourceDirectory.class) {
            preparedTree = tree;
            documents = folder;
            archives = found;
        }
        return found.size();
    }

    private static void register(ArchiveNames<GameDocuments.Entry> names, List<GameDocuments.Entry> entries,
                                 String prefix) throws IOException {
        for (GameDocuments.Entry entry : entries) {
            if (!entry.directory && entry.name.toLowerCase(Locale.ROOT).endsWith(".pak")) {
                names.add(prefix + entry.name, entry);
            }
        }
    }

    static synchronized void validatePreparedSelection(Context context) throws IOException {
        if (preparedTree == null || !preparedTree.equals(selectedTree(context))) {
            throw new IOException("The game folder is not prepared");
        }
        if (archives.size() == 0) throw new IOException("The game folder holds no PAK archive");
    }

    private static synchronized GameDocuments documents() throws IOException {
        if (documents == null) throw new IOException("The game folder is not prepared");
        return documents;
    }

    private static int read(String[] parts) throws IOException {
        return documents().open(String.join("/", parts));
    }

    private static void write(String[] parts, ByteBuffer data) throws IOException {
        documents().replace(String.join("/", parts), data);
    }

    /** Opens an archive by name, "IC/" names included; a detached descriptor. */
    public static int openArchive(String name) throws IOException {
        GameDocuments.Entry entry;
        synchronized (ResourceDirectory.class) {
            entry = archives.get(name);
        }
        return documents().open(entry);
    }

    /** Opens a loose resource file; a detached descriptor, or -1 when it is absent. */
    public static int openResource(String path) throws IOException {
        return read(LooseResourcePath.parts(path, false));
    }

    /** The folded names of a loose resource folder's entries, or null when it is absent. */
    public static String[] resourceFolder(String path) throws IOException {
        List<GameDocuments.Entry> entries = documents().list(LooseResourcePath.parts(path, true));
        if (entries == null) return null;
        ArrayList<String> names = new ArrayList<>();
        for (GameDocuments.Entry entry : entries) names.add(LooseResourcePath.fold(entry.name));
        String[] result = names.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    /** Opens up to 16 loose resource files at once; -1 where one can't be opened. */
    public static int[] openResources(String[] paths) throws IOException {
        return DocumentReadBatch.open(paths.length, new DocumentReadBatch.Opener() {
            @Override
            public int open(int index) throws IOException {
                return openResource(paths[index]);
            }

            @Override
            public void close(int handle) {
                try {
                    ParcelFileDescriptor.adoptFd(handle).close();
                } catch (IOException ignored) {}
            }
        });
    }

    /** Reads a save or configuration file of the folder; -1 when it is absent. */
    public static int openStorage(String name) throws IOException {
        return read(CompatibleStoragePath.parts(name, false));
    }

    public static void replaceStorage(String name, ByteBuffer data) throws IOException {
        write(CompatibleStoragePath.parts(name, false), data);
    }

    /** Creates a storage folder and each missing one above it, each checked as a folder. */
    public static void createStorageFolder(String name) throws IOException {
        documents().folder(String.join("/", CompatibleStoragePath.parts(name, true)));
    }

    public static int openLegacySave(String path) throws IOException {
        return read(LegacySavePath.parts(path));
    }

    public static void replaceLegacySave(String path, ByteBuffer data) throws IOException {
        write(LegacySavePath.parts(path), data);
    }

    public static int openLegacySettings(String path) throws IOException {
        return read(LegacySettingsPath.parts(path));
    }

    public static void replaceLegacySettings(String path, ByteBuffer data) throws IOException {
        write(LegacySettingsPath.parts(path), data);
    }
}
