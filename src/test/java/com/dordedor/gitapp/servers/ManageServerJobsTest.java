/*
 * Runs the server manager's REST jobs end to end against the test host as admin, then reads the
 * stored rows through ActiveObjects to check what each job left behind. setUp creates the fake
 * remote repositories and adds one GitHub, one GitLab and one Azure DevOps server. The four tests
 * share that stored state and run in their @Order sequence: each one relies on what the tests
 * before it left. For example, the reindex test needs repository b on the GitHub server after the
 * edit test, and the delete test expects exactly these servers and repositories.
 */
package com.dordedor.gitapp.servers;

import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.host.TestGitHost;
import com.dordedor.gitapp.host.TestHost;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import net.java.ao.Query;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dordedor.gitapp.host.TestGitHost.TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J7: the server manager's jobs on servers added through the page (GitHub, GitLab, Azure DevOps), in the order a user runs them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManageServerJobsTest extends HostTest {
    /**
     * Base path of the config jobs; post and delete append the job name, plus any query string, to
     * it.
     */
    static final String CONFIG = TestHost.REST + "/config";
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Prefix of the GitHub group's repository URLs; adding "a" or "b" gives the exact URL_NAME
     * values and the keys that getReposForFilter answers with.
     */
    static final String GH = "https://github.com/j7gh/";
    /** The GitHub server's fields as the edit form sends them. */
    static final String GITHUB = "\"gitProvider\":\"GITHUB\",\"customServerUrl\":\"https://github.com/\",\"accessToken\":\"" + TOKEN
            + "\",\"groupFilter\":\"j7gh\"";

    /**
     * Set once in setUp and used by the helpers to read stored entities directly, not through the
     * REST answers.
     */
    static ActiveObjects ao;
    /**
     * Kept so the reindex test can commit and push to repository b after it was first indexed.
     */
    static Git b;

    @BeforeAll
    static void setUp() throws Exception {
        ao = host.bean(ActiveObjects.class);
        TestGitHost.createRepo("github.com/j7gh/a", true, "TEST-1 a");
        b = TestGitHost.createRepo("github.com/j7gh/b", true, "TEST-1 b");
        // Repository c is outside the j7gh group, so the GitHub filter answer must not list it;
        // the delete test later adds it on its own.
        TestGitHost.createRepo("github.com/j7x/c", false, "TEST-1 c");
        TestGitHost.createRepo("gitlab.com/j7gl/g", true, "TEST-1 g");
        TestGitHost.createRepo("dev.azure.com/j7org/proj/z", true, "TEST-1 z");
        // The GitHub server starts with only repository a, so the first filter answer expects a
        // true and b false.
        add("{" + GITHUB + ",\"repositories\":[\"" + GH + "a\"]}");
        // The GitLab and Azure servers get one repository each. After the GitHub and GitLab
        // servers are deleted, the delete test expects exactly one server and one repository,
        // Azure's z.
        add("{\"gitProvider\":\"GITLAB\",\"accessToken\":\"" + TOKEN + "\",\"repositories\":[\"https://gitlab.com/j7gl/g.git\"]}");
        add("{\"gitProvider\":\"AZURE\",\"accessToken\":\"" + TOKEN + "\",\"repositories\":[\"https://dev.azure.com/j7org/proj/_git/z\"]}");
    }

    @Test
    @Order(1)
    void j7EditServerFilter() throws Exception {
        int id = serverId("GITHUB");
        // Left without its closing brace so each call can append a repositories list or just "}".
        String request = "{\"serverId\":" + id + "," + GITHUB;
        TestHost.Response form = host.get("admin", CONFIG + "/createServerEditForm?serverId=" + id);
        // The form must carry the stored id, provider and group filter, and an accessToken field;
        // the token's value is not checked.
        assertTrue(form.body.contains("name=\"serverId\" value=\"" + id + "\"") && form.body.contains("value=\"GITHUB\"")
                && form.body.contains("name=\"groupFilter\" value=\"j7gh\"") && form.body.contains("id=\"accessToken\""), form.body);
        assertEquals(filter(true, false), JSON.readTree(post("getReposForFilter", request + "}").body));
        // as many as stored, another one: the stored one goes
        assertEquals(200, post("saveServerAfterEdit", request + ",\"repositories\":[\"" + GH + "b\"]}").status);
        // Replacing the list with b alone removes a's stored repository row as well as its link to
        // the server.
        assertEquals(0, ao.count(DBRepoData.class, Query.select().where("URL_NAME = ?", GH + "a")));

        assertEquals(200, post("saveServerAfterEdit", request + ",\"repositories\":[\"" + GH + "a\",\"" + GH + "b\"]}").status);
        // Saving the same repository b again must not store its TEST-1 commit twice.
        assertEquals(1, commits(GH + "b", "TEST-1"));
        assertEquals(200, post("saveServerAfterEdit", request + ",\"repositories\":[\"" + GH + "b\"]}").status);
        assertEquals(0, ao.count(DBRepoData.class, Query.select().where("URL_NAME = ?", GH + "a")));
        assertEquals(filter(false, true), JSON.readTree(post("getReposForFilter", request + "}").body));
        // Only b remains on the server.
        assertEquals(1, ao.get(DBServer.class, id).getRepositories().length);
        // no list: the server keeps its repositories
        assertEquals(200, post("saveServerAfterEdit", request + "}").status);
        assertEquals(filter(false, true), JSON.readTree(post("getReposForFilter", request + "}").body));
        assertEquals(1, ao.get(DBServer.class, id).getRepositories().length);
    }

    @Test
    @Order(2)
    void j7ReindexServer() throws Exception {
        // This commit is made after b was first indexed, so only the reindex can store it.
        TestGitHost.commit(b, "TEST-2 later");
        TestGitHost.push(b);
        assertEquals(200, host.get("admin", CONFIG + "/reindexServer?serverId=" + serverId("GITHUB")).status);
        assertEquals(1, commits(GH + "b", "TEST-2"));
    }

    @Test
    @Order(3)
    void j7ServersTablePage() throws Exception {
        // With no gitProvider filter, page 1 must hold a row for each of the three servers.
        String all = host.post("admin", TestHost.REST + "/serversTable/page", "application/json", "{\"pageNumber\":1}").body;
        for (String provider : new String[]{"GITHUB", "GITLAB", "AZURE"}) {
            assertTrue(all.contains("<tr id=\"server-" + serverId(provider) + "\""), all);
        }
        // Azure is shown by its display name, and page 1 is marked as the current page.
        assertTrue(all.contains("<td>Azure DevOps</td>") && all.contains("<b data-page=\"1\">1</b>"), all);
        // Filtering by GITLAB must drop the GitHub row.
        String gitlab = host.post("admin", TestHost.REST + "/serversTable/page", "application/json",
                "{\"pageNumber\":1,\"gitProvider\":\"GITLAB\"}").body;
        assertTrue(gitlab.contains("https://gitlab.com/") && !gitlab.contains("github.com"), gitlab);
    }

    @Test
    @Order(4)
    void j7DeleteServers() throws Exception {
        // Deleting a server must also delete its repositories' rows, checked by URL prefix.
        assertEquals(200, delete("deleteServerById?serverId=" + serverId("GITHUB"), null));
        assertEquals(0, ao.count(DBServer.class, Query.select().where("GIT_PROVIDER = ?", "GITHUB")));
        assertEquals(0, ao.count(DBRepoData.class, Query.select().where("URL_NAME LIKE ?", GH + "%")));
        // deleteSelectedServers reads a JSON array of server ids from the DELETE body.
        assertEquals(200, delete("deleteSelectedServers", "[" + serverId("GITLAB") + "]"));
        assertEquals(1, ao.count(DBServer.class));
        assertEquals(1, ao.count(DBRepoData.class));
        // a repository added on its own is no server's and stays
        assertEquals(201, host.postForm("admin", CONFIG + "/addRepository", "{\"url\":\"https://github.com/j7x/c\"}", null).status);
        assertEquals(200, delete("deleteAllServers", null));
        assertEquals(0, ao.count(DBServer.class));
        // Repository c survives deleteAllServers, while Azure's z goes with its server.
        assertEquals(1, ao.count(DBRepoData.class, Query.select().where("URL_NAME = ?", "https://github.com/j7x/c")));
        assertEquals(1, ao.count(DBRepoData.class));
        assertFalse(host.post("admin", TestHost.REST + "/serversTable/page", "application/json", "{\"pageNumber\":1}").body
                .contains("<tr id=\"server-"));
    }

    /** getReposForFilter's answer: the group's repositories, and whether the server's filter holds each. */
    static JsonNode filter(boolean a, boolean b) {
        // Jackson compares object nodes without regard to key order, but an extra key fails the
        // match, so the answer must list exactly a and b.
        return JSON.createObjectNode().put(GH + "a", a).put(GH + "b", b);
    }

    static void add(String json) throws Exception {
        TestHost.Response added = post("addServer", json);
        // A successful addServer answers with a redirect; the body becomes the failure message.
        assertEquals(303, added.status, added.body);
    }

    static int serverId(String provider) {
        // Takes the first match. setUp adds one server per provider; once a server is deleted,
        // indexing the empty array throws.
        return ao.find(DBServer.class, Query.select().where("GIT_PROVIDER = ?", provider))[0].getID();
    }

    /** Commits of the repository linked to the issue. */
    static long commits(String url, String issue) {
        // Exact URL match; a missing repository makes indexing the empty array throw.
        DBRepoData repo = ao.find(DBRepoData.class, Query.select().where("URL_NAME = ?", url))[0];
        // Commits with no issue link are skipped, so only commits linked to this issue key count.
        return java.util.Arrays.stream(ao.find(DBCommit.class, Query.select().where("REPO_ID = ?", repo.getID())))
                .filter(c -> c.getGitlabIssueCommits() != null && issue.equals(c.getGitlabIssueCommits().getIssue())).count();
    }

    static TestHost.Response post(String job, String json) throws Exception {
        // Every job runs as admin with a JSON body.
        return host.post("admin", CONFIG + "/" + job, "application/json", json);
    }

    static int delete(String job, String json) throws Exception {
        // A null json sends the DELETE with no body; only the status code is returned.
        return host.call("DELETE", "admin", CONFIG + "/" + job, "application/json",
                json == null ? null : json.getBytes(StandardCharsets.UTF_8)).status;
    }
}
