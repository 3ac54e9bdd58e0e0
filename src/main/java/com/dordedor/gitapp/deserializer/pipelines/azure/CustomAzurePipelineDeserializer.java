/*
 * Builds an AzurePipelineDTO from a JSON pipeline definition, copying its id, revision and name
 * and the web link nested under _links.web.href. Each value is fetched from the tree by key and
 * set on a fresh DTO. The lookups do not depend on each other, so their order does not matter.
 */
package com.dordedor.gitapp.deserializer.pipelines.azure;

import com.dordedor.gitapp.models.pipelines.azure.AzurePipelineDTO;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class CustomAzurePipelineDeserializer extends StdDeserializer<AzurePipelineDTO> {

    public CustomAzurePipelineDeserializer() {
        this(null);
    }

    public CustomAzurePipelineDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public AzurePipelineDTO deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        AzurePipelineDTO pipeline = new AzurePipelineDTO();
        ObjectCodec codec = jsonParser.getCodec();
        JsonNode node = codec.readTree(jsonParser);

        JsonNode pipelineIdNode = node.get("id");
        // asLong also converts numeric text, so "42" gives 42. A value that is not a number gives
        // 0 instead of failing.
        long pipelineId = pipelineIdNode.asLong();
        pipeline.setPipelineId(pipelineId);

        JsonNode revisionNode = node.get("revision");
        long revision = revisionNode.asLong();
        pipeline.setRevision(revision);

        JsonNode nameNode = node.get("name");
        String name = nameNode.asText();
        pipeline.setName(name);

        // Every link in the chain must exist, because a missing _links, web or href makes the next
        // call run on null and throw NullPointerException.
        JsonNode webUrlNode = node.get("_links").get("web").get("href");
        String webUrl = webUrlNode.asText();
        pipeline.setWebUrl(webUrl);

        return pipeline;
    }

}
