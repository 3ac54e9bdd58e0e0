// Stand-in for a Jira API (com.atlassian.plugin...): written from the app's calls only.
package com.atlassian.plugin.webresource;

public enum UrlMode {
    ABSOLUTE
}
