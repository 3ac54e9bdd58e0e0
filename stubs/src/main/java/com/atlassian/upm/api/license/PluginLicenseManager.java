// Stand-in for a Jira API (com.atlassian.upm...): written from the app's calls only.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** The host's licence manager always answers "no licence". */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();

    boolean isUserInLicenseRole(String userName);

    Option<Integer> getCurrentUserCountInLicenseRole();

    String getPluginKey();
}
