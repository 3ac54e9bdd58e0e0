// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityRequest.Operator;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Filters {
    private Filters() {
    }

    /** The values of the filters whose operator is IS. */
    public static Set<String> getIsValues(Iterable<Pair<Operator, Iterable<String>>> filters) {
        return values(filters, Operator.IS);
    }

    /** The values of the filters whose operator is NOT. */
    public static Set<String> getNotValues(Iterable<Pair<Operator, Iterable<String>>> filters) {
        return values(filters, Operator.NOT);
    }

    /** The latest lower bound of the update-date filter (AFTER, or the first value of BETWEEN). */
    public static Option<Date> getMinDate(ActivityRequest request) {
        Long min = null;
        for (Pair<Operator, Iterable<String>> f : dateFilters(request)) {
            if (f.first() == Operator.AFTER || f.first() == Operator.BETWEEN) {
                long t = Long.parseLong(Iterables.get(f.second(), 0));
                min = min == null ? t : Math.max(min, t);
            }
        }
        return min == null ? Option.none() : Option.some(new Date(min));
    }

    /** The earliest upper bound of the update-date filter (BEFORE, or the second value of BETWEEN). */
    public static Option<Date> getMaxDate(ActivityRequest request) {
        Long max = null;
        for (Pair<Operator, Iterable<String>> f : dateFilters(request)) {
            if (f.first() == Operator.BEFORE || f.first() == Operator.BETWEEN) {
                long t = Long.parseLong(Iterables.get(f.second(), f.first() == Operator.BETWEEN ? 1 : 0));
                max = max == null ? t : Math.min(max, t);
            }
        }
        return max == null ? Option.none() : Option.some(new Date(max));
    }

    private static Iterable<Pair<Operator, Iterable<String>>> dateFilters(ActivityRequest request) {
        return request.getStandardFilters().get(StandardStreamsFilterOption.UPDATE_DATE.getKey());
    }

    private static Set<String> values(Iterable<Pair<Operator, Iterable<String>>> filters, Operator op) {
        Set<String> values = new LinkedHashSet<>();
        if (filters != null) {
            for (Pair<Operator, Iterable<String>> f : filters) {
                if (f.first() == op) {
                    Iterables.addAll(values, f.second());
                }
            }
        }
        return values;
    }
}
