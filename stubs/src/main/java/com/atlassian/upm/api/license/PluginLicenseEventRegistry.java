// Stand-in for a Jira API (com.atlassian.upm...): written from the app's calls only.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
