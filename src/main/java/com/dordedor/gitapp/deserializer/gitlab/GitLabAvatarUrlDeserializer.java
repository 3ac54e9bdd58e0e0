/*
 * Reads a JSON object and returns the text of its top-level avatar_url field, or null when the
 * field is absent. It does not look inside any nested object.
 */
package com.dordedor.gitapp.deserializer.gitlab;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class GitLabAvatarUrlDeserializer extends StdDeserializer<String> {


    public GitLabAvatarUrlDeserializer() {
        this(null);
    }

    public GitLabAvatarUrlDeserializer(Class<String> t) {
        super(t);
    }

    @Override
    public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node    = jp.getCodec().readTree(jp);
        // has is true even for an explicit JSON null, and asText on that node returns the string
        // "null" rather than a Java null.
        if (node.has("avatar_url")) {
            return node.get("avatar_url").asText();
        } else {
            return null;
        }
    }
}
