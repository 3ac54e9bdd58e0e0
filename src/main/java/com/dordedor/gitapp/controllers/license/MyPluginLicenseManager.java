/*
 * Wraps an injected PluginLicenseManager and forwards each interface call to it unchanged, adding
 * one check for whether the current license has expired.
 */
package com.dordedor.gitapp.controllers.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;

public class MyPluginLicenseManager implements PluginLicenseManager {

    /**
     * Delegate that receives every interface call.
     */
    private PluginLicenseManager plm;

    @Inject
    public MyPluginLicenseManager(PluginLicenseManager plm){
        this.plm = plm;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return plm.getLicense();
    }

    @Override
    public boolean isUserInLicenseRole(String userName) {
        return plm.isUserInLicenseRole(userName);
    }

    @Override
    public Option<Integer> getCurrentUserCountInLicenseRole() {
        return plm.getCurrentUserCountInLicenseRole();
    }

    @Override
    public String getPluginKey() {
        return plm.getPluginKey();
    }


    /**
     * Reads the license from the delegate and returns true only when its error is defined and
     * equals EXPIRED. A license whose error is some other value, or which has no error, yields
     * false.
     */
    public boolean pluginLicenseHasExpired(){
        PluginLicense pl = plm.getLicense().get();
        // a license without an error has no error value to read
        return pl.getError().isDefined() && pl.getError().get() == LicenseError.EXPIRED;
    }
}
