/*
 * Checks that adding a GitLab or Azure repository through the app stores its pipelines with their
 * jobs or runs, that re-indexing after a new branch head adds a pipeline for that head, and that
 * deleting the repository removes the pipelines and their children. Repositories come from
 * TestGitHost, and stored rows are read through ActiveObjects by REPOSITORY_ID. The commit helper
 * and the times come from ActivityStreamTest.
 */
package com.dordedor.gitapp.activity;

import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.host.TestGitHost;
import com.dordedor.gitapp.host.TestHost;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.pipelines.azure.DBAzurePipeline;
import com.dordedor.gitapp.models.pipelines.azure.DBAzureRun;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabJob;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabPipeline;
import com.dordedor.gitapp.services.gitservice.gitcloneservices.GitCloneFactory;
import com.dordedor.gitapp.services.pipeline.gitlab.GitlabPipelineManager;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dordedor.gitapp.activity.ActivityStreamTest.DAY;
import static com.dordedor.gitapp.activity.ActivityStreamTest.T0;
import static com.dordedor.gitapp.activity.ActivityStreamTest.commit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J10: pipelines stored on add, re-indexed after a new branch head, deleted with their repository. */
class PipelinesTest extends HostTest {
    /**
     * ActiveObjects from the host, shared by all tests in the class.
     */
    static ActiveObjects ao;

    @BeforeAll
    static void setUp() throws Exception {
        ao = host.bean(ActiveObjects.class);
    }

    /** A repository with "TEST-1 fix" on master, added through the app. */
    static DBRepoData add(Git git, String url) throws Exception {
        // Commits and pushes before the request, so the app finds the commit when it adds the
        // repository.
        commit(git, "TEST-1 fix", "user@example.com", T0);
        TestGitHost.push(git);
        assertEquals(201, host.postForm("admin", TestHost.REST + "/config/addRepository", "{\"url\":\"" + url + "\"}", null).status);
        // Index 0 expects the add to have stored a row for this URL; with none, the lookup throws.
        return ao.find(DBRepoData.class, Query.select().where("URL_NAME = ?", url))[0];
    }

    /** Pushes a new branch head TEST-3-new and re-indexes the repository. */
    static void newBranchHead(Git git, DBRepoData repo) throws Exception {
        // The branch starts from the current head, so TEST-3-new holds TEST-1 fix plus one new
        // commit.
        git.checkout().setCreateBranch(true).setName("TEST-3-new").call();
        commit(git, "TEST-3 new head", "user@example.com", T0 + DAY);
        TestGitHost.push(git);
        // Calls startReindex directly with this one repository rather than waiting for the
        // scheduled job.
        host.bean(GitCloneFactory.class).startReindex(new DBRepoData[]{repo});
    }

    static <T extends RawEntity<Integer>> T[] of(Class<T> type, DBRepoData repo) {
        // Both pipeline tables link to the repository through REPOSITORY_ID, so one generic helper
        // reads either.
        return ao.find(type, Query.select().where("REPOSITORY_ID = ?", repo.getID()));
    }

    static void delete(DBRepoData repo) throws Exception {
        // The delete endpoint must answer 200.
        assertEquals(200, host.call("DELETE", "admin", TestHost.REST + "/config/deleteById?repoId=" + repo.getID(), null, null).status);
    }

    @Test
    void j10GitlabPipelinesAndJobs() throws Exception {
        Git git = TestGitHost.createRepo("gitlab.com/j10/repo", false, "init");
        DBRepoData repo = add(git, "https://gitlab.com/j10/repo.git");
        DBGitlabPipeline[] added = of(DBGitlabPipeline.class, repo);
        // One pipeline for the single branch head, master.
        assertEquals(1, added.length);
        assertEquals("master", added[0].getRef());
        assertEquals("TEST-1 fix", added[0].getCommitTitle());
        DBGitlabJob[] jobs = added[0].getGitlabJobs();
        assertEquals(2, jobs.length);
        for (DBGitlabJob job : jobs) {
            // A job in the test stage must start 60,000 ms (one minute) after it was created; a
            // job in any other stage starts at its creation time.
            long late = job.getStage().equals("test") ? 60_000L : 0;
            assertEquals(job.getCreatedAt().getTime() + late, job.getStartedAt().getTime(), job.getStage());
        }

        newBranchHead(git, repo);
        DBGitlabPipeline[] all = of(DBGitlabPipeline.class, repo);
        // Re-indexing adds the new head's pipeline and keeps master's.
        assertEquals(new HashSet<>(Arrays.asList("master", "TEST-3-new")), Arrays.stream(all).map(DBGitlabPipeline::getRef).collect(Collectors.toSet()));
        // 2 pipelines × 2 jobs = 4.
        assertEquals(4, Arrays.stream(all).mapToInt(p -> p.getGitlabJobs().length).sum());

        // Counted across all repositories, so the check below compares the difference rather than
        // expecting zero.
        int jobsBefore = ao.count(DBGitlabJob.class);
        delete(repo);
        assertEquals(0, of(DBGitlabPipeline.class, repo).length);
        // Exactly this repository's 4 jobs are gone; jobs from other tests' repositories stay.
        assertEquals(jobsBefore - 4, ao.count(DBGitlabJob.class));
    }

    @Test
    void j10AzurePipelinesAndRunsWithCommits() throws Exception {
        Git git = TestGitHost.createRepo("dev.azure.com/j10org/proj/repo", false, "init");
        DBRepoData repo = add(git, "https://dev.azure.com/j10org/proj/_git/repo");
        DBAzurePipeline[] added = of(DBAzurePipeline.class, repo);
        assertEquals(1, added.length);
        DBAzureRun[] runs = added[0].getAzureRuns();
        // One pipeline with one run, both for the master head.
        assertEquals(1, runs.length);
        assertEquals("TEST-1 fix", runs[0].getCommitMessage());
        // The commit link must end in /_git/repo/commit/ followed by the run's own commit id.
        assertTrue(runs[0].getCommitUrl().endsWith("/_git/repo/commit/" + runs[0].getCommitId()), runs[0].getCommitUrl());

        newBranchHead(git, repo);
        DBAzurePipeline[] all = of(DBAzurePipeline.class, repo);
        // Two pipelines after the new head, one for each branch.
        assertEquals(2, all.length);
        assertEquals(new HashSet<>(Arrays.asList("TEST-1 fix", "TEST-3 new head")), Arrays.stream(all)
                .flatMap(p -> Arrays.stream(p.getAzureRuns())).map(DBAzureRun::getCommitMessage).collect(Collectors.toSet()));

        int runsBefore = ao.count(DBAzureRun.class);
        delete(repo);
        assertEquals(0, of(DBAzurePipeline.class, repo).length);
        // Only this repository's two runs are gone.
        assertEquals(runsBefore - 2, ao.count(DBAzureRun.class));
    }

    /** As when GitLab could not be reached on add: the next re-index stores the pipelines with their jobs. */
    @Test
    void gitlabReindexWithNoStoredPipelinesStoresTheirJobsToo() throws Exception {
        DBRepoData repo = add(TestGitHost.createRepo("gitlab.com/j10/later", false, "init"), "https://gitlab.com/j10/later.git");
        // Removes every stored pipeline for the repository, so the re-index below starts from
        // none.
        host.bean(GitlabPipelineManager.class).deletePipelinesForRepository(repo);
        host.bean(GitCloneFactory.class).startReindex(new DBRepoData[]{repo});
        DBGitlabPipeline[] pipelines = of(DBGitlabPipeline.class, repo);
        assertEquals(1, pipelines.length);
        // The jobs are stored along with the pipeline: two, as after a normal add.
        assertEquals(2, pipelines[0].getGitlabJobs().length);
    }
}
