/*
 * Lists GitLab projects and looks up a commit author's avatar over GitLab's REST API, for
 * gitlab.com and self-hosted servers on API v3 or v4, and builds merge-request and changed-file
 * links. getAllRepoUrlsForServer picks the server, buildUrlForProjects picks the API path, and
 * getGitLabRepoUrls pages through it with a PRIVATE-TOKEN header. getAvatarUrl builds its path
 * through buildUrlForAvatar. It searches users when a token is present, uses the public avatar
 * lookup otherwise, and reports every failure as an empty string.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.deserializer.gitlab.GitLabAvatarUrlDeserializer;
import com.dordedor.gitapp.deserializer.gitlab.GitLabRepoUrlsDeserializer;
import com.dordedor.gitapp.exceptions.GitCredentialException;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.util.EmailUtil;
import com.dordedor.gitapp.util.ObjectMapperUtil;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Scanned
@Named
public class GitLabProvider implements ProviderI {

    private static final Logger log = LoggerFactory.getLogger(GitLabProvider.class);

    @Override
    public Set<String> getAllRepoUrlsForServer(AddServerRequest request) throws IOException {

        String serverUrl;

        // An empty custom URL and one equal to the default GitLab URL both fall back to the
        // default.
        if (StringUtils.isNoneEmpty(request.getCustomServerUrl())
                && !GitProvider.GITLAB.getUrl().equals(request.getCustomServerUrl())) {
            serverUrl = request.getCustomServerUrl();
        } else {
            serverUrl = GitProvider.GITLAB.getUrl();
        }

        String projectsApi = buildUrlForProjects(serverUrl, request.getGitProvider());

        return getGitLabRepoUrls(projectsApi, request.getAccessToken());
    }

    /**
     * Builds on the value UrlUtil.getAuthorityWithProtocol returns for the server URL. Each result
     * asks for 100 items per page and ends in "page=", so the caller appends the page number.
     */
    private String buildUrlForProjects(String serverUrl, GitProvider gitProvider) throws MalformedURLException {

        String authority = UrlUtil.getAuthorityWithProtocol(serverUrl);

        // GITLAB_E_9 always uses v3 /projects/all, even on gitlab.com; gitlab.com on v4 adds the
        // membership=true filter, and other v4 servers get no filter.
        if (gitProvider.equals(GitProvider.GITLAB_E_9)) {
            return authority + "/api/v3/projects/all?per_page=100&page=";
        } else if (authority.equals("https://gitlab.com")) {
            return authority + "/api/v4/projects?membership=true&per_page=100&page=";
        } else {
            return authority + "/api/v4/projects?per_page=100&page=";
        }
    }

    private Set<String> getGitLabRepoUrls(String url, String accessToken) throws IOException {

        RestTemplate restTemplate = new RestTemplate();
        ObjectMapper objectMapper =
                ObjectMapperUtil.getObjectMapper(List.class, new GitLabRepoUrlsDeserializer());

        HttpHeaders headers = new HttpHeaders();
        headers.set("PRIVATE-TOKEN", accessToken);
        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

        // Starting at one page makes the first request always run; each response's headers then
        // replace the bound.
        int totalPages = 1;
        Set<String> repoUrls = new HashSet<>();

        try {
            for (int i = 1; i <= totalPages; i++) {
                ResponseEntity<String> result =
                        restTemplate.exchange(url + (i), HttpMethod.GET, entity, String.class);

                // Read on every response, so the loop bound is re-evaluated on each iteration. Very
                // large lists come without the total; then a non-empty X-Next-Page means one more page.
                String pages = result.getHeaders().getFirst("X-Total-Pages");
                // e.g. "X-Total-Pages: 3" runs pages 1 to 3; without it, a non-empty X-Next-Page
                // on page 1 raises the bound to 2, and an empty one leaves it at 1, ending the
                // loop.
                totalPages = pages != null ? Integer.valueOf(pages)
                        : StringUtils.isNotEmpty(result.getHeaders().getFirst("X-Next-Page")) ? i + 1 : i;

                repoUrls.addAll(objectMapper.readValue(result.getBody(), new TypeReference<List<String>>() {
                }));
            }
        } catch (HttpClientErrorException ex) {

            // 401 and 403 become GitCredentialException. Any other client error is rethrown. Server
            // errors are not caught here.
            HttpStatus statusCode = ex.getStatusCode();

            if (statusCode.value() == 401 || statusCode.value() == 403) {
                throw new GitCredentialException(ex);
            }
            throw ex;
        }

        return repoUrls;
    }

    @Override
    public String getAvatarUrl(GetAvatarRequest getAvatarRequest) {

        RestTemplate restTemplate = new RestTemplate();
        ObjectMapper objectMapper = ObjectMapperUtil.getObjectMapper(String.class, new GitLabAvatarUrlDeserializer());

        // An author email that fails EmailUtil.emailIsValid returns an empty string before any
        // request is made.
        if (!EmailUtil.emailIsValid(getAvatarRequest.getAuthorIdent().getEmailAddress())) {
            return "";
        }

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("PRIVATE-TOKEN", getAvatarRequest.getAccessToken());
            HttpEntity<String> entity = new HttpEntity<>("parameters", headers);

            String avatarApi = buildUrlForAvatar(getAvatarRequest);

            String result;
            // With a token the request carries the PRIVATE-TOKEN header; without one it goes out
            // through getForObject with no headers.
            if (StringUtils.isNoneEmpty(getAvatarRequest.getAccessToken())) {
                result = restTemplate.exchange(avatarApi, HttpMethod.GET, entity, String.class).getBody();
            } else {
                result = restTemplate.getForObject(avatarApi, String.class);
            }

            if (StringUtils.isEmpty(result)) {
                return "";
            }

            JsonNode jsonNode = objectMapper.readTree(result);
            // findValue returns the first "avatar_url" anywhere in the tree, so it reads both a
            // users-search array and a single avatar object. If no such field exists, the null
            // result throws and the catch turns it into an empty string.
            return jsonNode.findValue("avatar_url").asText();

        } catch (Exception e) {
            return "";
        }
    }

    private String buildUrlForAvatar(GetAvatarRequest getAvatarRequest) throws MalformedURLException {

        boolean hasAccessToken = StringUtils.isNoneEmpty(getAvatarRequest.getAccessToken());
        String email = getAvatarRequest.getAuthorIdent().getEmailAddress();

        String authority = UrlUtil.getAuthorityWithProtocol(getAvatarRequest.getUrl());

        if (getAvatarRequest.getGitProvider().equals(GitProvider.GITLAB_E_9)) {
            return authority +
                    (hasAccessToken ? "/api/v3/users?search=" : "/api/v3/avatar?email=") +
                    email;
        } else {
            return authority +
                    (hasAccessToken ? "/api/v4/users?search=" : "/api/v4/avatar?email=") +
                    email;
        }
    }

    @Override
    public String getPullRequestUrl(String repoUrl, String branchName) {

        // %5B and %5D are encoded square brackets, so the query reads
        // merge_request[source_branch]=branch.
        return repoUrl + "/merge_requests/new?merge_request%5Bsource_branch%5D=" + branchName;
    }

    @Override
    public String getFileUrl(String commitUrl, String changedFileName) {
        // The anchor is the 40-character hex SHA-1 of the changed file's name.
        String hashedName = DigestUtils.sha1Hex(changedFileName);

        return commitUrl + "#" + hashedName;
    }

    @Override
    public boolean supports(GitProvider gitProvider) {
        return GitProvider.GITLAB.equals(gitProvider)
                || GitProvider.GITLAB_E.equals(gitProvider)
                || GitProvider.GITLAB_E_9.equals(gitProvider);
    }
}
