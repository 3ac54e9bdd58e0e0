// Stand-in for the REST APIs of GitHub (+ Enterprise), Gitea, GitLab, Bitbucket (cloud, server), Azure DevOps and Beanstalk:
// written from the app's calls only.
package stubs.githost;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/** Lists and details computed from the repositories folder; pipelines are one per branch head, all "success". */
final class Api {
    static final ObjectMapper JSON = new ObjectMapper();
    private final Repos repos;
    private final Settings s;

    Api(Repos repos, Settings s) {
        this.repos = repos;
        this.s = s;
    }

    /** One pipeline (GitLab) or pipeline with its single run (Azure): a branch head of a repository. */
    private static final class Pipe {
        final String name;
        final Repos.Head head;
        final long id;

        Pipe(String host, String name, Repos.Head head) {
            this.name = name;
            this.head = head;
            this.id = Repos.id(host + "/" + name + "@" + head.branch);
        }
    }

    /** Answers a provider REST call; false when the path is none of them. */
    boolean handle(HttpServletRequest req, HttpServletResponse res, String host, String path) throws IOException {
        Boolean auth = auth(req, s);
        String web = req.getScheme() + "://" + hostHeader(req).replaceFirst("^api\\.", "");
        Matcher m;
        // GitHub: api.github.com lists github.com; GitHub Enterprise: /api/v3 on its own host; Gitea: /api/v1, the
        // same calls (its pages are "limit" long, its commits under "git/commits").
        boolean dotcom = host.equals("api.github.com");
        String gh = dotcom ? "" : "/api/v[13]", ghHost = dotcom ? "github.com" : host;
        if (match(gh + "/user/repos/?", path) != null) {
            if (denied(auth, true, res)) return true;
            List<Object> all = new ArrayList<>();
            for (String n : depth(repos.list(ghHost), 2, "")) all.add(ghRepo(web, ghHost, n));
            int per = num(req.getParameter(req.getParameter("limit") != null ? "limit" : "per_page"), 30);
            int page = num(req.getParameter("page"), 1);
            if (page * per < all.size()) {
                // GitHub also sends prev, first and last links and caps per_page at 100. Here only
                // next is sent, always written with per_page even when the caller paged by limit,
                // and any page size is honoured.
                res.setHeader("Link", "<" + req.getRequestURL() + "?per_page=" + per + "&page=" + (page + 1) + ">; rel=\"next\"");
            }
            return send(res, 200, all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per)));
        }
        if ((m = match(gh + "/repos/([^/]+)/([^/]+)(/(?:git/)?commits/([^/]+))?/?", path)) != null) {
            String name = dec(m.group(1)) + "/" + dec(m.group(2));
            Path dir = repos.find(ghHost, name);
            if (dir == null) return send(res, 404, map("message", "Not Found"));
            // Here a private repository asked for without credentials gets 401, where GitHub
            // answers 404 Not Found.
            if (denied(auth, Repos.isPrivate(dir), res)) return true;
            if (m.group(3) == null) return send(res, 200, ghRepo(web, ghHost, name));
            RevCommit c = Repos.commit(dir, dec(m.group(4)));
            if (c == null) return send(res, 404, map("message", "Not Found"));
            // Unlike GitHub, author and committer logins are the Git names rather than accounts
            // matched by email, and parents, stats and files are left out. The git/commits path
            // also returns this nested shape instead of GitHub's flat Git data object.
            return send(res, 200, map("sha", c.name(), "html_url", web + "/" + name + "/commit/" + c.name(),
                    "author", ghUser(web, c.getAuthorIdent()), "committer", ghUser(web, c.getCommitterIdent()),
                    "commit", map("message", c.getFullMessage(), "author", person(c.getAuthorIdent()),
                            "committer", person(c.getCommitterIdent()))));
        }
        // GitLab (gitlab.com and self-managed): projects, avatars, pipelines and their jobs.
        if (match("/api/v4/projects/?|/api/v3/projects/all/?", path) != null) {
            // GitLab lists public projects to callers without credentials; this stub answers 401.
            if (denied(auth, true, res)) return true;
            List<Object> all = new ArrayList<>();
            for (String n : repos.list(host)) {
                all.add(map("id", Repos.id(host + "/" + n), "name", last(n), "path", last(n), "path_with_namespace", n,
                        "web_url", web + "/" + n, "http_url_to_repo", web + "/" + n + ".git",
                        "ssh_url_to_repo", "git@" + host + ":" + n + ".git",
                        "visibility", Repos.isPrivate(repos.find(host, n)) ? "private" : "public"));
            }
            int per = num(req.getParameter("per_page"), 20), page = num(req.getParameter("page"), 1);
            int pages = Math.max(1, (all.size() + per - 1) / per);
            // GitLab also sends X-Next-Page, X-Prev-Page and a Link header; none is set here.
            res.setHeader("X-Total", "" + all.size());
            res.setHeader("X-Total-Pages", "" + pages);
            res.setHeader("X-Page", "" + page);
            res.setHeader("X-Per-Page", "" + per);
            return send(res, 200, all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per)));
        }
        if ((m = match("/api/v[34]/(users|avatar)/?", path)) != null) {
            if (Boolean.FALSE.equals(auth)) return denied(auth, true, res);
            String email = String.valueOf(req.getParameter(m.group(1).equals("users") ? "search" : "email"));
            String avatar = web + "/avatar/" + Repos.md5(email.trim().toLowerCase());
            if (m.group(1).equals("avatar")) return send(res, 200, map("avatar_url", avatar));
            String login = email.replaceAll("@.*", "");
            // Any search string yields exactly one made-up user, where GitLab returns an empty
            // list when nobody matches.
            return send(res, 200, list(map("id", Repos.id(email), "username", login, "name", login,
                    "avatar_url", avatar, "web_url", web + "/" + login)));
        }
        if ((m = match("/api/v4/projects/([^/]+)/pipelines(/(\\d+)/jobs)?/?", path)) != null) {
            String name = glName(host, dec(m.group(1)));
            if (name == null) return send(res, 404, map("message", "404 Project Not Found"));
            // GitLab answers 404 for a private project asked for without credentials; here it is
            // 401.
            if (denied(auth, Repos.isPrivate(repos.find(host, name)), res)) return true;
            long project = Repos.id(host + "/" + name);
            long since = since(req.getParameter("updated_after"));
            List<Object> out = new ArrayList<>();
            // GitLab pages this list, 20 by default, ordered by id with the newest first. This
            // stub returns every branch head at once, ordered by commit time, and every pipeline
            // and job succeeds.
            for (Pipe p : pipes(host, Collections.singletonList(name), auth)) {
                RevCommit c = p.head.commit;
                long t = c.getCommitTime() * 1000L;
                if (m.group(2) == null && t > since) {
                    // The iid is always 1, while GitLab numbers pipelines within each project.
                    out.add(map("id", p.id, "iid", 1, "project_id", project, "sha", c.name(), "ref", p.head.branch,
                            "status", "success", "source", "push", "created_at", iso(t), "updated_at", iso(t),
                            "web_url", web + "/" + name + "/-/pipelines/" + p.id));
                } else if (m.group(2) != null && m.group(3).equals("" + p.id)) {
                    String[] stages = {"build", "test"};
                    for (int i = 0; i < stages.length; i++) {
                        long job = p.id * 10 + i + 1;
                        out.add(map("id", job, "status", "success", "stage", stages[i], "name", stages[i],
                                "ref", p.head.branch, "tag", false, "created_at", iso(t), "started_at", iso(t + i * 60000L),
                                "finished_at", iso(t + i * 60000L + 60000L), "duration", 60.0,
                                "web_url", web + "/" + name + "/-/jobs/" + job,
                                "commit", map("id", c.name(), "short_id", c.name().substring(0, 8),
                                        "title", c.getShortMessage(), "message", c.getFullMessage(),
                                        "author_name", c.getAuthorIdent().getName(),
                                        "author_email", c.getAuthorIdent().getEmailAddress(),
                                        "web_url", web + "/" + name + "/-/commit/" + c.name()),
                                "pipeline", map("id", p.id, "project_id", project, "ref", p.head.branch,
                                        "sha", c.name(), "status", "success")));
                    }
                }
            }
            if (m.group(2) != null && out.isEmpty()) return send(res, 404, map("message", "404 Not found"));
            return send(res, 200, out);
        }
        // Bitbucket cloud: api.bitbucket.org lists bitbucket.org/<username>/.
        if ((m = match("/2.0/repositories/([^/]+)/?", path)) != null) {
            if (denied(auth, true, res)) return true;
            String bbHost = host.replaceFirst("^api\\.", ""), owner = dec(m.group(1));
            List<Object> values = new ArrayList<>();
            for (String n : depth(repos.list(bbHost), 2, owner + "/")) {
                values.add(map("full_name", n, "name", last(n), "slug", last(n),
                        "is_private", Repos.isPrivate(repos.find(bbHost, n)), "links", map("html", map("href", web + "/" + n))));
            }
            // Bitbucket Cloud pages this list, 10 by default and at most 100, with a next link,
            // and shows public repositories without credentials. Here all come in one page and
            // credentials are always required.
            return send(res, 200, map("pagelen", 100, "size", values.size(), "page", 1, "values", values));
        }
        if (match("/2.0/user/?", path) != null) {
            if (denied(auth, true, res)) return true;
            String u = basic(req) != null && !basic(req)[0].isEmpty() ? basic(req)[0] : String.valueOf(s.user);
            return send(res, 200, map("username", u, "display_name", u, "account_id", "" + Repos.id(u),
                    "links", map("avatar", map("href", web + "/avatar/" + Repos.md5(u)))));
        }
        // Bitbucket server (any context path): <host>/<KEY>/<name>.
        if (match(".*/rest/api/1.0/repos/?", path) != null) {
            if (denied(auth, true, res)) return true;
            List<Object> values = new ArrayList<>();
            for (String n : depth(repos.list(host), 2, "")) {
                String key = n.substring(0, n.indexOf('/'));
                values.add(map("slug", last(n), "name", last(n), "project", map("key", key, "name", key),
                        "public", !Repos.isPrivate(repos.find(host, n))));
            }
            // Bitbucket Server pages with limit, 25 by default, and nextPageStart. This stub
            // always sends every repository as the last page.
            return send(res, 200, map("size", values.size(), "limit", 1000, "start", 0, "isLastPage", true, "values", values));
        }
        // Beanstalk: the account's repositories, each with its HTTPS Git URL.
        if (match("/api/repositories.json", path) != null) {
            if (denied(auth, true, res)) return true;
            List<Object> values = new ArrayList<>();
            for (String n : repos.list(host)) {
                values.add(map("repository", map("id", Repos.id(host + "/" + n), "name", last(n), "type", "GitRepository",
                        "repository_url", "git@" + host + ":" + n + ".git", "repository_url_https", web + "/" + n + ".git")));
            }
            return send(res, 200, values);
        }
        // Azure DevOps: profile and accounts (app.vssps.visualstudio.com), then dev.azure.com/<org>/<project>/<repo>.
        if (match("/_apis/profile/profiles/me/?", path) != null) {
            if (denied(auth, true, res)) return true;
            String u = String.valueOf(s.user);
            return send(res, 200, map("id", uuid("profile:" + u), "displayName", u, "publicAlias", u,
                    "emailAddress", u + "@" + host));
        }
        if (match("/_apis/[Aa]ccounts/?", path) != null) {
            if (denied(auth, true, res)) return true;
            List<Object> values = new ArrayList<>();
            // Azure DevOps requires a memberId or ownerId query parameter on this call; the stub
            // ignores the query and lists every organisation folder.
            for (String org : dirs(repos.root.resolve("dev.azure.com"))) {
                values.add(map("accountId", uuid(org), "accountName", org, "accountUri", "https://dev.azure.com/" + org));
            }
            return send(res, 200, map("count", values.size(), "value", values));
        }
        if ((m = match("/([^/]+)/_apis/projects/?", path)) != null) {
            if (denied(auth, true, res)) return true;
            String org = dec(m.group(1));
            List<Object> values = new ArrayList<>();
            for (String p : dirs(repos.root.resolve(host).resolve(org))) {
                values.add(map("id", uuid(org + "/" + p), "name", p, "state", "wellFormed"));
            }
            return send(res, 200, map("count", values.size(), "value", values));
        }
        if ((m = match("/([^/]+)/([^/]+)/_apis/(git/repositories|pipelines)(/([^/]+)(/(commits|runs)(/([^/]+))?)?)?/?", path)) != null) {
            String project = dec(m.group(1)) + "/" + dec(m.group(2)), base = web + "/" + project;
            List<String> names = depth(repos.list(host), 3, project + "/");
            if (m.group(3).startsWith("git") && m.group(4) == null) {
                if (denied(auth, true, res)) return true;
                List<Object> values = new ArrayList<>();
                for (String n : names) {
                    values.add(map("id", uuid(host + "/" + n), "name", last(n), "url", base + "/_apis/git/repositories/" + last(n),
                            "remoteUrl", base + "/_git/" + last(n), "webUrl", base + "/_git/" + last(n),
                            "project", map("id", uuid(project), "name", dec(m.group(2)))));
                }
                return send(res, 200, map("count", values.size(), "value", values));
            }
            if (m.group(3).startsWith("git") && "commits".equals(m.group(7)) && m.group(9) != null) {
                String key = dec(m.group(5)), name = null;
                for (String n : names) if (last(n).equals(key) || uuid(host + "/" + n).equals(key)) name = n;
                Path dir = name == null ? null : repos.find(host, name);
                if (dir == null) return send(res, 404, map("message", "Repository not found"));
                if (denied(auth, Repos.isPrivate(dir), res)) return true;
                RevCommit c = Repos.commit(dir, dec(m.group(9)));
                if (c == null) return send(res, 404, map("message", "Commit not found"));
                String url = base + "/_git/" + last(name) + "/commit/" + c.name();
                return send(res, 200, map("commitId", c.name(), "comment", c.getFullMessage(),
                        "author", azPerson(web, c.getAuthorIdent()), "committer", azPerson(web, c.getCommitterIdent()),
                        "url", url, "remoteUrl", url));
            }
            if (m.group(3).equals("pipelines") && (m.group(4) == null || "runs".equals(m.group(7)))) {
                if (Boolean.FALSE.equals(auth)) return denied(auth, true, res);
                List<Object> values = new ArrayList<>();
                for (Pipe p : pipes(host, names, auth)) {
                    if (m.group(4) == null) {
                        values.add(map("id", p.id, "revision", 1, "name", last(p.name) + " " + p.head.branch, "folder", "\\",
                                "url", base + "/_apis/pipelines/" + p.id,
                                "_links", map("web", map("href", base + "/_build/definition?definitionId=" + p.id))));
                    } else if (m.group(5).equals("" + p.id) && (m.group(9) == null || m.group(9).equals("" + p.id))) {
                        long t = p.head.commit.getCommitTime() * 1000L;
                        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
                        day.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // Each pipeline has a single run whose id equals the pipeline id, unlike
                        // Azure DevOps, where a pipeline keeps many runs with their own ids.
                        Object run = map("id", p.id, "name", day.format(new Date(t)) + ".1", "state", "completed",
                                "result", "succeeded", "createdDate", iso(t), "finishedDate", iso(t + 60000L),
                                "pipeline", map("id", p.id, "name", last(p.name) + " " + p.head.branch),
                                "_links", map("web", map("href", base + "/_build/results?buildId=" + p.id)),
                                "resources", map("repositories", map("self", map(
                                        "repository", map("id", uuid(host + "/" + p.name), "type", "azureReposGit"),
                                        "refName", "refs/heads/" + p.head.branch, "version", p.head.commit.name()))));
                        if (m.group(9) != null) return send(res, 200, run);
                        values.add(run);
                    }
                }
                if (m.group(4) != null && values.isEmpty()) return send(res, 404, map("message", "Pipeline not found"));
                return send(res, 200, map("count", values.size(), "value", values));
            }
        }
        return false;
    }

    /** TRUE: the accepted credentials; FALSE: other ones; null: none sent. */
    static Boolean auth(HttpServletRequest req, Settings s) {
        String t = req.getHeader("PRIVATE-TOKEN"), a = req.getHeader("Authorization");
        if (t != null && !t.trim().isEmpty()) return eq(t.trim(), s.token);
        if (a == null || a.trim().isEmpty()) return null;
        String[] kv = a.trim().split("\\s+", 2);
        String kind = kv[0].toLowerCase(), v = kv.length > 1 ? kv[1] : "";
        if (kind.equals("token") || kind.equals("bearer")) return eq(v, s.token);
        String[] up = basic(req);
        return up != null && (eq(up[1], s.token) || eq(up[0], s.token) || eq(up[0], s.user) && eq(up[1], s.password));
    }

    /** User and password of a Basic Authorization header, or null. */
    static String[] basic(HttpServletRequest req) {
        String a = req.getHeader("Authorization");
        if (a == null || !a.trim().toLowerCase().startsWith("basic ")) return null;
        try {
            String up = new String(Base64.getDecoder().decode(a.trim().substring(6).trim()), StandardCharsets.UTF_8);
            int c = up.indexOf(':');
            return c < 0 ? new String[] {up, ""} : new String[] {up.substring(0, c), up.substring(c + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String hostHeader(HttpServletRequest req) {
        String h = req.getHeader("Host");
        return h == null || h.isEmpty() ? req.getServerName() : h;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static boolean send(HttpServletResponse res, int status, Object body) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json;charset=utf-8");
        res.getOutputStream().write(JSON.writeValueAsBytes(body));
        return true;
    }

    private static long since(String iso) {
        try {
            return iso == null ? Long.MIN_VALUE : OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private static boolean eq(String given, String accepted) {
        return accepted != null && !accepted.isEmpty() && accepted.equals(given);
    }

    /** Sends 401 (and says so) when credentials are wrong, or missing where needed. */
    private static boolean denied(Boolean auth, boolean needed, HttpServletResponse res) throws IOException {
        return (Boolean.FALSE.equals(auth) || needed && auth == null) && send(res, 401, map("message", "Bad credentials"));
    }

    /** Pipelines of the named repositories the caller may see (public ones without credentials). */
    private List<Pipe> pipes(String host, List<String> names, Boolean auth) throws IOException {
        List<Pipe> out = new ArrayList<>();
        for (String n : names) {
            Path dir = repos.find(host, n);
            if (dir == null || Repos.isPrivate(dir) && auth == null) continue;
            for (Repos.Head h : Repos.heads(dir)) out.add(new Pipe(host, n, h));
        }
        out.sort((a, b) -> Integer.compare(b.head.commit.getCommitTime(), a.head.commit.getCommitTime()));
        return out;
    }

    /** A GitLab project given by path or numeric id, as its repository name, or null. */
    private String glName(String host, String key) throws IOException {
        if (key.matches("\\d+")) {
            for (String n : repos.list(host)) if (key.equals("" + Repos.id(host + "/" + n))) return n;
            return null;
        }
        String n = key.replaceAll("\\.git$", "");
        return repos.find(host, n) == null ? null : n;
    }

    private Map<String, Object> ghRepo(String web, String host, String name) {
        return map("id", Repos.id(host + "/" + name), "name", last(name), "full_name", name,
                "owner", map("login", name.substring(0, name.indexOf('/'))),
                "private", Repos.isPrivate(repos.find(host, name)), "html_url", web + "/" + name,
                "clone_url", web + "/" + name + ".git");
    }

    private static Map<String, Object> ghUser(String web, PersonIdent p) {
        return map("login", p.getName(), "type", "User", "avatar_url", avatar(web, p));
    }

    private static Map<String, Object> person(PersonIdent p) {
        return map("name", p.getName(), "email", p.getEmailAddress(), "date", iso(p.getWhen().getTime()));
    }

    private static Map<String, Object> azPerson(String web, PersonIdent p) {
        Map<String, Object> m = person(p);
        m.put("imageUrl", avatar(web, p));
        return m;
    }

    private static String avatar(String web, PersonIdent p) {
        return web + "/avatar/" + Repos.md5(p.getEmailAddress().trim().toLowerCase());
    }

    private static List<String> depth(List<String> names, int segments, String prefix) {
        return names.stream().filter(n -> n.startsWith(prefix) && n.split("/").length == segments).collect(Collectors.toList());
    }

    private static List<String> dirs(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        for (Object o : items) l.add(o);
        return l;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String last(String name) {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static int num(String v, int dflt) {
        return v != null && v.matches("\\d+") && !v.equals("0") ? Integer.parseInt(v) : dflt;
    }

    private static String uuid(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
