// Stand-in for the Git hosting services: the bare repositories of its folder (layout: see GitHost).
package stubs.githost;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

final class Repos {
    final Path root;

    Repos(Path root) {
        this.root = root;
    }

    /** A branch head: the branch name and its commit. */
    static final class Head {
        final String branch;
        final RevCommit commit;

        Head(String branch, RevCommit commit) {
            this.branch = branch;
            this.commit = commit;
        }
    }

    /** The repository a URL path names on a host (Azure "_git/", Bitbucket server "scm/", ".git" optional), or null. */
    Path find(String host, String urlPath) {
        String p = urlPath.replaceAll("^/+|/+$", "");
        int scm = ("/" + p).indexOf("/scm/");
        if (scm >= 0) p = p.substring(scm + 4);
        p = p.replace("/_git/", "/");
        if (p.endsWith(".git")) p = p.substring(0, p.length() - 4);
        if (p.isEmpty() || host.isEmpty()) return null;
        Path h = root.resolve(host);
        for (Path c : new Path[] {h.resolve(p + ".git"), h.resolve(p)}) {
            if (isRepo(c)) return c;
        }
        return null;
    }

    /** The host folder under which an SSH path (any host) is found; the root when the path starts with a host. */
    Path sshRoot(String path) throws IOException {
        String p = path.replaceAll("^/+", "").replaceAll("\\.git$", "");
        if (isRepo(root.resolve(p + ".git")) || isRepo(root.resolve(p))) return root;
        try (Stream<Path> hosts = Files.list(root)) {
            for (Path h : hosts.sorted().collect(Collectors.toList())) {
                if (isRepo(h.resolve(p + ".git")) || isRepo(h.resolve(p))) return h;
            }
        }
        return root;
    }

    /** Names (path under the host folder, without ".git") of all repositories of a host, sorted. */
    List<String> list(String host) throws IOException {
        List<String> out = new ArrayList<>();
        collect(root.resolve(host), root.resolve(host), out);
        out.sort(null);
        return out;
    }

    private static void collect(Path base, Path dir, List<String> out) throws IOException {
        if (isRepo(dir)) {
            out.add(base.relativize(dir).toString().replace(File.separatorChar, '/').replaceAll("\\.git$", ""));
        } else if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path c : s.collect(Collectors.toList())) collect(base, c, out);
            }
        }
    }

    static boolean isRepo(Path d) {
        return Files.isRegularFile(d.resolve("HEAD")) && Files.isDirectory(d.resolve("objects"));
    }

    /** A repository needs credentials when its folder holds a file named "private". */
    static boolean isPrivate(Path repo) {
        return Files.exists(repo.resolve("private"));
    }

    static List<Head> heads(Path repo) throws IOException {
        List<Head> out = new ArrayList<>();
        try (Repository r = new FileRepository(repo.toFile()); RevWalk w = new RevWalk(r)) {
            for (Ref ref : r.getRefDatabase().getRefsByPrefix("refs/heads/")) {
                out.add(new Head(ref.getName().substring(11), w.parseCommit(ref.getObjectId())));
            }
        }
        return out;
    }

    /** The commit (full or abbreviated id, or a branch), or null. */
    static RevCommit commit(Path repo, String rev) {
        try (Repository r = new FileRepository(repo.toFile()); RevWalk w = new RevWalk(r)) {
            ObjectId id = r.resolve(rev);
            return id == null ? null : w.parseCommit(id);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A stable positive id (31 bits) for a name. */
    static long id(String s) {
        return new BigInteger(1, digest(s)).intValue() & 0x7fffffffL;
    }

    static String md5(String s) {
        return String.format("%032x", new BigInteger(1, digest(s)));
    }

    private static byte[] digest(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
