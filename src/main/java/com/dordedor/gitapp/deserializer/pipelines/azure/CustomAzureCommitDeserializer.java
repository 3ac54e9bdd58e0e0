/*
 * Builds an AzureCommitDTO from a JSON commit object by copying its comment into the commit
 * message and its remoteUrl into the commit URL. The whole value is read into a tree and each of
 * the two fields is looked up by name. No other field is read.
 */
package com.dordedor.gitapp.deserializer.pipelines.azure;

import com.dordedor.gitapp.models.pipelines.azure.AzureCommitDTO;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class CustomAzureCommitDeserializer extends StdDeserializer<AzureCommitDTO> {

    public CustomAzureCommitDeserializer() {
        this(null);
    }

    public CustomAzureCommitDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public AzureCommitDTO deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        AzureCommitDTO commit = new AzureCommitDTO();
        ObjectCodec codec = jsonParser.getCodec();
        JsonNode node = codec.readTree(jsonParser);

        // Both fields are required, because get returns null for an absent key and asText on that
        // null throws NullPointerException.
        JsonNode commentNode = node.get("comment");
        // A value that is not a string is turned into text, so a number 5 becomes "5".
        String comment = commentNode.asText();
        commit.setCommitMessage(comment);

        JsonNode urlNode = node.get("remoteUrl");
        String url = urlNode.asText();
        commit.setCommitUrl(url);

        return commit;
    }

}
