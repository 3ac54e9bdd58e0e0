/*
 * Runs single passes of the repository and server scheduled jobs directly, against local git
 * repositories made by TestGitHost and the app's REST endpoints on the test host. Results are
 * checked through the REST branch and commit tables or by reading stored rows from ActiveObjects.
 * A third test reads the schedulers' private job fields by reflection to check that they stay null
 * when the licence check leaves them stopped.
 */
package com.dordedor.gitapp.services.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.host.TestGitHost;
import com.dordedor.gitapp.host.TestHost;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.Test;

/** One pass of each scheduled job, run as the scheduler would after a passed licence check. */
class SchedulersTest extends HostTest {
    /**
     * Base path of the configuration endpoints that add repositories and servers.
     */
    private static final String CONFIG = TestHost.REST + "/config";

    @Test
    void aRepositoryPassFetchesNewCommitsAndBranchesAndDropsDeletedBranches() throws Exception {
        Git work = TestGitHost.createRepo("github.com/sched/repo", false, "TEST-1 start");
        work.branchCreate().setName("TEST-1-old").call();
        TestGitHost.push(work);
        // Adding the repository indexes it at once: 201 is required, and TEST-1-old is already
        // listed before any scheduler pass.
        assertEquals(201, host.postForm("admin", CONFIG + "/addRepository", "{\"url\":\"https://github.com/sched/repo.git\"}", null).status);
        assertTrue(branches("TEST-1").contains("TEST-1-old"));

        // The commit, the new branch and the remote deletion of TEST-1-old all happen after the
        // first indexing, so only the following pass can pick them up.
        TestGitHost.commit(work, "TEST-2 new work");
        work.branchCreate().setName("TEST-3-feature").call();
        TestGitHost.push(work);
        // Pushing an empty source refspec deletes the branch on the remote.
        work.push().setRemote("origin").setRefSpecs(new RefSpec(":refs/heads/TEST-1-old")).call();
        host.bean(SchedulersLocker.class).reindexRepositories();

        assertTrue(host.get("admin", TestHost.REST + "/commitsTable/page?issueKey=TEST-2&pageNumber=1").body.contains("TEST-2 new work"));
        assertTrue(branches("TEST-3").contains("TEST-3-feature"));
        // A branch deleted on the remote must leave the table, not stay listed.
        assertFalse(branches("TEST-1").contains("TEST-1-old"));
    }

    @Test
    void aServerPassWithAutoUploadAddsNewRepositoriesButNotSkippedOnes() throws Exception {
        TestGitHost.createRepo("github.com/auto/first", false, "TEST-1 first");
        TestGitHost.createRepo("github.com/auto/skipped", false, "TEST-1 skipped");
        // The server JSON is left unclosed so that the same fields serve both getAllRepos and the
        // addServer call, which appends repository lists.
        String server = "{\"gitProvider\":\"GITHUB\",\"accessToken\":\"" + TestGitHost.TOKEN + "\",\"groupFilter\":\"auto\"";
        String all = host.post("admin", CONFIG + "/getAllRepos", "application/json", server + "}").body;
        // The URLs are taken from what getAllRepos returns rather than built by hand, so they
        // match its exact form.
        String first = url(all, "first"), skipped = url(all, "skipped");
        // addServer must answer 303; first goes in the repository list and skipped in the skipped
        // list.
        assertEquals(303, host.post("admin", CONFIG + "/addServer", "application/json", server
                + ",\"repositories\":[\"" + first + "\"],\"skippedRepositories\":[\"" + skipped + "\"]}").status);
        // This repository is created only after the server was added, so the scheduler pass alone
        // can bring it in.
        TestGitHost.createRepo("github.com/auto/later", false, "TEST-2 later");

        // Auto upload is switched on before the pass, and the expectation that later gets added
        // relies on that.
        host.get("admin", CONFIG + "/enableAutoUpload?state=true");
        host.bean(ServerScheduler.class).actualizeServers();

        // Stored repository rows are read directly, and the URL set is shown in the failure
        // message.
        Set<String> urls = Arrays.stream(host.bean(ActiveObjects.class).find(DBRepoData.class))
                .map(DBRepoData::getUrlName).collect(Collectors.toSet());
        assertTrue(urls.stream().anyMatch(u -> u.contains("auto/later")), urls::toString);
        assertFalse(urls.stream().anyMatch(u -> u.contains("auto/skipped")), urls::toString);
    }

    @Test
    void withoutALicenceTheSchedulersStayStoppedAcrossConfigurationCalls() throws Exception {
        SchedulersLocker locker = host.bean(SchedulersLocker.class);
        // The locker decides from the licence check, and the test then expects neither job to have
        // been started.
        locker.schedulersBehaviourResolveWithLicenseCheck();
        // A configuration call that reindexes a server must not start a job either.
        host.get("admin", CONFIG + "/reindexServer?serverId=1");
        assertNull(job(locker, "repositoriesJob"));
        assertNull(job(host.bean(ServerScheduler.class), "serversJob"));
    }

    private static String branches(String issueKey) throws Exception {
        return host.get("admin", TestHost.REST + "/branchesTable/page?issueKey=" + issueKey + "&pageNumber=1").body;
    }

    /**
     * Splits the JSON on quote marks and keeps the first token that starts with http and names
     * auto/<name>; get throws if there is none, which fails the test.
     */
    private static String url(String json, String name) {
        return Arrays.stream(json.split("\"")).filter(s -> s.startsWith("http") && s.contains("auto/" + name)).findFirst().get();
    }

    /**
     * Reads a private field by reflection, since the job handles are not exposed; the tests treat
     * null as a stopped scheduler.
     */
    private static Object job(Object scheduler, String field) throws Exception {
        Field f = scheduler.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(scheduler);
    }
}
