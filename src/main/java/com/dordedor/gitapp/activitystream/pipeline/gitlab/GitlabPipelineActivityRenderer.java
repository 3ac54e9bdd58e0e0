/*
 * Renders one pipeline activity entry from the model it is given; the streams provider creates one
 * renderer per entry. Only the summary has content: the model's fields are put into a parameter
 * map and rendered through the gitlab.vm template, while the title is empty HTML and the content
 * is absent.
 */
package com.dordedor.gitapp.activitystream.pipeline.gitlab;

import com.dordedor.gitapp.services.SentrySender;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class GitlabPipelineActivityRenderer implements StreamsEntry.Renderer {
    private GitlabPipelineActivityModel activityModel;
    private TemplateRenderer templateRenderer;

    public GitlabPipelineActivityRenderer(TemplateRenderer templateRenderer, GitlabPipelineActivityModel activityModel) {
        this.activityModel = activityModel;
        this.templateRenderer = templateRenderer;
    }

    @Override
    public Html renderTitleAsHtml(StreamsEntry streamsEntry) {
        // All visible text comes from the summary, so the title stays empty.
        return new Html("");
    }

    @Override
    public Option<Html> renderSummaryAsHtml(StreamsEntry streamsEntry) {
        // The keys must match the names the template reads; the model's values are read at render
        // time, not when the renderer is built.
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("projectName", activityModel.getProjectName());
                put("pipelinesRef", activityModel.getRef());
                put("pipelinesStatus", activityModel.getStatus());
                put("pipelinesUrl", activityModel.getPipelineUrl());
                put("projectUrl", activityModel.getProjectUrl());
                put("jobs", activityModel.getJobs());
                put("commitTitle", activityModel.getCommitTitle());
                put("commitUrl", activityModel.getCommitUrl());
            }
        };

        try {
            StringWriter html = new StringWriter();
            templateRenderer.render("/templates/activity-streams/gitlab.vm", params, html);
            return Option.option(new Html(html.toString()));
        } catch (Exception ex) {
            SentrySender.sendErrors(ex);
            return Option.none();
        }
    }

    @Override
    public Option<Html> renderContentAsHtml(StreamsEntry streamsEntry) {
        // No expanded content; the summary carries all of it.
        return Option.none();
    }
}
