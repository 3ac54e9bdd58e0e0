// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Appends URL-encoded query parameters to a base URL. */
public class UrlBuilder {
    private final StringBuilder url;
    private boolean hasQuery;

    public UrlBuilder(String base) {
        url = new StringBuilder(base);
        hasQuery = base.contains("?");
    }

    public UrlBuilder addParameter(String name, Object value) {
        url.append(hasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(String.valueOf(value)));
        hasQuery = true;
        return this;
    }

    public String asUrlString() {
        return url.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
