// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api.common;

import java.util.NoSuchElementException;
import java.util.Objects;

/** An optional value. */
public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);
    /**
     * This stub has no equals or hashCode, so two options holding equal values compare unequal,
     * unlike the library's Option.
     */
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> none(Class<A> type) {
        return none();
    }

    /** {@code some(value)}, or none for null. */
    public static <A> Option<A> option(A value) {
        return value == null ? none() : new Option<>(value);
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(Objects.requireNonNull(value));
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
