// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

/** Implemented by the host: renders the panel's Velocity resource (e.g. "view"). */
public interface IssueTabPanelModuleDescriptor {
    String getHtml(String resourceName, Map<String, Object> params);
}
