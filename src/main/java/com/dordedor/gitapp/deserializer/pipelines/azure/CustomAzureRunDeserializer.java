/*
 * Builds an AzureRunDTO from a JSON pipeline run: web link, state, result, creation and finish
 * dates, repository id, short branch name, commit id, run id and name. deserialize reads the tree
 * once and passes the same node to parseDate and parseResources, which each look up their own
 * paths in it. Dates are parsed as ISO 8601 date-time text and stored as java.util.Date instants.
 * Any required field that is absent ends in a NullPointerException, since no lookup is checked.
 */
package com.dordedor.gitapp.deserializer.pipelines.azure;

import com.dordedor.gitapp.models.pipelines.azure.AzureRunDTO;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CustomAzureRunDeserializer extends StdDeserializer<AzureRunDTO> {

    /**
     * This is the index of the split segment where the short ref name starts. The split limit is
     * one more than it, so every segment from this one on stays joined in the last piece.
     */
    public static final int SHORT_REF_NAME_POSITION = 2;

    public CustomAzureRunDeserializer() {
        this(null);
    }

    public CustomAzureRunDeserializer(Class<?> vc) {
        super(vc);
    }

    /**
     * @param jsonParser JSON parser instance
     * @param deserializationContext DeserializationContext
     *
     * @return Run instance
     */
    @Override
    public AzureRunDTO deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        AzureRunDTO run = new AzureRunDTO();
        ObjectCodec codec = jsonParser.getCodec();
        JsonNode node = codec.readTree(jsonParser);

        JsonNode webUrlNode = node.get("_links").get("web").get("href");
        String webUrl = webUrlNode.asText();
        run.setWebUrl(webUrl);

        JsonNode stateNode = node.get("state");
        String state = stateNode.asText();
        run.setState(state);

        // Runs that are in progress, canceling or in an unknown state take their state as the
        // result and their creation time as the finish time, so both fields are always set.
        if (state.equals("inProgress") || state.equals("canceling") || state.equals("unknown")) {
            run.setResult(state);
            run.setFinishedDate(parseDate("createdDate", node));
        } else {
            // For any state other than the three above, both result and finishedDate must be
            // present. A missing one throws NullPointerException.
            JsonNode resultNode = node.get("result");
            String result = resultNode.asText();
            run.setResult(result);
            run.setFinishedDate(parseDate("finishedDate", node));
        }

        // This is set in both cases, and for the in-progress states it is the same instant as the
        // finish date above.
        run.setCreatedDate(parseDate("createdDate", node));

        parseResources(run, node);

        JsonNode runIdNode = node.get("id");
        long id = runIdNode.asLong();
        run.setRunId(id);

        JsonNode nameNode = node.get("name");
        String name = nameNode.asText();
        run.setName(name);

        return run;
    }

    /**
     * The formatter accepts ISO 8601 date-time text with or without a time zone offset, and toDate
     * keeps the same instant whatever zone the parsed value carries. Text that does not parse
     * throws IllegalArgumentException.
     */
    private Date parseDate(String fieldName, JsonNode node) {
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        JsonNode dateNode = node.get(fieldName);
        String dateString = dateNode.asText();
        return parser.parseDateTime(dateString).toDate();
    }

    /**
     * All three values come from resources.repositories.self. A missing level anywhere along that
     * path throws NullPointerException.
     */
    private void parseResources(AzureRunDTO run, JsonNode node) {
        JsonNode projectIdNode = node.get("resources")
                .get("repositories").get("self")
                .get("repository").get("id");
        String projectId = projectIdNode.asText();
        run.setProjectId(projectId);

        JsonNode refNameNode = node.get("resources")
                .get("repositories").get("self")
                .get("refName");
        String refName = refNameNode.asText();
        run.setRefName(getShortRefName(refName));

        JsonNode commitIdNode = node.get("resources")
                .get("repositories").get("self")
                .get("version");
        String commitId = commitIdNode.asText();
        run.setCommitId(commitId);
    }

    /**
     * The third segment and all after it are kept, so "refs/heads/feature/x" gives "feature/x". A
     * ref with fewer than three segments throws.
     */
    private String getShortRefName(String fullRefName) {
        return fullRefName.split("/", SHORT_REF_NAME_POSITION + 1)[SHORT_REF_NAME_POSITION];
    }

}
