package com.dordedor.gitapp.host;

import stubs.githost.GitHost;
import stubs.githost.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Test helper: one Git hosting stand-in per test JVM (HTTPS on 443 for the public host names, which the surefire
 * settings map to this machine; HTTP and SSH on free ports), and repositories made with JGit in its folder.
 * Credentials it accepts: token "test-token", user "tester" with password "secret".
 */
public final class TestGitHost {
    public static final String TOKEN = "test-token", USER = "tester", PASSWORD = "secret";
    private static GitHost gitHost;
    private static Path root;

    private TestGitHost() {
    }

    /** Starts the stand-in once; its key and trust stores are made under target/githost (see the surefire settings). */
    public static synchronized GitHost get() throws Exception {
        if (gitHost == null) {
            root = Files.createTempDirectory("githost");
            Settings s = new Settings(root.resolve("repos"));
            s.httpPort = 0;
            s.sshPort = 0;
            s.keystore = Paths.get("target/githost/keystore.p12").toAbsolutePath();
            s.truststore = Paths.get("target/githost/truststore.jks").toAbsolutePath();
            s.hostsFile = Paths.get("stubs/hosts").toAbsolutePath();
            s.authorizedKeys = root.resolve("authorized_keys");
            s.token = TOKEN;
            s.user = USER;
            s.password = PASSWORD;
            s.sentryLog = root.resolve("sentry.log");
            gitHost = GitHost.start(s);
        }
        return gitHost;
    }

    public static Path root() throws Exception {
        get();
        return root;
    }

    /**
     * Makes the bare repository {@code <host>/<path>.git} (e.g. "github.com/owner/name") with one commit per message
     * on master, and returns a working clone that {@link #commit} and {@link #push} add to.
     */
    public static Git createRepo(String hostAndPath, boolean isPrivate, String... messages) throws Exception {
        Path bare = root().resolve("repos").resolve(hostAndPath + ".git");
        Files.createDirectories(bare);
        Git.init().setBare(true).setDirectory(bare.toFile()).call().close();
        if (isPrivate) {
            Files.createFile(bare.resolve("private"));
        }
        File work = Files.createTempDirectory("work").toFile();
        Git git = Git.init().setDirectory(work).call();
        git.getRepository().getConfig().setString("remote", "origin", "url", bare.toUri().toString());
        git.getRepository().getConfig().save();
        for (String message : messages) {
            commit(git, message);
        }
        push(git);
        return git;
    }

    /** Commits a change to a file named after the commit count, by a fixed author. */
    public static void commit(Git git, String message) throws Exception {
        File dir = git.getRepository().getWorkTree();
        int n = dir.list().length;
        Files.write(dir.toPath().resolve("file" + n + ".txt"), (message + "\n").getBytes(StandardCharsets.UTF_8));
        git.add().addFilepattern(".").call();
        PersonIdent author = new PersonIdent("Dev Eloper", "dev@example.com");
        git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
    }

    /** Pushes every branch to the bare repository. */
    public static void push(Git git) throws Exception {
        git.push().setRemote("origin").setRefSpecs(new RefSpec("+refs/heads/*:refs/heads/*")).setForce(true).call();
    }
}
