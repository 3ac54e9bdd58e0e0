/*
 * Lists a Bitbucket account's repository URLs, looks up a user's avatar link, and builds
 * pull-request and changed-file links for Bitbucket cloud and on-premise servers.
 * getAllRepoUrlsForServer picks one of two listing paths. The cloud path calls the 2.0 API with
 * Basic auth and follows each page's "next" link. The server path calls the 1.0 repos API with a
 * Bearer token, follows the start offset, and then prefixes each result with the server URL. Both
 * paths collect into a set, so a URL repeated across pages is kept once, and the class keeps no
 * mutable state between calls.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.deserializer.bitbucket.BitbucketGlobalRepoUrlDeserializer;
import com.dordedor.gitapp.deserializer.bitbucket.BitbucketLocalRepoUrlsDeserializer;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.util.ObjectMapperUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@Scanned
@Named
public class BitbucketProvider implements ProviderI {

    private static final Logger log = LoggerFactory.getLogger(BitbucketProvider.class);

    /**
     * The listing API is chosen here. A custom URL that is non-empty and differs from the cloud
     * URL, or the BITBUCKET_SERVER provider, goes to the 1.0 repos API on that host. Every other
     * case goes to the cloud 2.0 API.
     */
    @Override
    public Set<String> getAllRepoUrlsForServer(AddServerRequest request) throws IOException {

        //Free BitBucket and BitbucketServer (On premise) use different mechanism to get all repo urls
        if (StringUtils.isNoneEmpty(request.getCustomServerUrl())
                && !GitProvider.BITBUCKET.getUrl().equals(request.getCustomServerUrl())
                || request.getGitProvider() == GitProvider.BITBUCKET_SERVER) {
            return getAllLocalRepoUrl(request);
        } else {
            return getAllGlobalRepoUrl(request);
        }
    }

    /**
     * Cloud listing: the first URL names the request's user, and each response body is read twice,
     * once for the URLs and once for the next link.
     */
    private Set<String> getAllGlobalRepoUrl(AddServerRequest request) throws IOException {
        RestTemplate restTemplate = new RestTemplate();
        String url = "https://api.bitbucket.org/2.0/repositories/" + request.getUsername();
        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(List.class,
                new BitbucketGlobalRepoUrlDeserializer());
        HttpHeaders headers = new HttpHeaders();

        // A non-empty password wins over the access token; e.g. user "ann" with password "pw"
        // sends "Basic YW5uOnB3".
        String password = StringUtils.isNotEmpty(request.getPassword()) ? request.getPassword()
                : request.getAccessToken();
        String basicToken = Base64.getEncoder().encodeToString(
                (request.getUsername() + ":" + password).getBytes());

        headers.set("Authorization", "Basic " + basicToken);

        // The "parameters" string is only the entity body; the credentials travel in the headers.
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        Set<String> repoUrls = new HashSet<>();
        // The listing is paged: each page but the last links the next one.
        while (Objects.nonNull(url)) {
            ResponseEntity<String> result =
                    restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            repoUrls.addAll(objectMapper.readValue(result.getBody(), new TypeReference<List<String>>() {
            }));
            // path gives a missing node when "next" is absent, and textValue of a missing or
            // non-text node is null, which ends the loop after the last page.
            url = objectMapper.readTree(result.getBody()).path("next").textValue();
        }
        return repoUrls;
    }

    /**
     * Server listing: the access token goes out as a Bearer header, and each page's offset is
     * appended to a URL ending in "start=".
     */
    private Set<String> getAllLocalRepoUrl(AddServerRequest request) throws IOException {
        RestTemplate restTemplate = new RestTemplate();
        String url = request.getCustomServerUrl() + "/rest/api/1.0/repos?start=";
        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(List.class,
                new BitbucketLocalRepoUrlsDeserializer());
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json");
        headers.set("Authorization", "Bearer " + request.getAccessToken());
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        Set<String> repoUrls = new HashSet<>();
        // The listing is paged: each page but the last says where the next one starts.
        for (String start = "0"; Objects.nonNull(start); ) {
            ResponseEntity<String> result =
                    restTemplate.exchange(url + start, HttpMethod.GET, entity, String.class);
            repoUrls.addAll(objectMapper.readValue(result.getBody(), new TypeReference<List<String>>() {
            }));
            JsonNode page = objectMapper.readTree(result.getBody());
            // A missing isLastPage counts as true, so a body without it stops paging; otherwise
            // nextPageStart, e.g. 25, makes the next request end in "start=25".
            start = page.path("isLastPage").asBoolean(true) ? null : page.path("nextPageStart").asText();
        }

        return repoUrls.stream()
                .map(repo -> request.getCustomServerUrl() + "/" + repo.replaceFirst("/", ""))
                .collect(Collectors.toSet());
    }

    /**
     * Always asks the cloud 2.0 user endpoint, whatever server the request names; here a non-empty
     * access token wins over the password, the reverse of the listing's order.
     */
    @Override
    public String getAvatarUrl(GetAvatarRequest getAvatarRequest) {

        String url = "https://api.bitbucket.org/2.0/user";

        HttpHeaders headers = basicAuthHeader(
                getAvatarRequest.getUsername(),
                StringUtils.isEmpty(getAvatarRequest.getAccessToken()) ? getAvatarRequest.getPassword() :
                        getAvatarRequest.getAccessToken()

        );
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        RestTemplate restTemplate = new RestTemplate();

        ResponseEntity<String> result =
                restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

        return parseAvatarUrl(result.getBody());
    }

    @Override
    public String getPullRequestUrl(String repoUrl, String branchName) {
        // The branch name is appended as given, with no URL encoding.
        return repoUrl + "/pull-requests/new?source=" + branchName;
    }

    @Override
    public String getFileUrl(String commitUrl, String changedFileName) {
        // e.g. a changed file "src/A.java" gives the commit URL plus "#chg-src/A.java".
        return commitUrl + "#chg-" + changedFileName;
    }

    @Override
    public boolean supports(GitProvider gitProvider) {
        return GitProvider.BITBUCKET.equals(gitProvider) || GitProvider.BITBUCKET_SERVER.equals(gitProvider);
    }

    /**
     * Reads links.avatar.href from the user JSON; a body that fails to parse gives an empty
     * string.
     */
    private String parseAvatarUrl(String response) {
        ObjectMapper om = new ObjectMapper();

        try {
            JsonNode tree = om.readTree(response);
            return tree.get("links").get("avatar").get("href").asText();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Joins user and password with a colon and Base64-encodes the bytes from String.getBytes,
     * which uses the platform default charset.
     */
    private HttpHeaders basicAuthHeader(String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        String basicToken = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
        headers.set("Authorization", "Basic " + basicToken);
        return headers;
    }
}
