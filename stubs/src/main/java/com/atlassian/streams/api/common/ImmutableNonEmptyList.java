// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api.common;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public final class ImmutableNonEmptyList<E> extends AbstractList<E> {
    private final List<E> items;

    private ImmutableNonEmptyList(List<E> items) {
        this.items = items;
    }

    /**
     * This stub makes only one-item lists; the Streams class also takes more items.
     */
    public static <E> ImmutableNonEmptyList<E> of(E item) {
        return new ImmutableNonEmptyList<>(Collections.singletonList(item));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
