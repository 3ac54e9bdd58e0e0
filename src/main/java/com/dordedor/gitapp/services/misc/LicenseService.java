/*
 * Reports whether the plugin license from the injected license manager can be used. Active status
 * is checked only on top of validity.
 */
package com.dordedor.gitapp.services.misc;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class LicenseService {
    private final PluginLicenseManager plm;

    @Inject
    public LicenseService(PluginLicenseManager plm) {
        this.plm = plm;
    }

    public boolean licenseIsValid() {
        // True only when the license option is present and defined, the license is valid, and it
        // carries no error.
        return !(plm.getLicense() == null || !plm.getLicense().isDefined() || ! plm.getLicense().get().isValid() || plm.getLicense().get().getError().isDefined());
    }

    public boolean licenseIsActive() {
        // Short-circuiting means get() is reached only after licenseIsValid has confirmed that the
        // license is defined.
        return licenseIsValid() && plm.getLicense().get().isActive();
    }
}
