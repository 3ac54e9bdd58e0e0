/*
 * Builds a GitlabPipelineDTO from one pipeline object in a GitLab JSON response. deserialize reads
 * the object into a JsonNode tree and copies id, project_id, sha, ref, status and web_url into the
 * DTO. parseDate then converts created_at and updated_at to Date values. Each key must be present,
 * because node.get returns null for a missing key and the next call on it throws.
 */
package com.dordedor.gitapp.deserializer.pipelines.gitlab;

import com.dordedor.gitapp.models.pipelines.gitlab.GitlabPipelineDTO;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The CustomGitlabPipelineDeserializer is used for custom deserialization of Json response from gitlab
 */
public class CustomGitlabPipelineDeserializer extends StdDeserializer<GitlabPipelineDTO> {

    public CustomGitlabPipelineDeserializer() {
        this(null);
    }

    public CustomGitlabPipelineDeserializer(Class<?> vc) {
        super(vc);
    }

    /**
     * The deserialize method is responsible for deserializing the JSON attributes in a string or integer
     * @return {@link GitlabPipelineDTO} object
     */
    @Override
    public GitlabPipelineDTO deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        GitlabPipelineDTO pipeline = new GitlabPipelineDTO();
        ObjectCodec codec = jp.getCodec();
        // The tree is read once, so fields are taken from it in any order, independent of their
        // order in the JSON text.
        JsonNode node = codec.readTree(jp);
        JsonNode pipelineIdNode = node.get("id");
        // asLong yields 0 for a JSON null or for text that is not a number, so a bad id becomes
        // pipeline id 0 rather than an error.
        long pipelinesId = pipelineIdNode.asLong();
        pipeline.setPipelineId(pipelinesId);

        JsonNode projectIdNode = node.get("project_id");
        long projectId = projectIdNode.asLong();
        pipeline.setProjectId(projectId);

        JsonNode shaNode = node.get("sha");
        String sha = shaNode.asText();
        pipeline.setSha(sha);

        JsonNode refNode = node.get("ref");
        String ref = refNode.asText();
        pipeline.setRef(ref);

        JsonNode statusNode = node.get("status");
        String status = statusNode.asText();
        pipeline.setStatus(status);

        parseDate(pipeline, node);

        JsonNode webUrlNode = node.get("web_url");
        String webUrl = webUrlNode.asText();
        pipeline.setWebUrl(webUrl);

        return pipeline;
    }

    @SuppressWarnings("Duplicates")
    private void parseDate(GitlabPipelineDTO pipeline, JsonNode node) {
        JsonNode createdAtNode = node.get("created_at");
        String createdAtString = createdAtNode.asText();
        JsonNode updatedAtNode = node.get("updated_at");
        String updatedAtString = updatedAtNode.asText();

        // There is no "null" check here. A JSON null in either field reaches parseDateTime as the
        // text "null" and throws IllegalArgumentException, which fails the whole pipeline.
        final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        Date createdAt = parser.parseDateTime(createdAtString).toDate();
        Date updatedAt = parser.parseDateTime(updatedAtString).toDate();
        pipeline.setCreatedAt(createdAt);
        pipeline.setUpdatedAt(updatedAt);
    }
}
