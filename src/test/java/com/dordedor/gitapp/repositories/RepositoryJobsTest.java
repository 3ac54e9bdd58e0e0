package com.dordedor.gitapp.repositories;

import com.dordedor.gitapp.host.HostTest;
import com.dordedor.gitapp.host.TestGitHost;
import com.dordedor.gitapp.host.TestHost;
import com.dordedor.gitapp.models.entities.issueconnections.DBBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBCommit;
import com.dordedor.gitapp.models.entities.issueconnections.DBIssueToBranch;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.services.gitservice.GitStorageService;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import io.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectInserter;
import org.junit.jupiter.api.Test;

import static com.dordedor.gitapp.host.TestHost.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J4, J5 and J13 (issue 5): repositories added through the form's REST call from the Git hosting stand-in. */
class RepositoryJobsTest extends HostTest {
    static final String CONFIG = REST + "/config";


    /** POSTs the add form: the "json" part with the URL and the given name/value pairs, and the key file if any. */
    static TestHost.Response add(String url, String sshKey, String... fields) throws Exception {
        StringBuilder json = new StringBuilder("{\"url\":\"" + url + "\"");
        for (int i = 0; i < fields.length; i += 2) {
            json.append(",\"").append(fields[i]).append("\":\"").append(fields[i + 1]).append('"');
        }
        return host.postForm("admin", CONFIG + "/addRepository", json.append('}').toString(), sshKey);
    }

    static String get(String path) throws Exception {
        return host.get("admin", CONFIG + path).body;
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static DBRepoData repo(String url) {
        return host.bean(RepositoryService.class).getByUrl(url);
    }

    static Set<String> commitMessages(DBRepoData repo) {
        return Arrays.stream(host.bean(ActiveObjects.class).find(DBCommit.class, Query.select().where("REPO_ID = ?", repo.getID())))
                .map(DBCommit::getShortMessage).collect(Collectors.toCollection(TreeSet::new));
    }

    static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    @Test
    void j4AddByHttpsPublicTokenAndPassword() throws Exception {
        Git alpha = TestGitHost.createRepo("github.com/repojobs/alpha", false, "TEST-1 first change", "no key here", "DEMO-1 and TEST-2 together");
        alpha.branchCreate().setName("feature/TEST-3-work").call();
        TestGitHost.push(alpha);
        TestGitHost.createRepo("github.com/repojobs/secret", true, "TEST-1 private change");
        TestGitHost.createRepo("github.com/repojobs/vault", true, "TEST-2 vault change");

        assertEquals("OK!", add("https://github.com/repojobs/alpha", null).body);
        assertEquals("OK!", add("https://github.com/repojobs/secret", null, "gitToken", TestGitHost.TOKEN).body);
        assertEquals("OK!", add("https://github.com/repojobs/vault", null, "gitUsername", TestGitHost.USER, "gitPassword", TestGitHost.PASSWORD).body);

        assertTrue(Files.isDirectory(home.resolve("data/git-repos/GITHUB/repojobs_alpha/objects")));
        DBRepoData repo = repo("https://github.com/repojobs/alpha");
        assertEquals(set("TEST-1 first change", "DEMO-1 and TEST-2 together"), commitMessages(repo));
        DBBranch[] branches = host.bean(ActiveObjects.class).find(DBBranch.class, Query.select().where("REPO_ID = ?", repo.getID()));
        assertEquals("feature/TEST-3-work", branches.length == 1 ? branches[0].getBranchName() : Arrays.toString(branches));
        assertEquals(set("TEST-1 private change"), commitMessages(repo("https://github.com/repojobs/secret")));
        // the edit form checks a stored token as it does a stored user and password
        String form = get("/createEditForm?repoId=" + repo("https://github.com/repojobs/secret").getID());
        assertTrue(form.contains("id=\"gitToken\"") && !form.contains("credentials-message"), form);
        assertEquals(set("TEST-2 vault change"), commitMessages(repo("https://github.com/repojobs/vault")));
    }

    @Test
    void j4AddBySshKey() throws Exception {
        TestGitHost.createRepo("gitea.local/repojobs/beta", false, "TEST-3 over ssh");
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream pub = new ByteArrayOutputStream(), key = new ByteArrayOutputStream();
        pair.writePublicKey(pub, "tester");
        pair.writePrivateKey(key);
        Files.write(TestGitHost.root().resolve("authorized_keys"), (pub + "\n").getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        String url = "ssh://git@localhost:" + TestGitHost.get().sshPort() + "/gitea.local/repojobs/beta.git";
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        Set<String> tempKeys = set(tmp.list((dir, name) -> name.startsWith("ssh_key")));

        assertTrue(add(url, null).body.contains("id=\"ssh-credentials-message\""));
        assertEquals("OK!", add(url, key.toString()).body);
        assertTrue(Files.isDirectory(home.resolve("data/git-repos/OTHER/repojobs_beta/objects")));
        assertEquals(set("TEST-3 over ssh"), commitMessages(repo(url)));
        // The key checked from the form leaves no copy in the temporary folder.
        assertEquals(tempKeys, set(tmp.list((dir, name) -> name.startsWith("ssh_key"))));

        // Deleting the selected repository removes its key file too.
        Path keyFile = home.resolve("data/ssh/OTHER/repojobs_beta.txt");
        assertTrue(Files.isRegularFile(keyFile));
        assertEquals(200, host.call("DELETE", "admin", CONFIG + "/deleteSelectedRepo", "application/json", ("[\"" + url + "\"]").getBytes()).status);
        assertEquals("true", get("/checkStatus?statusName=delete-selected-repos"));
        assertNull(repo(url));
        assertFalse(Files.exists(keyFile));
    }

    @Test
    void j5StatusesFormTableLogsAndDeletes() throws Exception {
        TestGitHost.createRepo("github.com/repojobs/gamma", false, "TEST-1 gamma");
        TestGitHost.createRepo("github.com/repojobs/delta", false, "TEST-2 delta");
        String gamma = "https://github.com/repojobs/gamma", delta = "https://github.com/repojobs/delta";
        // While the add waits to link its first commit, the form's poll sees it loading.
        CompletableFuture<TestHost.Response> adding;
        synchronized (host.bean(GitStorageService.class)) {
            adding = CompletableFuture.supplyAsync(() -> {
                try {
                    return add(gamma, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            String loading = "empty";
            for (long end = System.currentTimeMillis() + 20000; loading.equals("empty") && System.currentTimeMillis() < end; ) {
                loading = get("/checkRepoLoading?url=" + enc(gamma));
            }
            assertEquals("true", loading);
        }
        assertEquals("OK!", adding.get().body);
        assertEquals("true", get("/checkRepoLoadedStatus?url=" + enc(gamma)));
        assertEquals("empty", get("/checkRepoLoadedStatus?url=" + enc(gamma)));
        int id = repo(gamma).getID();
        String form = get("/createEditForm?repoId=" + id);
        assertTrue(form.contains("value=\"" + gamma + "\" readonly") && form.contains("id=\"public-repo-message\""), form);

        // A remote with a lost file: the credential check passes, the clone fails and leaves its logs.
        String broken = "https://github.com/repojobs/broken";
        Path gitDir = TestGitHost.root().resolve("repos/github.com/repojobs/broken.git");
        try (Git git = Git.init().setGitDir(gitDir.toFile()).setDirectory(Files.createTempDirectory("broken").toFile()).call()) {
            TestGitHost.commit(git, "TEST-3 broken");
        }
        String blob = new ObjectInserter.Formatter().idFor(Constants.OBJ_BLOB, "TEST-3 broken\n".getBytes()).name();
        Files.delete(gitDir.resolve("objects/" + blob.substring(0, 2) + "/" + blob.substring(2)));
        assertEquals("OK!", add(broken, null).body);
        assertEquals("false", get("/checkRepoLoadedStatus?url=" + enc(broken)));
        int brokenId = repo(broken).getID();
        assertTrue(get("/getLogs?repoId=" + brokenId).contains("TransportException"));
        assertEquals(200, host.call("PUT", "admin", CONFIG + "/clearLogs?repoId=" + brokenId, null, null).status);
        assertEquals("", get("/getLogs?repoId=" + brokenId));

        String page = host.post("admin", REST + "/repositoriesTable/page", "application/json",
                "{\"pageNumber\":1,\"repoUrl\":\"BROKEN\",\"gitProvider\":\"GitHub\"}").body;
        assertTrue(page.contains("data-url=\"" + broken + "\"") && page.contains("<td>error</td>") && !page.contains(gamma), page);

        assertEquals(200, host.call("DELETE", "admin", CONFIG + "/deleteById?repoId=" + id, null, null).status);
        assertEquals("true", get("/checkStatus?statusName=delete-repo" + id));
        assertNull(repo(gamma));
        assertFalse(Files.exists(home.resolve("data/git-repos/GITHUB/repojobs_gamma")));
        assertEquals(200, host.call("DELETE", "admin", CONFIG + "/deleteSelectedRepo", "application/json", ("[\"" + broken + "\"]").getBytes()).status);
        assertEquals("true", get("/checkStatus?statusName=delete-selected-repos"));
        assertNull(repo(broken));

        assertEquals("OK!", add(delta, null).body);
        assertEquals(200, host.get("admin", CONFIG + "/cancelCloneRepo?url=" + enc(delta)).status);
        assertNull(repo(delta));
        assertFalse(Files.exists(home.resolve("data/git-repos/GITHUB/repojobs_delta")));
        assertEquals("OK!", add(delta, null).body);
        // A thousand branch links to issues are let go too.
        Git zeta = TestGitHost.createRepo("github.com/repojobs/zeta", false, "TEST-1 zeta");
        for (int i = 0; i < 1000; i++) {
            zeta.branchCreate().setName("TEST-1-b" + i).call();
        }
        TestGitHost.push(zeta);
        assertEquals("OK!", add("https://github.com/repojobs/zeta", null).body);
        assertTrue(host.bean(ActiveObjects.class).count(DBIssueToBranch.class) >= 1000);
        assertEquals(200, assertTimeoutPreemptively(Duration.ofMinutes(1),
                () -> host.call("DELETE", "admin", CONFIG + "/deleteAllRepo", "application/json", null)).status);
        assertEquals("true", get("/checkStatus?statusName=delete-all-repos"));
        assertEquals(0, host.bean(ActiveObjects.class).count(DBRepoData.class));
        assertFalse(Files.exists(home.resolve("data/git-repos")));
    }

    /** Issue 31: repositories with the same last update time are listed once each across the table's pages. */
    @Test
    void j5TablePagesListEachRepositoryOnce() throws Exception {
        ActiveObjects ao = host.bean(ActiveObjects.class);
        Date time = new Date();
        Set<String> urls = new TreeSet<>();
        for (int i = 0; i < 15; i++) {
            DBRepoData row = ao.create(DBRepoData.class);
            row.setUrlName("https://github.com/repojobs/paged" + i);
            row.setGitProvider("GITHUB");
            row.setLastUpdatedTime(time);
            row.save();
            urls.add(row.getUrlName());
        }
        List<String> first = null;
        for (int load = 0; load < 3; load++) {
            List<String> listed = new ArrayList<>();
            for (int page = 1; page <= 2; page++) {
                Matcher url = Pattern.compile("data-url=\"([^\"]+)\"").matcher(host.post("admin", REST + "/repositoriesTable/page",
                        "application/json", "{\"pageNumber\":" + page + ",\"repoUrl\":\"repojobs/paged\"}").body);
                while (url.find()) {
                    listed.add(url.group(1));
                }
            }
            assertEquals(new ArrayList<>(urls), listed.stream().sorted().collect(Collectors.toList()));
            first = first == null ? listed : first;
            assertEquals(first, listed);
        }
        ao.delete(ao.find(DBRepoData.class, Query.select().where("URL_NAME LIKE ?", "%repojobs/paged%")));
    }

    @Test
    void j13SentryGetsReportedErrorsOnlyWhenActive() throws Exception {
        Path log = TestGitHost.root().resolve("sentry.log");
        System.setProperty("sentry.dsn", "http://public:secret@localhost:" + TestGitHost.get().httpPort() + "/5?async=false");
        Sentry.close(); // a client made before the DSN was set would not send
        try {
            assertEquals(200, host.get("admin", CONFIG + "/activateLogsSend?active=false").status);
            long before = lines(log);
            assertEquals(422, add("nowhere", null).status);
            assertEquals(before, lines(log));
            assertEquals(200, host.get("admin", CONFIG + "/activateLogsSend?active=true").status);
            assertEquals(422, add("nowhere", null).status);
            assertEquals(before + 1, lines(log));
            assertTrue(new String(Files.readAllBytes(log)).contains("valid-check-error-invalid-repo-url"));
        } finally {
            host.get("admin", CONFIG + "/activateLogsSend?active=false");
            System.clearProperty("sentry.dsn");
            Sentry.close();
        }
    }

    static long lines(Path file) throws Exception {
        return Files.exists(file) ? Files.readAllLines(file).size() : 0;
    }

    /** Cancel while a repository added with ".git" loads: it, its commits, branches and folder go; a new add loads. */
    @Test
    void cancelWhileLoadingARepositoryAddedWithGitSuffix() throws Exception {
        Git epsilon = TestGitHost.createRepo("github.com/repojobs/epsilon", false, "TEST-2 epsilon", "TEST-2 more");
        epsilon.branchCreate().setName("TEST-2-work").call();
        TestGitHost.push(epsilon);
        String url = "https://github.com/repojobs/epsilon.git";
        CompletableFuture<TestHost.Response> adding;
        int id;
        // The add cannot link its first commit before the page cancels.
        synchronized (host.bean(GitStorageService.class)) {
            adding = CompletableFuture.supplyAsync(() -> {
                try {
                    return add(url, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            for (long end = System.currentTimeMillis() + 20000; repo(url) == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
            }
            id = repo(url).getID();
            assertEquals(200, host.get("admin", CONFIG + "/cancelCloneRepo?url=" + enc(url)).status);
        }
        assertEquals("OK!", adding.get().body);
        assertNull(repo(url));
        ActiveObjects ao = host.bean(ActiveObjects.class);
        assertEquals(0, ao.count(DBCommit.class, Query.select().where("REPO_ID = ?", id)));
        assertEquals(0, ao.count(DBBranch.class, Query.select().where("REPO_ID = ?", id)));
        assertFalse(Files.exists(home.resolve("data/git-repos/GITHUB/repojobs_epsilon")));
        assertEquals("OK!", add(url, null).body);
        assertEquals(set("TEST-2 epsilon", "TEST-2 more"), commitMessages(repo(url)));
    }

    @Test
    void wrongOrMissingCredentialsAnswerTheForm() throws Exception {
        TestGitHost.createRepo("github.com/repojobs/locked", true, "TEST-1 locked");
        String url = "https://github.com/repojobs/locked";
        String wrong = add(url, null, "gitToken", "wrong-token").body;
        assertTrue(wrong.contains("id=\"wrong-credentials-message\"") && wrong.contains("value=\"wrong-token\""), wrong);
        assertTrue(add(url, null).body.contains("id=\"git-credentials-message\""));
        assertNull(repo(url));
        // a self-managed server that does not answer gets the form too
        assertTrue(add("http://gitlab.local:1/repojobs/down", null).body.contains("id=\"git-credentials-message\""));
    }

    @Test
    void invalidRepositoryUrl() throws Exception {
        TestHost.Response answer = add("github.com/repojobs/alpha", null);
        assertEquals(422, answer.status);
        assertEquals("valid-check-error-invalid-repo-url", answer.body);
        for (String json : new String[]{"{}", "{\"url\":\"\"}"}) {
            answer = host.postForm("admin", CONFIG + "/addRepository", json, null);
            assertEquals(422, answer.status);
            assertEquals("valid-check-error-empty-repo-url", answer.body);
        }
    }

    @Test
    void unknownRepositoryId() throws Exception {
        String form = get("/createEditForm?repoId=9999");
        assertTrue(form.contains("name=\"url\" value=\"\">") && form.contains("editRepo\" value=\"false\""), form);
        assertEquals("", get("/getLogs?repoId=9999"));
        assertEquals(200, host.call("PUT", "admin", CONFIG + "/clearLogs?repoId=9999", null, null).status);
    }
}
