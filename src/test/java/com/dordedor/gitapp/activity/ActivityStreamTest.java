/*
 * Adds local Git repositories through the app's addRepository endpoint and checks what the commit,
 * GitLab pipeline and Azure run activity streams return for them, acting as admin on a test host.
 * Helpers build repositories with commits at fixed times (T0 plus whole days), pass filter strings
 * through ActivityStreamPage.request, and render summaries with the host's TemplateRenderer. Later
 * steps edit stored rows through ActiveObjects to see how the streams react to relinked issues and
 * missing commit URLs. The last test reads the streams page over HTTP.
 */
package com.dordedor.gitapp.activity;

import com.dordedor.gitapp.activitystream.GitActivityModel;
import com.dordedor.gitapp.activitystream.GitCommitActivityRenderer;
import com.dordedor.gitapp.activitystream.GitCommitsFilter;
import com.dordedor.gitapp.activitystream.pipeline.azure.AzurePipelineActivityRenderer;
import com.dordedor.gitapp.activitystream.pipeline.azure.AzurePipelinesFilter;
import com.dordedor.gitapp.activitystream.pipeline.azure.AzureRunActivityModel;
import com.dordedor.gitapp.activitystream.pipeline.gitlab.GitlabPipelineActivityModel;
import com.dordedor.gitapp.activitystream.pipeline.gitlab.GitlabPipelineActivityRenderer;
import com.dordedor.gitapp.activitystream.pipeline.gitlab.GitlabPipelinesFilter;
import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.host.TestGitHost;
import com.dordedor.gitapp.host.TestHost;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueCommits;
import com.dordedor.gitapp.models.pipelines.azure.DBAzureRun;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.templaterenderer.TemplateRenderer;
import stubs.host.ActivityStreamPage;
import stubs.host.HostUsers;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import net.java.ao.Query;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J9: the three activity streams, called behind the licence check as the host would after a passed check. */
class ActivityStreamTest extends HostTest {
    /**
     * Times are epoch milliseconds; DAY is 24 × 60 × 60 × 1000 = 86,400,000, so T0 + DAY is
     * exactly one day after T0.
     */
    static final long T0 = 1_600_000_000_000L, DAY = 86_400_000L;

    static TemplateRenderer views;
    /**
     * The host's current-user slot, reached by reflection so the test thread can be marked as
     * logged in.
     */
    static ThreadLocal<Object> loggedIn;

    /** The tests run as admin logged in, as the host's requests do (project permissions ask for a user). */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void setUp() throws Exception {
        views = host.bean(TemplateRenderer.class);
        // setAccessible lets the field be read whatever its access, and get(null) works because it
        // is static.
        Field current = HostUsers.class.getDeclaredField("CURRENT");
        current.setAccessible(true);
        loggedIn = (ThreadLocal<Object>) current.get(null);
        // The user is set on this thread only; a test run on another thread would see no logged-in
        // user.
        loggedIn.set(host.bean(HostUsers.class).user("admin"));
    }

    @AfterAll
    static void tearDown() throws Exception {
        // remove() clears this thread's user so later test classes on the same thread do not start
        // logged in.
        loggedIn.remove();
    }

    /**
     * Returns only the issue keys of the matching commits, in the order the filter gives them.
     */
    static List<String> commits(int max, String... filters) {
        return host.bean(GitCommitsFilter.class).getFilteredCommits(request(max, filters)).stream()
                .map(GitActivityModel::getIssueKey).collect(Collectors.toList());
    }

    /**
     * Each filter string is one stream clause such as "key IS DEMO"; max caps the number of
     * results.
     */
    static ActivityRequest request(int max, String... filters) {
        return ActivityStreamPage.request(max, Arrays.asList(filters));
    }

    /** A commit by this e-mail at this time (ms), with one new file. */
    static void commit(Git git, String message, String email, long time) throws Exception {
        Path dir = git.getRepository().getWorkTree().toPath();
        // The file name is "f" plus the current count of work-tree entries, which rises by one
        // with each call, so every call writes a new file and the commit is never empty.
        Files.write(dir.resolve("f" + dir.toFile().list().length), message.getBytes());
        git.add().addFilepattern(".").call();
        // Author and committer share the given e-mail and UTC time, which the user and update-date
        // filters match later.
        PersonIdent who = new PersonIdent("Dev", email, new Date(time), TimeZone.getTimeZone("UTC"));
        git.commit().setMessage(message).setAuthor(who).setCommitter(who).call();
    }

    static void add(String url) throws Exception {
        // Posts form JSON holding only a url field; the app must answer 201.
        assertEquals(201, host.postForm("admin", TestHost.REST + "/config/addRepository", "{\"url\":\"" + url + "\"}", null).status);
    }

    @Test
    void j9CommitsStreamNewestFirstLimitedAndFiltered() throws Exception {
        Git git = TestGitHost.createRepo("github.com/stream/commits", false, "init");
        commit(git, "TEST-1 first", "user@example.com", T0);
        commit(git, "TEST-2 second", "admin@example.com", T0 + DAY);
        commit(git, "DEMO-1 third", "user@example.com", T0 + 2 * DAY);
        TestGitHost.push(git);
        add("https://github.com/stream/commits.git");

        // Newest first: DEMO-1 at T0 + 2 days, TEST-2 at T0 + 1 day, TEST-1 at T0.
        assertEquals(Arrays.asList("DEMO-1", "TEST-2", "TEST-1"), commits(10));
        // A max of 2 keeps the two newest.
        assertEquals(Arrays.asList("DEMO-1", "TEST-2"), commits(2));
        assertEquals(Arrays.asList("TEST-1"), commits(10, "issue-key IS TEST-1"));
        // key IS DEMO matches the project key, so only DEMO-1 remains.
        assertEquals(Arrays.asList("DEMO-1"), commits(10, "key IS DEMO"));
        assertEquals(Arrays.asList("DEMO-1", "TEST-1"), commits(10, "user IS user"));
        // The window runs from T0 + 12 h to T0 + 36 h, so only TEST-2 at T0 + 24 h falls inside
        // it.
        assertEquals(Arrays.asList("TEST-2"), commits(10, "update-date BETWEEN " + (T0 + DAY / 2) + " " + (T0 + 3 * DAY / 2)));

        GitActivityModel first = host.bean(GitCommitsFilter.class).getFilteredCommits(request(1)).get(0);
        // The summary must show the commit message, the getShaName value, and a link to the DEMO-1
        // issue with its summary.
        String html = new GitCommitActivityRenderer(views, first).renderSummaryAsHtml(null).get().toString();
        assertTrue(html.contains("DEMO-1 third") && html.contains(first.getShaName())
                && html.contains("/browse/DEMO-1\">DEMO-1 - Demo</a>"), html);

        // As when TEST-2 was deleted in Jira: its commit leaves the stream, the others stay.
        for (DBIssueCommits link : host.bean(ActiveObjects.class).find(DBIssueCommits.class, Query.select().where("ISSUE = ?", "TEST-2"))) {
            // Each stored link for TEST-2 now names TEST-99, and the save makes the change visible
            // to the next stream query.
            link.setIssue("TEST-99");
            link.save();
        }
        assertEquals(Arrays.asList("DEMO-1", "TEST-1"), commits(10));
    }

    @Test
    void j9PipelineStreamsWithJobsAndRuns() throws Exception {
        // Both repositories get the same history: CI-1 on master at T0, then CI-2 a day later on
        // CI-2-feature, branched from that commit.
        for (String repo : new String[]{"gitlab.com/stream/pipes", "dev.azure.com/org/proj/pipes"}) {
            Git git = TestGitHost.createRepo(repo, false, "init");
            commit(git, "CI-1 fix", "user@example.com", T0);
            git.checkout().setCreateBranch(true).setName("CI-2-feature").call();
            commit(git, "CI-2 feature work", "user@example.com", T0 + DAY);
            TestGitHost.push(git);
        }
        // Keys of no Jira issue: these commits stay out of the commits stream.
        add("https://gitlab.com/stream/pipes.git");
        // Azure repository URLs place _git between the project and the repository name.
        add("https://dev.azure.com/org/proj/_git/pipes");

        List<GitlabPipelineActivityModel> pipelines = host.bean(GitlabPipelinesFilter.class).getFilteredPipelines(request(10));
        // One pipeline per branch head, with CI-2-feature, whose head commit is a day newer,
        // expected before master.
        assertEquals(Arrays.asList("CI-2-feature", "master"), pipelines.stream().map(GitlabPipelineActivityModel::getRef).collect(Collectors.toList()));
        GitlabPipelineActivityModel fix = host.bean(GitlabPipelinesFilter.class).getFilteredPipelines(request(10, "issue-key IS CI-1")).get(0);
        assertEquals("CI-1 fix", fix.getCommitTitle());
        // The commit link must end in GitLab's /-/commit/ path followed by the pipeline's own SHA.
        assertTrue(fix.getCommitUrl().endsWith("/stream/pipes/-/commit/" + fix.getSha()), fix.getCommitUrl());
        String html = new GitlabPipelineActivityRenderer(views, fix).renderSummaryAsHtml(null).get().toString();
        // The summary must link the project name and list jobs of the build and test stages with
        // their job links.
        assertTrue(html.contains(">pipes</a>") && html.contains("<td>build</td>") && html.contains("<td>test</td>")
                && html.contains("/-/jobs/"), html);

        // A max of 1 returns only the CI-2-feature run.
        List<AzureRunActivityModel> runs = host.bean(AzurePipelinesFilter.class).getFilteredRuns(request(1));
        assertEquals(1, runs.size());
        assertEquals("CI-2-feature", runs.get(0).getRefName());
        AzureRunActivityModel run = host.bean(AzurePipelinesFilter.class).getFilteredRuns(request(10, "issue-key IS CI-1")).get(0);
        html = new AzurePipelineActivityRenderer(run, views).renderSummaryAsHtml(null).get().toString();
        // The master run must show its commit message, repository and branch, a succeeded result,
        // and a link to the project page.
        assertTrue(html.contains("CI-1 fix") && html.contains("pipes master") && html.contains("succeeded")
                && html.contains("https://dev.azure.com/org/proj\">proj</a>"), html);

        // A branch name with a slash is kept whole, and an issue key after its prefix finds the run.
        Git git = TestGitHost.createRepo("dev.azure.com/org/other/slashed", false, "init");
        git.checkout().setCreateBranch(true).setName("feature/CI-3-x").call();
        commit(git, "more work", "user@example.com", T0 + DAY);
        TestGitHost.push(git);
        add("https://dev.azure.com/org/other/_git/slashed");
        runs = host.bean(AzurePipelinesFilter.class).getFilteredRuns(request(10, "issue-key IS CI-3"));
        assertEquals(Arrays.asList("feature/CI-3-x"), runs.stream().map(AzureRunActivityModel::getRefName).collect(Collectors.toList()));

        // Runs whose commit could not be fetched have no commit URL: the stream still shows them.
        for (DBAzureRun stored : host.bean(ActiveObjects.class).find(DBAzureRun.class)) {
            // Every stored run loses its commit URL, across all repositories added so far.
            stored.setCommitUrl(null);
            stored.save();
        }
        // Four runs are still returned under a max of 10, none dropped for its null commit URL.
        assertEquals(4, host.bean(AzurePipelinesFilter.class).getFilteredRuns(request(10)).size());
    }

    @Test
    void j9StreamPageShowsEachProvidersFilterOptionsAndNoEntriesWithoutALicence() throws Exception {
        // Asks the streams page for five entries filtered to TEST-1.
        String page = host.get("admin", "/plugins/servlet/streams?maxResults=5&streams=issue-key+IS+TEST-1").body;
        assertTrue(page.contains("<li>commit:post: Git commit</li>"), page);
        // split with limit -1 keeps trailing empty parts, so 3 pieces means the Pipeline option
        // appears exactly twice, once per pipeline provider.
        assertEquals(3, page.split("<li>pipeline:post: Pipeline</li>", -1).length, page);
        // The page must hold neither stream entries nor an error block.
        assertFalse(page.contains("class=\"entry\"") || page.contains("class=\"error\""), page);
    }
}
