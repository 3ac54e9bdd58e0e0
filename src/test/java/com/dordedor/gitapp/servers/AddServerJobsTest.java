package com.dordedor.gitapp.servers;

import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.host.TestGitHost;
import com.dordedor.gitapp.host.TestHost;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.services.gitservice.GitStorageService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.eclipse.jgit.api.Git;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static com.dordedor.gitapp.host.TestGitHost.TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J6: adding a whole server for each provider, through the admin page's REST calls, against the Git hosting stand-in. */
class AddServerJobsTest extends HostTest {
    static final String CONFIG = TestHost.REST + "/config";
    static final ObjectMapper JSON = new ObjectMapper();

    static int port;

    @BeforeAll
    static void setUp() throws Exception {
        port = TestGitHost.get().httpPort();
    }

    /**
     * label, add-server form asked for (null: no form mapper serves it), request fields (%s: the credential, {P}: the
     * stand-in's HTTP port), the group's folder on the stand-in, the repository URL prefix the provider lists, the
     * group filter, and the status a bad credential gets.
     */
    static Stream<Arguments> providers() {
        return Stream.of(
                Arguments.of("GitHub", "GITHUB", "\"gitProvider\":\"GITHUB\",\"accessToken\":\"%s\"",
                        "github.com/j6gh", "https://github.com/j6gh/", "j6gh", 401),
                Arguments.of("GitHub Enterprise", null, "\"gitProvider\":\"GITHUB_ENTERPRISE\",\"customServerUrl\":\"https://ghe.local\",\"accessToken\":\"%s\"",
                        "ghe.local/j6ghe", "https://ghe.local/j6ghe/", "j6ghe", 401),
                Arguments.of("GitLab", "GITLAB", "\"gitProvider\":\"GITLAB\",\"accessToken\":\"%s\"",
                        "gitlab.com/j6gl", "https://gitlab.com/j6gl/", "j6gl", 401),
                Arguments.of("GitLab CE/EE", "GITLAB_E", "\"gitProvider\":\"GITLAB_E\",\"customServerUrl\":\"http://gitlab.local:{P}\",\"accessToken\":\"%s\"",
                        "gitlab.local/j6gle", "http://gitlab.local:{P}/j6gle/", "j6gle", 401),
                Arguments.of("Bitbucket cloud", "BITBUCKET", "\"gitProvider\":\"BITBUCKET\",\"username\":\"tester\",\"password\":\"%s\"",
                        "bitbucket.org/tester", "https://bitbucket.org/tester/", "tester", 500),
                Arguments.of("Bitbucket server", "BITBUCKET", "\"gitProvider\":\"BITBUCKET\",\"customServerUrl\":\"http://bitbucket.local:{P}\",\"accessToken\":\"%s\"",
                        "bitbucket.local/j6bbs", "http://bitbucket.local:{P}/scm/j6bbs/", "j6bbs", 500),
                Arguments.of("Bitbucket server provider", null, "\"gitProvider\":\"BITBUCKET_SERVER\",\"customServerUrl\":\"http://bitbucket.local:{P}\",\"accessToken\":\"%s\"",
                        "bitbucket.local/j6onprem", "http://bitbucket.local:{P}/scm/j6onprem/", "j6onprem", 500),
                Arguments.of("Azure DevOps", "AZURE", "\"gitProvider\":\"AZURE\",\"accessToken\":\"%s\"",
                        "dev.azure.com/j6org/proj", "https://dev.azure.com/j6org/proj/_git/", "j6org", 401),
                Arguments.of("Gitea", "GITEA", "\"gitProvider\":\"GITEA\",\"customServerUrl\":\"http://gitea.local:{P}\",\"accessToken\":\"%s\"",
                        "gitea.local/j6gitea", "http://gitea.local:{P}/j6gitea/", "j6gitea", 401),
                Arguments.of("Beanstalk", "BEANSTALK", "\"gitProvider\":\"BEANSTALK\",\"customServerUrl\":\"http://beanstalk.local:{P}\",\"username\":\"tester\",\"accessToken\":\"%s\"",
                        "beanstalk.local/j6bs", "http://beanstalk.local:{P}/j6bs/", "j6bs", 401));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("providers")
    void j6AddServer(String label, String form, String fields, String dir, String url, String group, int badStatus) throws Exception {
        fields = fields.replace("{P}", "" + port);
        url = url.replace("{P}", "" + port);
        String name = label.toLowerCase().replaceAll("[^a-z]", "");
        String provider = JSON.readTree("{" + fields + "}").get("gitProvider").asText();
        TestGitHost.createRepo(dir + "/" + name + "1", true, "TEST-1 first of " + name);
        TestGitHost.createRepo(dir + "/" + name + "2", true, "TEST-1 second of " + name);
        TestGitHost.createRepo(dir.replace(group, "j6other") + "/" + name, false, "TEST-2 other");
        if (form != null) {
            TestHost.Response page = host.get("admin", CONFIG + "/createAddServerForm?provider=" + form);
            assertEquals(200, page.status);
            assertTrue(page.body.contains("name=\"gitProvider\" value=\"" + form + "\""), page.body);
        }
        String request = "{" + String.format(fields, TOKEN) + ",\"groupFilter\":\"" + group + "\"";
        assertEquals(badStatus, post("getAllRepos", "{" + String.format(fields, "wrong") + "}").status);

        TestHost.Response listed = post("getAllRepos", request + "}");
        assertEquals(200, listed.status, listed.body);
        Map<String, Boolean> repos = JSON.readValue(listed.body, new TypeReference<Map<String, Boolean>>() { });
        List<String> chosen = repos.keySet().stream().filter(u -> u.contains("/" + name)).sorted().collect(Collectors.toList());
        // GitLab lists http_url_to_repo, which ends in ".git"; the app stores the URL without it, a Beanstalk one with it
        String suffix = provider.startsWith("GITLAB") || provider.equals("BEANSTALK") ? ".git" : "";
        String stored = provider.equals("BEANSTALK") ? ".git" : "";
        assertEquals(Arrays.asList(url + name + "1" + suffix, url + name + "2" + suffix), chosen, listed.body);
        assertFalse(repos.containsValue(true) || listed.body.contains("j6other"), listed.body);

        TestHost.Response added = post("addServer", request + ",\"repositories\":" + JSON.writeValueAsString(chosen) + "}");
        assertEquals(303, added.status, added.body);
        assertEquals("/plugins/servlet/git/repos/manage?serversTab=true", added.body);
        assertEquals("{\"all\":\"2\",\"saved\":\"2\",\"checked\":\"2\",\"result\":\"true\"}",
                host.get("admin", CONFIG + "/checkProgressUpdate?url=" + provider + "2").body);
        assertLinked(url + name + "1" + stored, provider);
        assertLinked(url + name + "2" + stored, provider);
        assertEquals(409, post("getAllRepos", request + "}").status);
    }

    /** The page cancels while the second repository clones: the first is defective, the rest are left out. */
    @Test
    void j6CancelCloneServer() throws Exception {
        String url = "https://github.com/j6cancel/";
        Git big = TestGitHost.createRepo("github.com/j6cancel/big", false, "TEST-1 start");
        for (int i = 0; i < 40; i++) {
            TestGitHost.commit(big, "TEST-1 change " + i);
        }
        TestGitHost.push(big);
        for (int i = 1; i <= 3; i++) {
            TestGitHost.createRepo("github.com/j6cancel/small" + i, false, "TEST-1 small");
        }
        List<String> chosen = Arrays.asList(url + "missing", url + "big", url + "small1", url + "small2", url + "small3");
        String request = "{\"gitProvider\":\"GITHUB\",\"username\":\"tester\",\"password\":\"secret\",\"repositories\":"
                + JSON.writeValueAsString(chosen) + "}";
        ExecutorService page = Executors.newSingleThreadExecutor();
        Future<TestHost.Response> added;
        JsonNode progress;
        // "big" waits to link its first commit while the page cancels.
        synchronized (host.bean(GitStorageService.class)) {
            added = page.submit(() -> post("addServer", request));
            do {
                Thread.sleep(5);
                progress = JSON.readTree(host.get("admin", CONFIG + "/checkProgressUpdate?url=GITHUB5").body);
            } while (!progress.path("checked").asText().equals("1") && !added.isDone());
            assertEquals(200, post("cancelCloneServer", "{\"url\":\"GITHUB5\"}").status);
        }
        assertEquals(303, added.get(60, TimeUnit.SECONDS).status);
        page.shutdown();

        progress = JSON.readTree(host.get("admin", CONFIG + "/checkProgressUpdate?url=GITHUB5").body);
        assertEquals("[\"" + url + "missing\"]", progress.get("defectiveRepos").toString());
        assertEquals("false", progress.get("result").asText());
        assertEquals("2", progress.get("checked").asText(), progress.toString());
        assertLinked(url + "big", "GITHUB");
        DBRepoData[] rows = host.bean(ActiveObjects.class).find(DBRepoData.class, Query.select().where("URL_NAME LIKE ?", url + "small%"));
        assertEquals(0, rows.length);
    }

    @Test
    void invalidCustomServerUrlIs422() throws Exception {
        TestHost.Response added = post("addServer", "{\"gitProvider\":\"GITLAB_E\",\"customServerUrl\":\"ftp://gitlab.local\","
                + "\"accessToken\":\"" + TOKEN + "\",\"repositories\":[\"http://gitlab.local/j6/x\"]}");
        assertEquals(422, added.status);
        assertEquals("valid-check-error-invalid-server-url", added.body);
    }

    /** The repository is cloned, belongs to a server of the provider, and its commit is linked to TEST-1. */
    static void assertLinked(String url, String provider) {
        ActiveObjects ao = host.bean(ActiveObjects.class);
        DBRepoData[] rows = ao.find(DBRepoData.class, Query.select().where("URL_NAME = ?", url));
        assertEquals(1, rows.length, url);
        assertTrue(rows[0].getIsClonedToLocal(), url + " " + rows[0].getLogs());
        assertEquals(provider, rows[0].getServer().getGitProvider());
        DBCommit[] commits = ao.find(DBCommit.class, Query.select().where("REPO_ID = ?", rows[0].getID()));
        assertTrue(commits.length > 0, url);
        assertEquals("TEST-1", commits[0].getGitlabIssueCommits().getIssue());
    }

    static TestHost.Response post(String job, String json) throws Exception {
        return host.post("admin", CONFIG + "/" + job, "application/json", json);
    }
}
