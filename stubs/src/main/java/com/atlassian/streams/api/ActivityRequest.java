// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Pair;
import com.google.common.collect.Multimap;

/** Implemented by the host from the activity page's query. */
public interface ActivityRequest {
    int getMaxResults();

    Multimap<String, Pair<Operator, Iterable<String>>> getStandardFilters();

    Multimap<String, Pair<Operator, Iterable<String>>> getProviderFilters();

    enum Operator {
        IS, NOT, CONTAINS, DOES_NOT_CONTAIN, BEFORE, AFTER, BETWEEN
    }
}
