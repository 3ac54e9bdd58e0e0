/*
 * Builds an AzureRunIdDTO that holds only the id of a JSON run object. Every other field is read
 * into the tree but ignored.
 */
package com.dordedor.gitapp.deserializer.pipelines.azure;

import com.dordedor.gitapp.models.pipelines.azure.AzureRunIdDTO;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class CustomAzureRunIdDeserializer extends StdDeserializer<AzureRunIdDTO> {

    public CustomAzureRunIdDeserializer() {
        this(null);
    }

    public CustomAzureRunIdDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public AzureRunIdDTO deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        AzureRunIdDTO runId = new AzureRunIdDTO();
        ObjectCodec codec = jsonParser.getCodec();
        JsonNode node = codec.readTree(jsonParser);

        // A missing id makes get return null and asLong throw NullPointerException. A numeric
        // string such as "17" becomes 17, and a value that is not a number becomes 0.
        JsonNode runIdNode = node.get("id");
        long id = runIdNode.asLong();
        runId.setRunId(id);

        return runId;
    }

}
