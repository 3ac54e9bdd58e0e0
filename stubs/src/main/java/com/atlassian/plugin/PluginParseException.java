// Stand-in for a Jira API (com.atlassian.plugin...): written from the app's calls only.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
