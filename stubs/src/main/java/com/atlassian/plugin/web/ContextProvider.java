// Stand-in for a Jira API (com.atlassian.plugin...): written from the app's calls only.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface ContextProvider {
    void init(Map<String, String> params) throws PluginParseException;

    /** Host-facing: the map a web panel's view is rendered with. */
    Map<String, Object> getContextMap(Map<String, Object> context);
}
