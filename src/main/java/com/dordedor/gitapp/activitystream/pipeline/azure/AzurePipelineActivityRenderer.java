/*
 * Renders one Azure pipeline run as an activity entry, with an empty title and no content. The
 * summary comes from filling the azure.vm template with fields of the run and of its pipeline. Any
 * rendering exception is reported through SentrySender and produces an absent summary instead of
 * propagating.
 */
package com.dordedor.gitapp.activitystream.pipeline.azure;

import com.dordedor.gitapp.services.SentrySender;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class AzurePipelineActivityRenderer implements StreamsEntry.Renderer
{
    private AzureRunActivityModel activityModel;
    private TemplateRenderer templateRenderer;

    public AzurePipelineActivityRenderer(AzureRunActivityModel activityModel, final TemplateRenderer templateRenderer) {
        this.activityModel = activityModel;
        this.templateRenderer = templateRenderer;
    }

    @Override
    public Html renderTitleAsHtml(StreamsEntry entry) {
        // The title is left empty, so all visible text for the entry comes from the summary.
        return new Html("");
    }

    @Override
    public Option<Html> renderSummaryAsHtml(StreamsEntry entry) {
        // The anonymous HashMap subclass fills itself in its initializer; these keys are the names
        // the template refers to.
        Map<String, Object> params = new HashMap<String, Object>() { {
            put("state", activityModel.getState());
            put("result", activityModel.getResult());
            put("runName", activityModel.getRunName());
            put("runUrl", activityModel.getRunUrl());
            put("refName", activityModel.getRefName());
            put("commitMessage", activityModel.getCommitMessage());
            put("commitUrl", activityModel.getCommitUrl());
            // These two lookups run before the try block, so a run without a pipeline throws
            // NullPointerException instead of yielding an empty summary.
            put("pipelineName", activityModel.getPipeline().getPipelineName());
            put("pipelineUrl", activityModel.getPipeline().getPipelineUrl());
            put("projectUrl", activityModel.getProjectUrl());
            put("projectName", activityModel.getProjectName());
        } };
        try {
            StringWriter html = new StringWriter();
            templateRenderer.render("/templates/activity-streams/azure.vm", params, html);
            return Option.option(new Html(html.toString()));
        }
        catch(Exception ex) {
            // Failures are reported and swallowed, so the entry still appears, just without a
            // summary.
            SentrySender.sendErrors(ex);
            return Option.none();
        }
    }

    @Override
    public Option<Html> renderContentAsHtml(StreamsEntry entry) {
        return Option.none();
    }

}
