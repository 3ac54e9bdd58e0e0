// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A static registry that the host fills with its services. */
public final class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private ComponentAccessor() {
    }

    /** Host-facing: makes {@code instance} the component for {@code type}. */
    public static <T> void register(Class<T> type, T instance) {
        COMPONENTS.put(type, instance);
    }

    /** The component registered under {@code type}, else the first one assignable to it, else null. */
    public static <T> T getComponentOfType(Class<T> type) {
        synchronized (COMPONENTS) {
            Object found = COMPONENTS.get(type);
            if (found == null) {
                found = COMPONENTS.values().stream().filter(type::isInstance).findFirst().orElse(null);
            }
            return type.cast(found);
        }
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return getComponentOfType(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponentOfType(ApplicationProperties.class);
    }

    public static IssueManager getIssueManager() {
        return getComponentOfType(IssueManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponentOfType(JiraAuthenticationContext.class);
    }
}
