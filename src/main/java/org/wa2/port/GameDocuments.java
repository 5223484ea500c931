package org.wa2.port;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/** A selected document tree seen as files, with case-insensitive names. */
final class GameDocuments {
    static final class Entry {
        final String id;
        final String name;
        final boolean directory;

        Entry(String id, String name, boolean directory) {
            this.id = id;
            this.name = name;
            this.directory = directory;
        }
    }

    private final ContentResolver resolver;
    private final Uri tree;
    private final String root;
    private final DocumentDirectory<String, Entry> directory;

    GameDocuments(ContentResolver resolver, Uri tree) {
        this.resolver = resolver;
        this.tree = tree;
        root = DocumentsContract.getTreeDocumentId(tree);
        directory = new DocumentDirectory<>(this::children, entry -> entry.name);
    }

    private List<Entry> children(String parent) throws IOException {
        ArrayList<Entry> result = new ArrayList<>();
        try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent),
                new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                        Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) throw new IOException("Cannot list the game folder");
            while (cursor.moveToNext()) {
                result.add(new Entry(cursor.getString(0), cursor.getString(1),
                        Document.MIME_TYPE_DIR.equals(cursor.getString(2))));
            }
        }
        return result;
    }

    private Uri uri(Entry entry) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, entry.id);
    }

    /** The id of the folder that the first count parts name, or null when one is absent. */
    private String walk(String[] parts, int count) throws IOException {
        String parent = root;
        for (int i = 0; i < count; i++) {
            Entry entry = directory.path(parent).find(parts[i]);
            if (entry == null) return null;
            if (!entry.directory) throw new IOException("Not a folder: " + entry.name);
            parent = entry.id;
        }
        return parent;
    }

    /**
     * Every entry of a folder given as path parts, names that differ only in case included, or null
     * when it is absent.
     */
    synchronized List<Entry> list(String... parts) throws IOException {
        String folder = walk(parts, parts.length);
        return folder == null ? null : children(folder);
    }

    /** The document at a slash-separated path, or null when it is absent. */
    synchronized Entry find(String path) throws IOException {
        String[] parts = path.split("/");
        String parent = walk(parts, parts.length - 1);
        return parent == null ? null : directory.path(parent).find(parts[parts.length - 1]);
    }

    /** A detached descriptor of the document opened for reading. */
    int open(Entry entry) throws IOException {
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri(entry), "r")) {
            if (file == null) throw new IOException("Cannot open " + entry.name);
            return file.detachFd();
        }
    }

    /** A detached descriptor of the file opened for reading, or -1 when there is no such file. */
    int open(String path) throws IOException {
        Entry entry = find(path);
        if (entry == null) return -1;
        if (entry.directory) throw new IOException("Not a file: " + entry.name);
        return open(entry);
    }

    private synchronized Entry child(String parent, String name, boolean folder) throws IOException {
        DocumentDirectory<String, Entry>.Snapshot listing = directory.path(parent);
        Entry entry = listing.find(name);
        if (entry == null) {
            Uri created = DocumentsContract.createDocument(resolver,
                    DocumentsContract.buildDocumentUriUsingTree(tree, parent),
                    folder ? Document.MIME_TYPE_DIR : "application/octet-stream", name);
            if (created == null) throw new IOException("Cannot create " + name);
            entry = new Entry(DocumentsContract.getDocumentId(created), name, folder);
            listing.put(entry);
        }
        if (entry.directory != folder) {
            throw new IOException((folder ? "Not a folder: " : "Not a file: ") + entry.name);
        }
        return entry;
    }

    /** Creates each missing folder of a slash-separated path; returns the last one's id. */
    String folder(String path) throws IOException {
        String parent = root;
        if (path.isEmpty()) return parent;
        for (String part : path.split("/")) parent = child(parent, part, true).id;
        return parent;
    }

    /** Writes the whole content, creating the file and its missing folders where absent. */
    void replace(String path, ByteBuffer data) throws IOException {
        int separator = path.lastIndexOf('/');
        String parent = folder(separator < 0 ? "" : path.substring(0, separator));
        Entry entry = child(parent, path.substring(separator + 1), false);
        ParcelFileDescriptor file = resolver.openFileDescriptor(uri(entry), "wt");
        if (file == null) throw new IOException("Cannot write " + path);
        try (FileChannel channel = new ParcelFileDescriptor.AutoCloseOutputStream(file).getChannel()) {
            ByteBuffer bytes = data.duplicate();
            while (bytes.hasRemaining()) channel.write(bytes);
        }
    }
}
