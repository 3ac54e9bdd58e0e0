/*
 * Reads a JSON array of project objects and returns each element's http_url_to_repo value as a
 * list, in array order.
 */
package com.dordedor.gitapp.deserializer.gitlab;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GitLabRepoUrlsDeserializer extends StdDeserializer<List<String>> {


    public GitLabRepoUrlsDeserializer() {
        this(null);
    }

    public GitLabRepoUrlsDeserializer(Class<List<String>> t) {
        super(t);
    }

    @Override
    public List<String> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        List<String> repoUrls = new ArrayList<>();

        // Iterating a tree node visits the elements of an array, but for an object root it would
        // visit the field values instead. An element without http_url_to_repo makes get return
        // null, and asText then throws.
        node.forEach(n -> repoUrls.add(n.get("http_url_to_repo").asText()));

        return repoUrls;
    }
}
