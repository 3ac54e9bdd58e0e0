/*
 * Fills the test Git host with two repositories and registers both through addRepository. Alpha on
 * github.com gets 11 TEST-1 commits, one TEST-3 commit and 10 TEST-1 branches. Beta on gitlab.com
 * gets 2 TEST-1 commits and one branch. That makes 13 commits and 11 branches for TEST-1. The tab
 * panel and web panels are called directly on the host's module instances, skipping the licence
 * condition. The table, load-amount and diff endpoints are fetched over HTTP as "user". Some tests
 * add more repositories (Azure, Enterprise, gamma) to the same shared host.
 */
package com.dordedor.gitapp.issueview;

import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.host.TestGitHost;
import com.dordedor.gitapp.host.TestHost;
import com.dordedor.gitapp.web.contextproviders.CommitsSidePanelContextProvider;
import com.dordedor.gitapp.web.contextproviders.GitSidePanelContextProvider;
import com.dordedor.gitapp.web.tabpanels.CommitsIssueTabPanel;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.plugin.web.ContextProvider;
import stubs.host.HostServices;
import stubs.host.PluginDescriptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dordedor.gitapp.host.TestHost.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J8 on TEST-1 with commits in a github.com and a gitlab.com repository (13) and branches named after it (11);
 * TEST-3 has one commit, TEST-2 none. Behind the licence check: what the host calls after a passed check.
 */
class IssueViewJobsTest extends HostTest {
    /**
     * GITHUB_TIME is the base for alpha's commits. BRANCH_TIME is the commit that feature/TEST-1
     * points at, which is newer than any alpha commit. LAST_TIME is fix, the newest commit of all.
     */
    static final String GITHUB_TIME = "2021-01-01T00:00:00Z", BRANCH_TIME = "2025-05-05T05:05:00Z", LAST_TIME = "2030-01-02T10:00:00Z";

    /**
     * Kept for its SHA, which the link, diff-URL and popup assertions build on.
     */
    static RevCommit fix;

    @BeforeAll
    static void setUp() throws Exception {
        Git alpha = TestGitHost.createRepo("github.com/issueview/alpha", false, "init");
        // Each branch is made right after commit i, so TEST-1-b i points at a commit dated
        // GITHUB_TIME + 60·i seconds; b9 is at +540 s and b0 is the oldest.
        for (int i = 0; i < 10; i++) {
            commitAt(alpha, "TEST-1 change " + i, Instant.parse(GITHUB_TIME).plusSeconds(60 * i), "a" + i + ".txt");
            alpha.branchCreate().setName("TEST-1-b" + i).call();
        }
        // Both commits come after the last branch, at +3600 s and +7200 s, so no TEST-1 branch
        // points at them.
        commitAt(alpha, "TEST-3 typo", Instant.parse(GITHUB_TIME).plusSeconds(3600), "typo.txt");
        commitAt(alpha, "TEST-1 change 10", Instant.parse(GITHUB_TIME).plusSeconds(7200), "a10.txt");
        TestGitHost.push(alpha);
        Git beta = TestGitHost.createRepo("gitlab.com/issueview/beta", false, "init");
        commitAt(beta, "TEST-1 start", Instant.parse(BRANCH_TIME), "start.txt");
        beta.branchCreate().setName("feature/TEST-1").call();
        // Two files of two lines each give "ADD … +2 -0" twice. The message's first line is what
        // the tables show, and the full text is what the diff popup shows.
        fix = commitAt(beta, "TEST-1 fix on gitlab\n\nThe whole story.", Instant.parse(LAST_TIME), "fix.txt", "notes.txt");
        TestGitHost.push(beta);
        // Both repositories are public, so only the URL is sent, with no token.
        for (String url : new String[]{"https://github.com/issueview/alpha.git", "https://gitlab.com/issueview/beta.git"}) {
            assertEquals(201, host.postForm("admin", REST + "/config/addRepository", "{\"url\":\"" + url + "\"}", null).status);
        }
    }

    /**
     * Every file gets the same two-line content and is staged by name. Author and committer share
     * one identity dated at the given instant, so ordering by commit time is fixed.
     */
    static RevCommit commitAt(Git git, String message, Instant when, String... files) throws Exception {
        for (String file : files) {
            Files.write(git.getRepository().getWorkTree().toPath().resolve(file), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
            git.add().addFilepattern(file).call();
        }
        PersonIdent who = new PersonIdent(new PersonIdent("Dev Eloper", "dev@example.com"), Date.from(when));
        return git.commit().setMessage(message).setAuthor(who).setCommitter(who).call();
    }

    static Issue issue(String key) {
        return host.bean(IssueManager.class).getIssueObject(key);
    }

    /**
     * Expected times go through the host's own formatter, so they match the rendered text whatever
     * format it uses.
     */
    static String time(String instant) {
        return host.bean(HostServices.class).format(Date.from(Instant.parse(instant)));
    }

    /** A web panel as the host renders it after its condition passed: its context provider's map through its view. */
    static String webPanel(String key, Class<? extends ContextProvider> provider, String issueKey) {
        // Looks the module up by key in the plugin descriptor; an unknown key makes get() throw
        // instead of rendering nothing.
        PluginDescriptor.Module module = host.host.descriptor().modules.stream().filter(m -> m.key.equals(key)).findFirst().get();
        return host.bean(HostServices.class).render(module.view,
                host.host.module(provider).getContextMap(Collections.singletonMap("issue", issue(issueKey))));
    }

    static String tab(String issueKey) {
        List<IssueAction> actions = host.host.module(CommitsIssueTabPanel.class).getActions(new GetActionsRequest(issue(issueKey), null));
        // The whole tab comes back as a single action whose HTML holds the full commit list.
        assertEquals(1, actions.size());
        return actions.get(0).getHtml();
    }

    @Test
    void browsePageShowsPanelsHiddenWithoutLicence() throws Exception {
        TestHost.Response page = host.get("user", "/browse/TEST-1");
        assertEquals(200, page.status);
        // Over HTTP the issue renders but the panels are left out, since the licence is not valid
        // on this host.
        assertTrue(page.body.contains("TEST-1: First") && !page.body.contains("commits-tabpanel") && !page.body.contains("side-panel"), page.body);
        assertEquals(404, host.get("user", "/browse/NOPE-1").status);
    }

    @Test
    void tabListsEachCommit() {
        String html = tab("TEST-1");
        // 13 is alpha's 11 TEST-1 commits plus beta's 2; "TEST-3 typo" must not match.
        assertTrue(html.contains("<p>Commits: 13</p>"), html);
        assertTrue(html.contains("<td>TEST-1 fix on gitlab</td>") && html.contains("<td>TEST-1 change 0</td>") && !html.contains("TEST-3"), html);
        assertTrue(html.contains("<img src=\"https://gitlab.com/avatar/") && html.contains("<img src=\"https://github.com/avatar/"), html);
        // The link carries the full SHA and its text is the first 7 characters.
        assertTrue(html.contains("Dev Eloper</td>\n<td><a href=\"https://gitlab.com/issueview/beta/commit/" + fix.name() + "\">" + fix.name().substring(0, 7)), html);
        assertTrue(html.contains("<a href=\"https://gitlab.com/issueview/beta\">beta</a>") && html.contains(">TEST-1-b0</a>"), html);
        assertTrue(html.contains("<td>2\n<ul>\n<li>ADD fix.txt +2 -0</li>\n<li>ADD notes.txt +2 -0</li>"), html);
        // Newest first: fix (2030) comes before "TEST-1 change 10" (2021, +7200 s).
        assertTrue(html.indexOf("TEST-1 fix on gitlab") < html.indexOf("TEST-1 change 10"), html);
        assertEquals("<p>No commits</p>", tab("TEST-2").trim());
        // Only the first 11 characters of the formatted GITHUB_TIME are compared with the panel
        // text.
        assertTrue(webPanel("commits-side-panel", CommitsSidePanelContextProvider.class, "TEST-3").contains("TEST-3 typo (Dev Eloper, " + time(GITHUB_TIME).substring(0, 11)));
    }

    /** Azure DevOps URLs (no "user@" in them) keep "https://" in the tab's links and the repositories table. */
    @Test
    void azureLinks() throws Exception {
        Git az = TestGitHost.createRepo("dev.azure.com/org/proj/az-two", true, "DEMO-1 on azure");
        az.branchCreate().setName("DEMO-1-work").call();
        TestGitHost.push(az);
        String url = "https://dev.azure.com/org/proj/_git/az-two";
        assertEquals(201, host.postForm("admin", REST + "/config/addRepository",
                "{\"url\":\"" + url + "\",\"gitToken\":\"" + TestGitHost.TOKEN + "\"}", null).status);
        String html = tab("DEMO-1");
        // The checks only use contains, so they hold whether or not the Enterprise test has
        // already added its DEMO-1 commit.
        assertTrue(html.contains("<a href=\"" + url + "/commit/") && html.contains("<a href=\"" + url + "\">az-two</a>"), html);
        assertTrue(html.contains("<a href=\"" + url + "?version=GB") && !html.contains("https:///"), html);
        String table = host.post("admin", REST + "/repositoriesTable/page", "application/json", "{\"pageNumber\":1}").body;
        assertTrue(table.contains("data-url=\"" + url + "\"") && !table.contains("https:///"), table);
    }

    /** A GitHub Enterprise repository's commits show their authors' avatars from that server. */
    @Test
    void enterpriseAvatars() throws Exception {
        TestGitHost.createRepo("ghe.local/issueview/gamma", false, "DEMO-1 on enterprise");
        assertEquals(201, host.postForm("admin", REST + "/config/addRepository", "{\"url\":\"https://ghe.local/issueview/gamma\"}", null).status);
        String html = tab("DEMO-1");
        assertTrue(html.contains("<img src=\"https://ghe.local/avatar/"), html);
    }

    @Test
    void sidePanelCountsPluralsAndLatestTimes() {
        String panel = webPanel("git-side-panel", GitSidePanelContextProvider.class, "TEST-1");
        // 13 commits are last updated at LAST_TIME. 11 branches are last updated at BRANCH_TIME,
        // because feature/TEST-1's commit is newer than every alpha branch tip.
        assertTrue(panel.contains("data-plural-form=\"5\">13 commits</a>,\nlast " + time(LAST_TIME)), panel);
        assertTrue(panel.contains("data-plural-form=\"5\">11 branches</a>,\nlast updated " + time(BRANCH_TIME)), panel);
        String one = webPanel("git-side-panel", GitSidePanelContextProvider.class, "TEST-3");
        assertTrue(one.contains("data-plural-form=\"1\">1 commit</a>") && one.contains("<p>No branches</p>"), one);
    }

    @Test
    void commitsTablePages() throws Exception {
        String first = host.get("user", REST + "/commitsTable/page?issueKey=TEST-1&pageNumber=1").body;
        // With 13 commits, page 1 has 10 rows and page 2 has 3. Splitting on "<tr>" gives the text
        // before the first row plus one piece per row, and the 2 subtracted covers that text and
        // one non-commit row.
        assertEquals(10, first.split("<tr>").length - 2, first);
        // LAST_TIME (2030) sorts before BRANCH_TIME (2025).
        assertTrue(first.indexOf("TEST-1 fix on gitlab") < first.indexOf("TEST-1 start"), first);
        assertTrue(first.contains("<td data-plural-form=\"2\">2 files<ul>\n<li>ADD <a href=\"https://gitlab.com/issueview/beta/commit/" + fix.name() + "#"), first);
        String next = REST + "/commitsTable/page?issueKey=TEST-1&amp;pageNumber=2";
        assertTrue(first.contains("<b data-page=\"1\">1</b> <a href=\"" + next + "\" data-page=\"2\">2</a>"), first);
        assertTrue(first.contains("<a href=\"" + REST + "/commitdiff/getAllDiffs?commitSha=" + fix.name() + "\">diffs</a>"), first);
        assertTrue(first.contains("<a href=\"" + REST + "/commitdiff/getpopupcontent?commitSha=" + fix.name() + "&amp;fileName=fix.txt\">diff</a>"), first);
        String second = host.get("user", next.replace("&amp;", "&")).body;
        assertEquals(3, second.split("<tr>").length - 2, second);
        assertTrue(second.contains("<td>TEST-1 change 0</td>") && second.contains("<b data-page=\"2\">2</b>"), second);
    }

    @Test
    void branchesTablePagesAndLoadAmount() throws Exception {
        String first = host.get("user", REST + "/branchesTable/page?issueKey=TEST-1&pageNumber=1").body;
        assertEquals(10, first.split("<tr>").length - 2, first);
        assertTrue(first.startsWith("<p>Commits: 13</p>"), first);
        assertTrue(first.contains("<a href=\"https://gitlab.com/issueview/beta/merge_requests/new?merge_request%5Bsource_branch%5D=feature/TEST-1\">"), first);
        assertTrue(first.contains("<a href=\"https://github.com/issueview/alpha/pull/new/TEST-1-b9\">"), first);
        String next = REST + "/branchesTable/page?issueKey=TEST-1&amp;pageNumber=2";
        assertTrue(first.contains("<a href=\"" + next + "\" data-page=\"2\">2</a>"), first);
        String second = host.get("user", next.replace("&amp;", "&")).body;
        assertTrue(second.contains(">TEST-1-b0</a></td>") && second.contains("<b data-page=\"2\">2</b>"), second);
        // load-amount counts pages from 0 while the tables count from 1. Page 0 holds 10 of the 11
        // branches and links to page 1.
        String block = host.get("user", REST + "/branches/load-amount?issueKey=TEST-1&page=0").body;
        assertEquals(10, block.split("<li>").length - 1, block);
        String more = REST + "/branches/load-amount?issueKey=TEST-1&amp;page=1";
        assertTrue(block.contains("<a href=\"" + more + "\">More branches</a>"), block);
        block = host.get("user", more.replace("&amp;", "&")).body;
        // Page 1 holds only b0, the last branch, so there is no "More" link.
        assertTrue(block.contains(">TEST-1-b0</a> in <a href=\"https://github.com/issueview/alpha\">alpha</a></li>") && !block.contains("More"), block);
        // twelve branches on one commit share its time: the two blocks show each of them once
        Git gamma = TestGitHost.createRepo("github.com/issueview/gamma", false, "init");
        for (int i = 0; i < 12; i++) {
            gamma.branchCreate().setName("TEST-2-t" + i).call();
        }
        TestGitHost.push(gamma);
        assertEquals(201, host.postForm("admin", REST + "/config/addRepository", "{\"url\":\"https://github.com/issueview/gamma.git\"}", null).status);
        String both = host.get("user", REST + "/branches/load-amount?issueKey=TEST-2&page=0").body
                + host.get("user", REST + "/branches/load-amount?issueKey=TEST-2&page=1").body;
        for (int i = 0; i < 12; i++) {
            // A split length of 2 means the name appears exactly once across both blocks.
            assertEquals(2, both.split(">TEST-2-t" + i + "</a>").length, both);
        }
    }

    @Test
    void nonNumericPageNumber() throws Exception {
        // A non-numeric page still gets 200, with an empty commits or branches result rather than
        // an error.
        TestHost.Response commits = host.get("user", REST + "/commitsTable/page?issueKey=TEST-1&pageNumber=two");
        assertEquals(200, commits.status);
        assertEquals("<p>No commits</p>", commits.body.trim());
        assertEquals("<p>No branches</p>", host.get("user", REST + "/branchesTable/page?issueKey=TEST-1&pageNumber=two").body.trim());
        // the app reads it as index -1, which ActiveObjects renders without an offset: the first branches
        assertEquals(200, host.get("user", REST + "/branches/load-amount?issueKey=TEST-1&page=two").status);
    }

    @Test
    void commitDiffs() throws Exception {
        String popup = host.get("user", REST + "/commitdiff/getpopupcontent?commitSha=" + fix.name() + "&fileName=fix.txt").body;
        assertTrue(popup.contains("\"repoOfCommit\":\"beta\"") && popup.contains("\"repoUrlOfCommit\":\"https://gitlab.com/issueview/beta\""), popup);
        assertTrue(popup.contains("\"fullCommitMessage\":\"TEST-1 fix on gitlab\\n\\nThe whole story.\""), popup);
        assertTrue(popup.contains("+++ b/fix.txt\\n@@ -0,0 +1,2 @@\\n+one\\n+two\\n"), popup);
        String all = host.get("user", REST + "/commitdiff/getAllDiffs?commitSha=" + fix.name()).body;
        // getAllDiffs lists one entry per changed file, with fix.txt first.
        assertTrue(all.contains("\"diff\":[{\"fileName\":\"fix.txt\",\"difference\":\"diff --git a/fix.txt b/fix.txt\\n"), all);
        assertTrue(all.contains("{\"fileName\":\"notes.txt\",\"difference\":\"diff --git a/notes.txt b/notes.txt\\n"), all);
        assertTrue(all.contains("\"repoOfCommit\":\"beta\"") && all.contains("The whole story."), all);
    }
}
