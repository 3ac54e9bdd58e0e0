// Stand-in for the Git hosting services (GitHub, GitHub Enterprise, GitLab, Bitbucket, Azure DevOps, Gitea, Beanstalk) and Sentry's event store.
package stubs.githost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.DispatcherType;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.git.pack.GitPackCommand;
import org.apache.sshd.git.pack.GitPackCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.transport.resolver.ServiceNotEnabledException;
import org.eclipse.jgit.util.FS;

/**
 * The Git hosting stand-in: one folder of bare repositories served as each provider would.
 * <p>
 * Layout: {@code <repos>/<host name>/<path>.git} (the ".git" suffix of the folder is optional), where the host name
 * is the one the request came in on and the path is the URL's, without ".git":
 * <ul>
 * <li>GitHub {@code https://github.com/o/r} → {@code github.com/o/r.git}; GitHub Enterprise {@code ghe.local/o/r.git};</li>
 * <li>GitLab {@code gitlab.com/group/sub/r.git} (any depth; self-managed: {@code gitlab.local/...});</li>
 * <li>Bitbucket cloud {@code bitbucket.org/<username>/r.git}; server {@code <custom>/scm/KEY/r} → {@code <host>/KEY/r.git};</li>
 * <li>Azure {@code https://dev.azure.com/org/proj/_git/r} → {@code dev.azure.com/org/proj/r.git};</li>
 * <li>Gitea, Beanstalk, others: {@code <host>/<path>.git} (e.g. {@code gitea.local}, {@code beanstalk.local}, {@code localhost}).</li>
 * </ul>
 * A repository whose folder holds a file named {@code private} needs credentials (Basic: the settings' user+password,
 * or the token as user or as password); the others are public. Git is served read-only (upload-pack) over HTTP, HTTPS
 * and SSH. Over SSH the host is unknown, so {@code <path>} is looked up in each host folder (sorted), or as
 * {@code <host>/<path>} from the root. Provider pages, REST calls and pipelines: {@link Router}, {@link Api}.
 * <p>
 * Start: {@code java -cp ... stubs.githost.GitHost githost.properties} (keys: {@link Settings}); tests:
 * {@code GitHost h = GitHost.start(settings); h.httpPort(); h.stop();}.
 */
public final class GitHost {
    /** Names the certificate covers when no hosts file is set (the same as stubs/hosts). */
    static final String[] NAMES = {"localhost", "github.com", "api.github.com", "gitlab.com", "bitbucket.org",
        "api.bitbucket.org", "dev.azure.com", "app.vssps.visualstudio.com", "ghe.local", "gitlab.local", "gitea.local",
        "bitbucket.local", "beanstalk.local", "sentry.local"};

    private final Server jetty = new Server();
    private final SshServer sshd;
    private final ServerConnector http, https;

    private GitHost(Settings s) throws Exception {
        Repos repos = new Repos(s.repos);
        Files.createDirectories(s.repos);
        GitServlet git = new GitServlet();
        git.setRepositoryResolver((req, name) -> {
            Path dir = repos.find(req.getServerName().toLowerCase(), name);
            if (dir == null) throw new RepositoryNotFoundException(name);
            try {
                return RepositoryCache.open(RepositoryCache.FileKey.exact(dir.toFile(), FS.DETECTED), true);
            } catch (IOException e) {
                throw new RepositoryNotFoundException(name, e);
            }
        });
        git.setReceivePackFactory((req, db) -> {
            throw new ServiceNotEnabledException();
        });
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.addServlet(new ServletHolder(git), "/*");
        ctx.addFilter(new FilterHolder(new Router(repos, s)), "/*", EnumSet.of(DispatcherType.REQUEST));
        jetty.setHandler(ctx);
        HttpConfiguration conf = new HttpConfiguration();
        conf.setSendServerVersion(false);
        http = s.httpPort < 0 ? null : connector(s.httpPort, new HttpConnectionFactory(conf, HttpCompliance.LEGACY));
        if (s.httpsPort >= 0) {
            makeKeystore(s);
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(s.keystore.toString());
            ssl.setKeyStorePassword(s.keystorePassword);
            HttpConfiguration secure = new HttpConfiguration(conf);
            secure.addCustomizer(new SecureRequestCustomizer(false));
            https = connector(s.httpsPort, new SslConnectionFactory(ssl, "http/1.1"),
                    new HttpConnectionFactory(secure, HttpCompliance.LEGACY));
        } else {
            https = null;
        }
        sshd = s.sshPort < 0 ? null : ssh(s, repos);
    }

    public static GitHost start(Settings s) throws Exception {
        GitHost h = new GitHost(s);
        try {
            h.jetty.start();
            if (h.sshd != null) h.sshd.start();
        } catch (Exception e) {
            h.stop();
            throw e;
        }
        return h;
    }

    public int httpPort() {
        return http == null ? -1 : http.getLocalPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getLocalPort();
    }

    public int sshPort() {
        return sshd == null ? -1 : sshd.getPort();
    }

    public void stop() throws Exception {
        if (sshd != null) sshd.stop(true);
        jetty.stop();
    }

    public static void main(String[] args) throws Exception {
        GitHost h = start(Settings.load(Paths.get(args[0])));
        System.out.println("Git hosting stand-in: http " + h.httpPort() + ", https " + h.httpsPort() + ", ssh " + h.sshPort());
        h.jetty.join();
    }

    private ServerConnector connector(int port, org.eclipse.jetty.server.ConnectionFactory... factories) {
        ServerConnector c = new ServerConnector(jetty, factories);
        c.setHost("127.0.0.1");
        c.setPort(port);
        jetty.addConnector(c);
        return c;
    }

    private static SshServer ssh(Settings s, Repos repos) {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(s.sshPort);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(s.hostKey);
        keys.setAlgorithm("RSA");
        keys.setKeySize(2048);
        sshd.setKeyPairProvider(keys);
        List<NamedFactory<Signature>> sigs = new ArrayList<>(sshd.getSignatureFactories());
        if (!sigs.contains(BuiltinSignatures.rsa)) sigs.add(BuiltinSignatures.rsa); // ssh-rsa (SHA-1) for JSch
        sshd.setSignatureFactories(sigs);
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(s.authorizedKeys != null
                ? s.authorizedKeys : s.repos.resolve("authorized_keys")));
        sshd.setPasswordAuthenticator(null);
        sshd.setKeyboardInteractiveAuthenticator(null);
        sshd.setCommandFactory(new GitPackCommandFactory((cmd, args, session, fs) -> repos.sshRoot(args[1].replaceAll("^'|'$", ""))) {
            @Override
            public GitPackCommand createGitCommand(String command) {
                if (!command.startsWith("git-upload-pack")) throw new IllegalArgumentException("read-only: " + command);
                return super.createGitCommand(command);
            }
        });
        return sshd;
    }

    /** Makes the HTTPS key store (self-signed RSA, SubjectAltName = the hosts file's names) and its trust store. */
    private static void makeKeystore(Settings s) throws IOException, InterruptedException {
        if (s.keystore == null) s.keystore = s.repos.resolveSibling("githost-keystore.p12");
        if (s.truststore == null) s.truststore = s.keystore.resolveSibling("githost-truststore.jks");
        if (Files.exists(s.keystore)) return;
        Set<String> names = new LinkedHashSet<>();
        if (s.hostsFile != null && Files.exists(s.hostsFile)) {
            for (String line : Files.readAllLines(s.hostsFile)) {
                String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
                names.addAll(Arrays.asList(w).subList(Math.min(1, w.length), w.length));
            }
        } else {
            names.addAll(Arrays.asList(NAMES));
        }
        StringBuilder san = new StringBuilder("ip:127.0.0.1");
        for (String n : names) if (!n.isEmpty()) san.append(n.matches("[0-9.]+") ? ",ip:" : ",dns:").append(n);
        if (s.keystore.getParent() != null) Files.createDirectories(s.keystore.getParent());
        if (s.truststore.getParent() != null) Files.createDirectories(s.truststore.getParent());
        Path cert = Files.createTempFile("githost", ".cer");
        String pw = s.keystorePassword, ks = s.keystore.toString();
        keytool("-genkeypair", "-alias", "githost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=githost", "-ext", "SAN=" + san, "-storetype", "PKCS12", "-keystore", ks, "-storepass", pw, "-keypass", pw);
        keytool("-exportcert", "-alias", "githost", "-keystore", ks, "-storepass", pw, "-file", cert.toString());
        Files.deleteIfExists(s.truststore);
        keytool("-importcert", "-noprompt", "-alias", "githost", "-file", cert.toString(), "-storetype", "JKS",
                "-keystore", s.truststore.toString(), "-storepass", pw);
        Files.delete(cert);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        Path own = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = new ArrayList<>();
        cmd.add(Files.isExecutable(own) ? own.toString() : "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
