/*
 * Drives the app's admin pages and config REST calls over plain HTTP on the host shared by the
 * class, as "admin", "jadmin", "user" or nobody. It checks status codes, redirect targets and
 * rendered text. The repository manager test first creates rows through the host's ActiveObjects
 * bean, so the counts it reads back come from data it wrote itself.
 */
package com.dordedor.gitapp.host;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.atlassian.activeobjects.external.ActiveObjects;


import org.junit.jupiter.api.Test;

import static com.dordedor.gitapp.host.TestHost.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J1, J2, J3 and the AuthFilter branches, through the host's wiring of the app. */
class HostJobsTest extends HostTest {
    static final String SETTINGS = "/plugins/servlet/git/configuration";
    static final String MANAGE = "/plugins/servlet/git/repos/manage";
    static final String CONFIG = REST + "/config";


    @Test
    void j1SettingsPage() throws Exception {
        TestHost.Response admin = host.get("admin", SETTINGS);
        assertEquals(200, admin.status);
        assertTrue(admin.body.contains("Licence: not valid") && admin.body.contains("config/"), admin.body);
        // With a null user no Authorization header is sent; the page answers with a login
        // redirect, not the 401 that REST config calls give.
        TestHost.Response nobody = host.get(null, SETTINGS);
        assertEquals(302, nobody.status);
        assertTrue(nobody.location.contains("/login.jsp?permissionViolation=true&os_destination="), nobody.location);
        // A logged-in user who is not an admin is sent to the dashboard instead of the login page.
        assertTrue(host.get("user", SETTINGS).location.endsWith("/Dashboard.jspa"));
    }

    @Test
    void j2RepositoryManagerPage() throws Exception {
        ActiveObjects ao = host.bean(ActiveObjects.class);
        ao.create(DBRepoData.class);
        ao.create(DBRepoData.class);
        ao.create(DBServer.class);
        String page = host.get("admin", MANAGE + "?serversTab=true").body;
        assertTrue(page.contains("<span id=\"repositoriesSize\">2</span>"), page);
        assertTrue(page.contains("<span id=\"serversSize\">1</span>"), page);
        assertTrue(page.contains("<b id=\"tab\">Servers") && page.contains("servers = true"), page);
        assertTrue(page.contains("<option value=\"GITLAB_E_9\" data-form=\"GITLAB_E\">"), page);
        String repositories = host.get("admin", MANAGE).body;
        assertTrue(repositories.contains("<b id=\"tab\">Repositories") && repositories.contains("servers = false"), repositories);
        // the 422 answers' texts, from the app's i18n file
        assertTrue(repositories.contains("'valid-check-error-invalid-repo-url': 'The repository URL is not valid.'"), repositories);
        assertEquals(302, host.get("user", MANAGE).status);
    }

    @Test
    void j3SettingsToggles() throws Exception {
        // Each setting is written and then read back, first "true" and then "false". The second
        // round shows the value really changes, rather than matching a default.
        for (String value : new String[]{"true", "false"}) {
            assertEquals(200, host.get("admin", CONFIG + "/activateLogsSend?active=" + value).status);
            assertEquals(value, host.get("admin", CONFIG + "/isEnableLogsSend").body);
            assertEquals(200, host.get("admin", CONFIG + "/enableAutoUpload?state=" + value).status);
            assertEquals(value, host.get("admin", CONFIG + "/isEnableUpload").body);
        }
    }

    @Test
    void authFilterBranches() throws Exception {
        assertEquals(401, host.get(null, CONFIG + "/isEnableUpload").status);
        assertEquals(403, host.get("user", CONFIG + "/isEnableUpload").status);
        // jadmin has the admin group but not sysadmin (see TestHost.USERS), and config calls still
        // refuse it.
        assertEquals(403, host.get("jadmin", CONFIG + "/isEnableUpload").status);
        assertEquals(200, host.get("admin", CONFIG + "/isEnableUpload").status);
        String other = REST + "/branches/load-amount?issueKey=TEST-1&page=1";
        // Outside /config the branch is different: nobody gets 403, not 401, and a plain user is
        // let in.
        assertEquals(403, host.get(null, other).status);
        assertEquals(200, host.get("user", other).status);
    }
}
