/*
 * Reads the children of each parent through callbacks and caches them, keyed by the lowercased
 * child name. There are two caches: at fills one with full listings from reader, and path fills
 * the other from pathReader but returns a cached full listing if there is one. Cached listings
 * stay until clear, and put and remove let callers keep a listing in step with their own changes.
 */
package org.wa2.port;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Caches directory listings per parent with case-insensitive name lookup.
 */
final class DocumentDirectory<K, T> {
    interface Reader<K, T> {
        List<T> children(K parent) throws IOException;
    }

    interface Name<T> {
        String name(T value);
    }

    /**
     * Inner class, so it can use the outer names callback to get the name of each child.
     */
    final class Snapshot {
        private final LinkedHashMap<String, T> entries = new LinkedHashMap<>();
        private final HashSet<String> ambiguous = new HashSet<>();

        Snapshot(List<T> values) throws IOException {
            if (values.size() > 10_000) throw new IOException("Game directory has too many entries");
            for (T value : values) {
                String path = key(names.name(value));
                // A name that matches an earlier one once lowercased is marked ambiguous. The
                // later value replaces the earlier one in the map but keeps the earlier position.
                if (entries.put(path, value) != null) ambiguous.add(path);
            }
        }

        T find(String name) throws IOException {
            String entry = key(name);
            // An ambiguous name throws rather than returning one of the clashing entries.
            if (ambiguous.contains(entry)) throw new IOException("Ambiguous game storage path: " + name);
            return entries.get(entry);
        }

        List<T> entries() {
            // Returns a copy in listing order, so changes to the list do not reach the cache.
            return new ArrayList<>(entries.values());
        }

        void put(T value) {
            // Replaces any entry with the same lowercased name; an existing ambiguity mark for
            // that name is left in place.
            entries.put(key(names.name(value)), value);
        }

        void remove(String name) {
            entries.remove(key(name));
            // The ambiguity mark is dropped as well, so a name later added again with put is found
            // normally.
            ambiguous.remove(key(name));
        }
    }

    private final HashMap<K, Snapshot> snapshots = new HashMap<>();
    private final HashMap<K, Snapshot> pathSnapshots = new HashMap<>();
    private final Reader<K, T> reader;
    private final Reader<K, T> pathReader;
    private final Name<T> names;

    DocumentDirectory(Reader<K, T> reader, Reader<K, T> pathReader, Name<T> names) {
        this.reader = reader;
        this.pathReader = pathReader;
        this.names = names;
    }

    DocumentDirectory(Reader<K, T> reader, Name<T> names) {
        this(reader, reader, names);
    }

    void clear() {
        // Both caches are emptied, so the next at or path call reads the listing again.
        snapshots.clear();
        pathSnapshots.clear();
    }

    /** Prefers a cached full listing; otherwise reads and caches one through the path reader. */
    Snapshot path(K key) throws IOException {
        Snapshot snapshot = snapshots.get(key);
        if (snapshot != null) return snapshot;
        snapshot = pathSnapshots.get(key);
        if (snapshot == null) {
            snapshot = new Snapshot(pathReader.children(key));
            pathSnapshots.put(key, snapshot);
        }
        return snapshot;
    }

    /** Returns the full listing of a directory, reading and caching it on first use. */
    Snapshot at(K key) throws IOException {
        Snapshot snapshot = snapshots.get(key);
        if (snapshot == null) {
            snapshot = new Snapshot(reader.children(key));
            snapshots.put(key, snapshot);
        }
        return snapshot;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
