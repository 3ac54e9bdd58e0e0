/*
 * Builds a GitlabJobDTO from one job object in a GitLab JSON response. deserialize reads the
 * object into a JsonNode tree and copies id, status, stage, name, ref, duration, web_url, and the
 * nested commit's title and web_url into the DTO. It hands the three timestamps to parseDate. Each
 * of these keys must be present, because node.get returns null for an absent key and the asText or
 * asDouble call that follows would then throw.
 */
package com.dordedor.gitapp.deserializer.pipelines.gitlab;

import com.dordedor.gitapp.models.pipelines.gitlab.GitlabJobDTO;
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
 * The CustomGitlabJobDeserializer is used for custom deserialization of Json response from gitlab for jobs
 */
public class CustomGitlabJobDeserializer extends StdDeserializer<GitlabJobDTO> {

    public CustomGitlabJobDeserializer() {
        // Gives the deserializer a no-argument constructor, which Jackson needs when it creates a
        // deserializer from its class, and passes a null value class to StdDeserializer.
        this(null);
    }

    public CustomGitlabJobDeserializer(Class<?> vc) {
        super(vc);
    }

    /**
     * The deserialize method is responsible for deserializing the JSON attributes in a string or integer
     * @return {@link GitlabJobDTO} object
     */
    @Override
    public GitlabJobDTO deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        GitlabJobDTO job = new GitlabJobDTO();
        ObjectCodec codec = jp.getCodec();
        // readTree consumes the whole current JSON object, so every later read works on the tree,
        // not the parser. The parser's codec must be set, as it is when parsing runs through an
        // ObjectMapper.
        JsonNode node = codec.readTree(jp);
        JsonNode jobIdNode = node.get("id");
        long jobId = jobIdNode.asLong();
        job.setJobId(jobId);

        JsonNode statusNode = node.get("status");
        String status = statusNode.asText();
        job.setStatus(status);

        JsonNode stageNode = node.get("stage");
        String stage = stageNode.asText();
        job.setStage(stage);

        JsonNode nameNode = node.get("name");
        String name = nameNode.asText();
        job.setName(name);

        JsonNode refNode = node.get("ref");
        String ref = refNode.asText();
        job.setRef(ref);

        parseDate(job, node);

        JsonNode durationNode = node.get("duration");
        // A JSON null duration gives asDouble's default of 0.0 rather than an error.
        double duration = durationNode.asDouble();
        job.setDuration(duration);

        JsonNode webUrlNode = node.get("web_url");
        String webUrl = webUrlNode.asText();
        job.setWebUrl(webUrl);

        JsonNode commitNode = node.get("commit");
        // commit must be an object holding title and web_url; a missing commit or key throws
        // NullPointerException here.
        String commitTitle = commitNode.get("title").asText();
        job.setCommitTitle(commitTitle);
        String commitUrl = commitNode.get("web_url").asText();
        job.setCommitUrl(commitUrl);

        return job;
    }

    @SuppressWarnings("Duplicates")
    private void parseDate(GitlabJobDTO job, JsonNode node) {
        JsonNode createdAtNode = node.get("created_at");
        String createdAtString = createdAtNode.asText();
        JsonNode startedAtNode = node.get("started_at");
        String startedAtString = startedAtNode.asText();
        JsonNode finishedAtNode = node.get("finished_at");
        String finishedAtString = finishedAtNode.asText();

        Date createdAt = null;
        Date startedAt = null;
        Date finishedAt = null;

        final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();

        // asText reads a JSON null as the text "null", so a job with a null started_at or
        // finished_at gets created_at for all three timestamps. For example, started_at null with
        // any finished_at makes started and finished equal to created, so their difference is
        // zero.
        if (startedAtString.equals("null") || finishedAtString.equals("null")) {
            createdAt = parser.parseDateTime(createdAtString).toDate();
            job.setCreatedAt(createdAt);
            job.setStartedAt(createdAt);
            job.setFinishedAt(createdAt);
        } else {
            // Here all three strings must be ISO 8601 text accepted by dateTimeParser; anything
            // else makes parseDateTime throw IllegalArgumentException and fails the whole job.
            createdAt = parser.parseDateTime(createdAtString).toDate();
            startedAt = parser.parseDateTime(startedAtString).toDate();
            finishedAt = parser.parseDateTime(finishedAtString).toDate();

            job.setCreatedAt(createdAt);
            job.setStartedAt(startedAt);
            job.setFinishedAt(finishedAt);
        }
    }
}
