// Stand-in Jira host (the part of Jira that loads a plug-in): shows the activity stream at one page.
package stubs.host;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityRequest.Operator;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * At /plugins/servlet/streams (JiraHost adds it to the servlets): GET ?maxResults=N&amp;streams=KEY+OP+VALUE...
 * (repeatable; KEY: user, issue-key, key (project), update-date (dates in milliseconds, OP AFTER, BEFORE or BETWEEN),
 * activity (e.g. activity+IS+commit:post); OP: IS, NOT, ...).
 * For each activity-stream provider of the descriptor: its filter options, then its feed's entries as its renderer
 * renders them (title, summary, content).
 */
public class ActivityStreamPage extends HttpServlet {
    private final JiraHost host;

    public ActivityStreamPage(JiraHost host) {
        this.host = host;
    }

    /** The request the page builds: standard filters by key, "activity" as the provider filter. */
    public static ActivityRequest request(int maxResults, List<String> streams) {
        Multimap<String, Pair<Operator, Iterable<String>>> standard = ArrayListMultimap.create();
        Multimap<String, Pair<Operator, Iterable<String>>> provider = ArrayListMultimap.create();
        for (String filter : streams) {
            String[] w = filter.trim().split("\\s+");
            Pair<Operator, Iterable<String>> p = Pair.pair(Operator.valueOf(w[1]), Arrays.asList(w).subList(2, w.length));
            (w[0].equals("activity") ? provider : standard).put(w[0], p);
        }
        return new ActivityRequest() {
            public int getMaxResults() {
                return maxResults;
            }

            public Multimap<String, Pair<Operator, Iterable<String>>> getStandardFilters() {
                return standard;
            }

            public Multimap<String, Pair<Operator, Iterable<String>>> getProviderFilters() {
                return provider;
            }
        };
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String max = req.getParameter("maxResults");
        String[] streams = req.getParameterValues("streams");
        ActivityRequest request = request(max == null ? 10 : Integer.parseInt(max),
                streams == null ? Collections.emptyList() : Arrays.asList(streams));
        StringBuilder html = new StringBuilder("<html><body><h1>Activity stream</h1>\n");
        for (PluginDescriptor.Module m : host.descriptor().modules) {
            if (!m.type.equals("activity-streams-provider")) {
                continue;
            }
            html.append("<div class=\"provider\" id=\"").append(m.key).append("\"><h2>").append(m.key).append("</h2>\n<ul class=\"filter-options\">");
            String filters = m.parts.get("filter-provider");
            if (filters != null) {
                for (StreamsFilterOptionProvider.ActivityOption o : ((StreamsFilterOptionProvider) module(filters)).getActivities()) {
                    html.append("<li>").append(o.getKey()).append(": ").append(o.getDisplayName()).append("</li>");
                }
            }
            html.append("</ul>\n");
            try {
                StreamsFeed feed = ((StreamsActivityProvider) module(m.className)).getActivityFeed(request).call();
                html.append("<h3>").append(feed.getTitle()).append("</h3>\n");
                for (StreamsEntry e : feed.getEntries()) {
                    StreamsEntry.Renderer r = e.getRenderer();
                    html.append("<div class=\"entry\"><p>").append(e.getPostedDate()).append(" ")
                            .append(e.getAuthors().get(0).getUsername()).append("</p>")
                            .append(r.renderTitleAsHtml(e)).append(text(r.renderSummaryAsHtml(e)))
                            .append(text(r.renderContentAsHtml(e))).append("</div>\n");
                }
            } catch (Exception e) {
                html.append("<p class=\"error\">").append(e).append("</p>\n");
            }
            html.append("</div>\n");
        }
        // The page is HTML, unlike Jira's /plugins/servlet/streams, which answers with an Atom
        // feed.
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(html.append("</body></html>").toString());
    }

    private Object module(String className) {
        try {
            return host.module(Class.forName(className, true, Thread.currentThread().getContextClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Option<Html> html) {
        return html.isDefined() ? html.get().toString() : "";
    }
}
