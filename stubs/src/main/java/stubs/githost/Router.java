// Stand-in for the Git hosting services' web front (Git over HTTP, provider pages, avatars, Sentry store): written from the app's calls only.
package stubs.githost;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** In front of JGit's GitServlet: lets Git requests through (Basic auth for private repositories), answers the rest. */
final class Router implements Filter {
    private static final Pattern GIT = Pattern.compile("(.*?)/(info/refs|git-upload-pack|git-receive-pack)");
    private static final Pattern SENTRY = Pattern.compile(".*/api/([^/]+)/store/?");
    private final Repos repos;
    private final Settings s;
    private final Api api;

    Router(Repos repos, Settings s) {
        this.repos = repos;
        this.s = s;
        this.api = new Api(repos, s);
    }

    @Override
    public void doFilter(ServletRequest q, ServletResponse r, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) q;
        HttpServletResponse res = (HttpServletResponse) r;
        String host = req.getServerName().toLowerCase(Locale.ROOT), path = req.getRequestURI();
        Matcher m;
        // Any POST to a path ending in /api/<project>/store is accepted and answered without
        // checking the X-Sentry-Auth key or sentry_key, unlike Sentry, which rejects events that
        // lack a valid key.
        if (req.getMethod().equals("POST") && SENTRY.matcher(path).matches()) {
            sentry(req, res);
        } else if ((m = GIT.matcher(path)).matches()) {
            Path repo = repos.find(host, Api.dec(m.group(1)));
            if (repo != null && Repos.isPrivate(repo) && !Boolean.TRUE.equals(Api.auth(req, s))) {
                res.setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                res.sendError(401);
            } else {
                chain.doFilter(req, res);
            }
        } else if (!api.handle(req, res, host, path)) {
            if (path.startsWith("/avatar/")) {
                res.setContentType("image/svg+xml");
                res.getWriter().print("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"80\" height=\"80\"><rect width=\"80\""
                        + " height=\"80\" fill=\"#" + Repos.md5(path).substring(0, 6) + "\"/></svg>");
            } else {
                page(req, res, host, path);
            }
        }
    }

    /** A repository's web page, naming its provider by host name as the app's provider check reads it. */
    private void page(HttpServletRequest req, HttpServletResponse res, String host, String path) throws IOException {
        String site = host.contains("gitlab") ? "GitLab" : host.contains("ghe") || host.contains("github") ? "GitHub"
                : host.contains("beanstalk") ? "Beanstalk" : null;
        String name = Api.dec(path).replaceAll("[<>&\"]", "");
        res.setStatus(repos.find(host, Api.dec(path)) != null ? 200 : 404);
        res.setContentType("text/html;charset=utf-8");
        res.getWriter().print("<!DOCTYPE html><html><head><title>" + (host.contains("bitbucket") ? "Repository · Bitbucket" : "Repository")
                + "</title>" + (site == null ? "" : "<meta property=\"og:site_name\" content=\"" + site + "\">")
                + "</head><body><h1>" + name + "</h1>" + (host.contains("gitea") ? "<p>Powered by Gitea</p>" : "") + "</body></html>");
    }

    /** Sentry 1.x store: the event (gzip, deflate or base64+deflate undone) as one JSON line of the log. */
    private void sentry(HttpServletRequest req, HttpServletResponse res) throws IOException {
        byte[] body = read(req.getInputStream());
        String enc = String.valueOf(req.getHeader("Content-Encoding")).toLowerCase(Locale.ROOT);
        if (enc.contains("gzip")) body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
        else if (enc.contains("deflate")) body = read(new InflaterInputStream(new ByteArrayInputStream(body)));
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) {
            try {
                byte[] packed = Base64.getMimeDecoder().decode(text);
                text = new String(read(new InflaterInputStream(new ByteArrayInputStream(packed))), StandardCharsets.UTF_8);
            } catch (IOException | IllegalArgumentException e) {
                // not base64+deflate: kept as sent
            }
        }
        String line = text.replaceAll("[\r\n]+", " "), id = UUID.randomUUID().toString().replace("-", "");
        try {
            JsonNode n = Api.JSON.readTree(text);
            line = n.toString();
            id = n.path("event_id").asText(id);
        } catch (IOException e) {
            // not JSON: logged as text
        }
        if (s.sentryLog != null) {
            synchronized (this) {
                if (s.sentryLog.getParent() != null) Files.createDirectories(s.sentryLog.getParent());
                Files.write(s.sentryLog, (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        Api.send(res, 200, Api.map("id", id));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
