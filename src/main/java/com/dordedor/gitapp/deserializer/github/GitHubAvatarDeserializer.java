/*
 * Extracts an avatar URL string from a JSON object, taken from its own avatar_url field or from
 * one nested under author. It returns null when neither is present.
 */
package com.dordedor.gitapp.deserializer.github;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class GitHubAvatarDeserializer extends StdDeserializer<String> {

    public GitHubAvatarDeserializer() {
        this(null);
    }

    public GitHubAvatarDeserializer(Class<String> t) {
        super(t);
    }

    @Override
    public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        // When an author object is present, only that object is searched, so a top-level
        // avatar_url next to it is ignored.
        if (node.has("author")) {
            node = node.get("author");
        }

        if (node.has("avatar_url")) {
            return node.get("avatar_url").asText();
        } else {
            // A missing avatar_url yields null rather than an exception.
            return null;
        }
    }
}
