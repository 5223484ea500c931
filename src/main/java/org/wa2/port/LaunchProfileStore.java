/*
 * Keeps the current LaunchProfile in memory over a Storage backend, tracking unsaved edits with a
 * dirty flag and a revision counter. Setters replace the profile only on a real change. flush()
 * and reload() do their storage I/O outside the lock and compare revisions afterwards. As a
 * result, a flush never marks newer edits as saved and a reload never overwrites them.
 */
package org.wa2.port;

import java.io.IOException;

final class LaunchProfileStore {
    interface Storage {
        byte[] read() throws IOException;

        void replace(byte[] bytes) throws IOException;
    }

    private final Storage storage;
    private LaunchProfile current;
    private boolean dirty;
    private long revision;

    /**
     * When nothing is stored, defaults are loaded; decode failures propagate to the caller. dirty
     * starts true when nothing is stored or the record's version differs, so the first flush
     * writes the current format.
     */
    LaunchProfileStore(Storage storage, LaunchProfile defaults) throws IOException {
        if (storage == null || defaults == null) {
            throw new IllegalArgumentException("Missing launcher storage");
        }
        this.storage = storage;
        byte[] bytes = storage.read();
        current = bytes == null ? defaults : LaunchProfile.decode(bytes);
        dirty = LaunchProfile.needsUpgrade(bytes);
    }

    synchronized LaunchProfile current() {
        return current;
    }

    synchronized boolean dirty() {
        return dirty;
    }

    synchronized boolean set(int flag, boolean enabled) {
        return update(current.with(flag, enabled));
    }

    synchronized boolean setLanguage(int language) {
        return update(current.withLanguage(language));
    }

    synchronized boolean setSubtitle(String subtitle) {
        return update(current.withSubtitle(subtitle));
    }

    /**
     * An equal profile is a no-op returning false; each real change bumps revision.
     */
    private boolean update(LaunchProfile profile) {
        if (profile.equals(current)) return false;
        current = profile;
        dirty = true;
        revision += 1;
        return true;
    }

    void flush() throws IOException {
        LaunchProfile profile;
        long flushedRevision;
        synchronized (this) {
            if (!dirty) return;
            profile = current;
            flushedRevision = revision;
        }
        // Written outside the lock; if replace throws, dirty stays set.
        storage.replace(profile.encode());
        synchronized (this) {
            // Edits made during the write keep dirty set for the next flush.
            if (revision == flushedRevision) dirty = false;
        }
    }

    void reload() throws IOException {
        long observedRevision;
        synchronized (this) {
            // Refuses to discard unsaved edits.
            if (dirty) throw new IOException("Launcher configuration still has unsaved edits");
            observedRevision = revision;
        }
        byte[] bytes = storage.read();
        LaunchProfile profile = bytes == null ? LaunchProfile.defaults() : LaunchProfile.decode(bytes);
        synchronized (this) {
            // An edit made during the read takes precedence over the stored record.
            if (revision != observedRevision) {
                throw new IOException("Launcher configuration changed during reload");
            }
            current = profile;
            dirty = LaunchProfile.needsUpgrade(bytes);
        }
    }
}
