// Stand-in for a Jira API (com.atlassian.upm...): written from the app's calls only.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    boolean isActive();

    Option<LicenseError> getError();
}
