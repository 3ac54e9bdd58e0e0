// Stand-in for the Git hosting services (GitHub, GitLab, Bitbucket, Azure DevOps, Gitea, Beanstalk, Sentry): its settings.
package stubs.githost;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings of the Git hosting stand-in. Ports: 0 picks a free port, -1 leaves the listener off.
 * Properties file keys (relative paths are read against the file's folder):
 * repos, http.port, https.port, https.keystore, https.truststore, https.password, hosts.file,
 * ssh.port, ssh.authorized_keys, ssh.hostkey, auth.token, auth.user, auth.password, sentry.log.
 */
public class Settings {
    public Path repos;
    public int httpPort = 8929, httpsPort = 443, sshPort = 2222;
    /** PKCS12 key store for HTTPS, made with keytool when missing; the trust store (JKS) is made beside it. */
    public Path keystore, truststore;
    public String keystorePassword = "changeit";
    /** Names for the certificate (jdk.net.hosts.file format); null: {@link GitHost#NAMES}. */
    public Path hostsFile;
    /** authorized_keys for SSH public-key logins; host key file (null: a new RSA key in memory). */
    public Path authorizedKeys, hostKey;
    /** Accepted credentials: the token (as token, bearer, PRIVATE-TOKEN or Basic password/user) and user+password. */
    public String token, user, password;
    /** Where Sentry events are appended, one JSON line each (null: not written). */
    public Path sentryLog;

    public Settings(Path repos) {
        this.repos = repos;
    }

    public static Settings load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        }
        Path dir = file.toAbsolutePath().getParent();
        Settings s = new Settings(path(dir, p, "repos"));
        s.httpPort = Integer.parseInt(p.getProperty("http.port", "8929").trim());
        s.httpsPort = Integer.parseInt(p.getProperty("https.port", "443").trim());
        s.sshPort = Integer.parseInt(p.getProperty("ssh.port", "2222").trim());
        s.keystore = path(dir, p, "https.keystore");
        s.truststore = path(dir, p, "https.truststore");
        s.keystorePassword = p.getProperty("https.password", s.keystorePassword).trim();
        s.hostsFile = path(dir, p, "hosts.file");
        s.authorizedKeys = path(dir, p, "ssh.authorized_keys");
        s.hostKey = path(dir, p, "ssh.hostkey");
        s.token = p.getProperty("auth.token");
        s.user = p.getProperty("auth.user");
        s.password = p.getProperty("auth.password");
        s.sentryLog = path(dir, p, "sentry.log");
        return s;
    }

    private static Path path(Path dir, Properties p, String key) {
        String v = p.getProperty(key);
        return v == null || v.trim().isEmpty() ? null : dir.resolve(v.trim()).normalize();
    }
}
