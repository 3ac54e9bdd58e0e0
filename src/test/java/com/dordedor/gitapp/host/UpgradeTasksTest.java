/*
 * Starts the host three times on one home folder to see when the upgrade tasks run. The first
 * start runs tasks 1 to 3 on empty data. The test then stores plain tokens on repositories and a
 * server, and a branch that points at another branch. Deleting the model-version file makes the
 * second start run all three tasks again over those rows. The second start checks that they were
 * moved, encoded and cleared. The third start keeps the version file and runs none.
 */
package com.dordedor.gitapp.host;

import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.services.CryptoService;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** J12 start-up: the upgrade tasks run once, in model-version order, and do their work. */
class UpgradeTasksTest {
    @TempDir
    Path home;

    @Test
    void upgradeTasksRunInOrderOnce() throws Exception {
        // Only row IDs cross the restarts; each later host looks the rows up again by ID in its
        // own ActiveObjects.
        int github, beanstalk, server, branch;
        try (TestHost host = TestHost.start(home)) {
            assertEquals(Arrays.asList("1", "2", "3"), host.host.upgradesRun());
            ActiveObjects ao = host.bean(ActiveObjects.class);
            github = repo(ao, "GITHUB", "gh-token").getID();
            beanstalk = repo(ao, "BEANSTALK", "bs-token").getID();
            DBServer s = ao.create(DBServer.class);
            s.setAccessToken("server-token");
            s.setPassword("server-password");
            s.save();
            server = s.getID();
            DBBranch target = ao.create(DBBranch.class);
            DBBranch b = ao.create(DBBranch.class);
            b.setBranch(target);
            b.save();
            branch = b.getID();
            assertEquals(target.getID(), ao.get(DBBranch.class, branch).getBranch().getID());
        }
        Files.delete(home.resolve("data/ao-model-version"));

        try (TestHost host = TestHost.start(home)) {
            assertEquals(Arrays.asList("1", "2", "3"), host.host.upgradesRun());
            ActiveObjects ao = host.bean(ActiveObjects.class);
            CryptoService crypto = host.bean(CryptoService.class);
            // For both providers the access token ends up empty, and the old token can be decoded
            // from the password with the row's own secret key.
            for (int id : new int[]{github, beanstalk}) {
                DBRepoData repo = ao.get(DBRepoData.class, id);
                assertEquals("", repo.getAccessToken());
                assertEquals(id == github ? "gh-token" : "bs-token", crypto.decode(repo.getPassword(), repo.getSecretKey()));
            }
            DBServer s = ao.get(DBServer.class, server);
            assertEquals("server-token", crypto.decode(s.getAccessToken(), s.getSecretKey()));
            assertEquals("server-password", crypto.decode(s.getPassword(), s.getSecretKey()));
            assertNull(ao.get(DBBranch.class, branch).getBranch());
        }

        try (TestHost host = TestHost.start(home)) {
            // The second start wrote the version file again, so nothing runs here.
            assertEquals(Collections.emptyList(), host.host.upgradesRun());
        }
    }

    private static DBRepoData repo(ActiveObjects ao, String provider, String token) {
        DBRepoData repo = ao.create(DBRepoData.class);
        repo.setGitProvider(provider);
        repo.setAccessToken(token);
        repo.save();
        return repo;
    }
}
