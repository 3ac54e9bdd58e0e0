/*
 * Reads a JSON page whose "values" array lists repositories and returns one relative "/scm/" clone
 * path per entry, in array order. Each path is built from the repository's project key and its
 * name. The paths carry no host.
 */
package com.dordedor.gitapp.deserializer.bitbucket;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitbucketLocalRepoUrlsDeserializer extends StdDeserializer<List<String>> {

    public BitbucketLocalRepoUrlsDeserializer() {
        this(null);
    }

    public BitbucketLocalRepoUrlsDeserializer(Class<List<String>> t) {
        super(t);
    }

    @Override
    public List<String> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        List<String> repoUrls = new ArrayList<>();

        // A missing values field makes get return null, and the loop then throws
        // NullPointerException.
        JsonNode values = node.get("values");
        for (JsonNode repo : values) {
            String projectKey = repo.get("project").get("key").asText();
            String repoName = repo.get("name").asText();
            // Project key "PRJ" and name "app" give "/scm/PRJ/app". The name is used as given,
            // with no change of case and no encoding.
            repoUrls.add(
                    "/scm/" +
                            projectKey + "/" +
                            repoName
            );
        }
        return repoUrls;
    }
}
