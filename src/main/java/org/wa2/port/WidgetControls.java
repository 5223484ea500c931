/*
 * Keeps an ordered set of native control views keyed by token and reconciles it against a fresh
 * list of definitions. synchronize reuses a view whose token, id, type and style are unchanged and
 * asks the factory for the rest. It then reports which old entries lost their view and whether the
 * order, count or bounds moved. The stored map is replaced only after every definition has
 * succeeded, so bad input or a throwing factory leaves the previous state intact.
 */
package org.wa2.port;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

final class WidgetControls<V> {
    static final class Definition {
        final int token;
        final int id;
        final String type;
        final int style;
        final int[] bounds;

        Definition(int token, int id, String type, int style, int[] bounds) {
            // Bounds must hold exactly four values, and token 0 is rejected, so zero can never key
            // a control.
            if (token == 0 || type == null || type.isEmpty() || bounds == null || bounds.length != 4) {
                throw new IllegalArgumentException("Invalid native control definition");
            }
            this.token = token;
            this.id = id;
            this.type = type;
            this.style = style;
            // The copy keeps later changes to the caller's array from altering the stored bounds
            // that sameLayout compares.
            this.bounds = bounds.clone();
        }

        boolean sameView(Definition other) {
            return token == other.token && id == other.id && style == other.style &&
                    type.equals(other.type);
        }

        /**
         * If only the bounds change, sameView still holds and the view is kept, but this check
         * fails and the change counts as a layout change.
         */
        boolean sameLayout(Definition other) {
            return sameView(other) && Arrays.equals(bounds, other.bounds);
        }
    }

    static final class Entry<V> {
        final Definition definition;
        final V view;

        Entry(Definition definition, V view) {
            this.definition = definition;
            this.view = view;
        }
    }

    interface Factory<V> {
        V create(Definition definition) throws Exception;
    }

    static final class Change<V> {
        final List<Entry<V>> removed;
        final List<Entry<V>> ordered;
        final boolean layoutChanged;

        Change(List<Entry<V>> removed, List<Entry<V>> ordered, boolean layoutChanged) {
            this.removed = removed;
            this.ordered = ordered;
            this.layoutChanged = layoutChanged;
        }
    }

    /**
     * Insertion order matches the last synchronized source list, which entries() and the
     * positional layout check below rely on.
     */
    private LinkedHashMap<Integer, Entry<V>> entries = new LinkedHashMap<>();

    V get(int token) {
        Entry<V> entry = entries.get(token);
        return entry == null ? null : entry.view;
    }

    List<Entry<V>> entries() {
        return new ArrayList<>(entries.values());
    }

    void clear() {
        entries.clear();
    }

    Change<V> synchronize(List<Definition> source, Factory<V> factory) throws Exception {
        if (source.size() > 4096) {
            throw new IllegalArgumentException("Native control count limit");
        }
        HashSet<Integer> tokens = new HashSet<>();
        for (Definition definition : source) {
            // A null definition also fails here, reported with the duplicate message.
            if (definition == null || !tokens.add(definition.token)) {
                throw new IllegalArgumentException("Duplicate native control token");
            }
        }
        LinkedHashMap<Integer, Entry<V>> next = new LinkedHashMap<>();
        boolean layout = source.size() != entries.size();
        // A snapshot of the old order, indexed by position in the loop.
        List<Entry<V>> previous = entries();
        for (int i = 0; i < source.size(); i++) {
            Definition definition = source.get(i);
            Entry<V> entry = entries.get(definition.token);
            V view;
            // Reuse the existing view when the control's identity is unchanged
            if (entry != null && entry.definition.sameView(definition)) {
                view = entry.view;
            } else {
                view = factory.create(definition);
            }
            if (view == null) {
                throw new IllegalArgumentException("Native control factory returned null");
            }
            next.put(definition.token, new Entry<>(definition, view));
            // The comparison is by position, so a pure reorder also sets layout: with old [A, B]
            // and source [B, A], both views are reused, yet position 0 now differs.
            if (i >= previous.size() || !previous.get(i).definition.sameLayout(definition) ||
                    previous.get(i).view != view) {
                layout = true;
            }
        }
        List<Entry<V>> removed = new ArrayList<>();
        // An old entry is removed when its token vanished or the factory replaced its view; a
        // reused view is never listed.
        for (Entry<V> entry : previous) {
            Entry<V> replacement = next.get(entry.definition.token);
            if (replacement == null || replacement.view != entry.view) {
                removed.add(entry);
            }
        }
        entries = next;
        return new Change<>(removed, entries(), layout);
    }
}
