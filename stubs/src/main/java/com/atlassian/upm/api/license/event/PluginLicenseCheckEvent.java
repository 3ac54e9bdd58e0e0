// Stand-in for a Jira API (com.atlassian.upm...): written from the app's calls only.
package com.atlassian.upm.api.license.event;

public class PluginLicenseCheckEvent {
    private final String pluginKey;

    public PluginLicenseCheckEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
