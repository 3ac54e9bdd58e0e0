// Stand-in for a Jira API (com.atlassian.sal...): written from the app's calls only.
package com.atlassian.sal.api.pluginsettings;

/** Values are Strings and Lists of Strings. */
public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
