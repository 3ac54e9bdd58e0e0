/*
 * Renders the summary of a commit entry in the activity stream by filling a template with the
 * commit, repository and linked issue fields of one GitActivityModel. The title is empty and there
 * is no separate content, so the summary carries everything shown.
 */
package com.dordedor.gitapp.activitystream;

import com.dordedor.gitapp.services.SentrySender;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class GitCommitActivityRenderer implements StreamsEntry.Renderer {
    private TemplateRenderer templateRenderer;
    private GitActivityModel gitActivityModel;

    public GitCommitActivityRenderer(TemplateRenderer templateRenderer, GitActivityModel gitActivityModel) {
        this.templateRenderer = templateRenderer;
        this.gitActivityModel = gitActivityModel;
    }

    @Override
    public Html renderTitleAsHtml(StreamsEntry streamsEntry) {
        return new Html("");
    }

    @Override
    public Option<Html> renderSummaryAsHtml(StreamsEntry streamsEntry) {
        // The Jira base URL is read on each render and prefixes the issue link; for issue key
        // ABC-1 the link is the base followed by /browse/ABC-1.
        final String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("gitUsername", gitActivityModel.getAuthorName());
                put("gitCommitUrl", gitActivityModel.getCommitUrl());
                // Shows the key and summary joined by a dash, for example ABC-1 - Fix login.
                put("gitIssueName", gitActivityModel.getIssueKey() + " - " + gitActivityModel.getIssueSummary());
                put("gitIssueUrl", baseUrl + "/browse/" + gitActivityModel.getIssueKey());
                put("gitCommitMessage", gitActivityModel.getShortMessage());
                put("gitRepositoryUrl", gitActivityModel.getRemoteOriginUrl());
                put("gitRepositoryName", gitActivityModel.getRepoName());
                put("gitSha", gitActivityModel.getShaName());
            }
        };

        // Any failure while rendering is reported through SentrySender, and the entry is then
        // shown without a summary instead of the exception reaching the feed.
        try {
            StringWriter html = new StringWriter();
            this.templateRenderer.render("/templates/activity-streams/commit-info.vm", params, html);
            return Option.option(new Html(html.toString()));
        } catch (Exception ex) {
            SentrySender.sendErrors(ex);
            return Option.none();
        }
    }

    @Override
    public Option<Html> renderContentAsHtml(StreamsEntry streamsEntry) {
        return Option.none();
    }
}
