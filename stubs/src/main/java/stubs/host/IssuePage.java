// Stand-in Jira host: the view-issue page (/browse/KEY). It shows the plug-in's issue web panels whose condition
// passes and its issue tab panel if showPanel says so, each rendered with its descriptor view; nothing more.
package stubs.host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

final class IssuePage extends HttpServlet {
    private final JiraHost host;

    private IssuePage(JiraHost host) {
        this.host = host;
    }

    /** Serves the page at /browse/* of the host's Jetty server (before it starts). */
    static void mount(Server server, JiraHost host) {
        ((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(new IssuePage(host)), "/browse/*");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Issue issue = host.bean(HostIssues.class).getIssueByKeyIgnoreCase(String.valueOf(req.getPathInfo()).substring(1));
        if (issue == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("issue", issue);
        StringBuilder html = new StringBuilder("<html><body><h1>" + issue.getKey() + ": " + issue.getSummary() + "</h1>\n");
        // Every web panel is drawn whatever its location, and every tab panel that passes
        // showPanel is drawn at once, while Jira places panels by location and shows one chosen
        // tab.
        for (PluginDescriptor.Module m : host.descriptor().modules) {
            Object main = m.className.isEmpty() ? null : host.module(JiraHost.type(m.className));
            if ("web-panel".equals(m.type)) {
                Condition condition = m.parts.containsKey("condition") ? host.module(JiraHost.type(m.parts.get("condition"))) : null;
                if (condition == null || condition.shouldDisplay(context)) {
                    ContextProvider provider = m.parts.containsKey("context-provider") ? host.module(JiraHost.type(m.parts.get("context-provider"))) : null;
                    Map<String, Object> params = provider == null ? context : provider.getContextMap(context);
                    html.append("<div id=\"").append(m.key).append("\">").append(host.bean(HostServices.class).render(m.view, params)).append("</div>\n");
                }
            } else if (main instanceof IssueTabPanel3) {
                IssueTabPanel3 panel = (IssueTabPanel3) main;
                if (panel.showPanel(new ShowPanelRequest(issue, HostUsers.CURRENT.get()))) {
                    html.append("<div id=\"").append(m.key).append("\">");
                    for (IssueAction action : panel.getActions(new GetActionsRequest(issue, HostUsers.CURRENT.get()))) {
                        html.append(action.getHtml());
                    }
                    html.append("</div>\n");
                }
            }
        }
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(html.append("</body></html>").toString());
    }
}
