// Stand-in for a Jira API (com.atlassian.upm...): written from the app's calls only.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** Only the empty option can be made: the stand-in licence server has no licence to give. */
public final class Option<T> {
    private static final Option<?> NONE = new Option<>();

    private Option() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return false;
    }

    public T get() {
        throw new NoSuchElementException("none");
    }
}
