/*
 * Records visited URLs in a list of at most 50, where the last entry is the current page. record
 * is called on each navigation, and popBackTarget when going back.
 */
package ru.alritro.knowledge;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a bounded application history.  Returning to the previous entry drops
 * the current one instead of adding a new entry.
 */
final class NavigationStack {
    private static final int MAX_ENTRIES = 50;
    private final List<String> entries = new ArrayList<>();

    void record(String url) {
        if (url == null || url.isEmpty()) return;
        int count = entries.size();
        if (count == 0) {
            entries.add(url);
            return;
        }
        if (entries.get(count - 1).equals(url)) return;
        // Visiting the entry before the current one counts as a back step: with [A, B], recording
        // A leaves [A] rather than [A, B, A].
        if (count >= 2 && entries.get(count - 2).equals(url)) {
            entries.remove(count - 1);
            return;
        }
        entries.add(url);
        if (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }

    boolean canGoBack() { return entries.size() > 1; }

    /**
     * Removes the current entry and returns the new last one. A following record of that URL
     * matches the last entry and adds nothing.
     */
    String popBackTarget() {
        if (!canGoBack()) return null;
        entries.remove(entries.size() - 1);
        return entries.get(entries.size() - 1);
    }

    String current() {
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }
}
