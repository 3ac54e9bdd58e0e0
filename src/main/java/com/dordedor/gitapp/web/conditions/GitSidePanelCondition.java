/*
 * Shows its web fragment only while the plugin license exists, is valid and reports no error,
 * whatever the render context holds.
 */
package com.dordedor.gitapp.web.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Map;

import javax.inject.Inject;

public class GitSidePanelCondition implements Condition {

    private PluginLicenseManager plm;

    @Inject
    public GitSidePanelCondition(PluginLicenseManager plm) {
        this.plm = plm;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return licenseIsValid();
    }

    private boolean licenseIsValid() {
        // Returns false if getLicense returns null or an empty option; a license that is valid but
        // carries an error still hides the panel.
        return plm.getLicense() != null && plm.getLicense().isDefined() ? ((PluginLicense) plm.getLicense().get()).isValid() && !((PluginLicense) plm.getLicense().get()).getError().isDefined() : false;
    }
}
