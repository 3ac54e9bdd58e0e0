/*
 * Turns a JSON page whose "values" array lists repositories into a list of bitbucket.org web URLs,
 * one per entry, in array order. Jackson calls deserialize with the parser at the value, and the
 * whole value is read into a tree before any field is looked up.
 */
package com.dordedor.gitapp.deserializer.bitbucket;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitbucketGlobalRepoUrlDeserializer extends StdDeserializer<List<String>> {

    public BitbucketGlobalRepoUrlDeserializer() {
        this(null);
    }

    public BitbucketGlobalRepoUrlDeserializer(Class<List<String>> t) {
        super(t);
    }

    @Override
    public List<String> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        List<String> repoUrls = new ArrayList<>();

        JsonNode values = node.get("values");
        values.forEach(n -> repoUrls.add(
                "https://bitbucket.org/" +
                        n.get("full_name").asText()
        ));

        return repoUrls;
    }
}
