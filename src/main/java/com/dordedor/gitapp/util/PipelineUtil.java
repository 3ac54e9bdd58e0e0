/*
 * Fetches pipeline data from provider APIs over HTTP and returns the raw body as a string. There
 * is one method for each auth style: none, a GitLab private token, or Azure basic auth. Each call
 * builds and closes its own client. The class also decides whether a repository has credentials
 * and extracts the "value" member from a JSON reply.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineUtil {

    private static final Logger log = LoggerFactory.getLogger(PipelineUtil.class);

    public static String getPublicRepoPipelinesData(String pipelinesApiUrl) {
        // Stays "" when the request fails, and the failure is logged as a warning. The body is
        // returned for any status code.
        String responseInJson = "";

        try (CloseableHttpClient client = HttpClientBuilder.create().build();
             CloseableHttpResponse response = client.execute(new HttpGet(pipelinesApiUrl))) {
            responseInJson = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            log.warn("Can't get response for pipelines " + e.getMessage());
        }
        return responseInJson;
    }

    public static String getGitlabPrivateRepoPipelinesData(String pipelinesApiUrl, String auth_token) {

        String responseInJson = "";

        // GitLab reads the token from the PRIVATE-TOKEN header.
        HttpUriRequest request = RequestBuilder.get()
                .setUri(pipelinesApiUrl)
                .setHeader("PRIVATE-TOKEN", auth_token)
                .build();

        try (CloseableHttpClient client = HttpClients.custom().build();
             CloseableHttpResponse response = client.execute(request)) {
            responseInJson = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            log.warn("Can't get response for pipelines " + e.getMessage());
        }
        return responseInJson;
    }

    public static String getAzurePrivateRepoPipelinesData(String pipelinesApiUrl, String auth_token) {

        String responseInJson = "";

        // Basic auth with an empty user name and the token as password: token abc gives ":abc",
        // which is sent as Basic OmFiYw==.
        String auth = ":" + auth_token;
        String base64auth = Base64.getEncoder().encodeToString(auth.getBytes());
        String authHeader = "Basic " + base64auth;
        try (CloseableHttpClient client = HttpClients.custom().build()) {
            HttpUriRequest request = RequestBuilder.get()
                    .setUri(pipelinesApiUrl)
                    .setHeader("Authorization", authHeader)
                    .build();

            try (CloseableHttpResponse response = client.execute(request)) {
                responseInJson = EntityUtils.toString(response.getEntity());
            }
        } catch (IOException e) {
            log.warn("Can't get response for pipelines " + e.getMessage());
        }
        return responseInJson;
    }

    /**
     * True when either the password or the access token is non-null and non-empty; when both are
     * missing or empty the result is false.
     */
    public static boolean isNeededAccessToken(DBRepoData repository) {
        String password = repository.getPassword();
        String accessToken = repository.getAccessToken();

        if (Objects.nonNull(password) && !password.isEmpty()) {
            return true;
        } else if (Objects.nonNull(accessToken) && !accessToken.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the "value" member written back out as JSON. If there is no such member, get returns
     * null and the result is the text null. Invalid JSON throws from readTree.
     */
    public static String getTruncatedJson(String textJson) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();

        JsonNode jsonNode = objectMapper.readTree(textJson);
        JsonNode valueNode = jsonNode.get("value");

        return objectMapper.writeValueAsString(valueNode);
    }
}
