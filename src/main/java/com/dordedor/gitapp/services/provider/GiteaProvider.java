/*
 * Talks to a Gitea server's REST API v1 to list repositories from /user/repos page by page and to
 * look up a commit author's avatar, and builds compare and per-file diff links from URLs it is
 * given without any request. Both API calls go through get(), which makes a fresh RestTemplate and
 * ObjectMapper each time, with the Authorization header chosen by authHeaders(). Credential
 * failures during listing become GitCredentialException, while the avatar lookup turns any failure
 * into an empty string.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.exceptions.GitCredentialException;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Gitea servers through their REST API v1, signed in with the access token (else username and password).
 */
@Scanned
@Named
public class GiteaProvider implements ProviderI {

    /**
     * Sent as the limit on each request and also the size below which a page counts as the last.
     */
    private static final int PAGE_SIZE = 50;

    @Override
    public Set<String> getAllRepoUrlsForServer(AddServerRequest request) throws IOException {
        String api = UrlUtil.getAuthorityWithProtocol(request.getCustomServerUrl()) + "/api/v1/user/repos?limit=" + PAGE_SIZE + "&page=";
        HttpHeaders headers = authHeaders(request.getAccessToken(), request.getUsername(), request.getPassword());
        Set<String> repoUrls = new HashSet<>();
        try {
            // Pages start at 1; the loop has no upper bound and ends only at the return below or
            // through an exception.
            for (int page = 1; ; page++) {
                JsonNode repos = get(api + page, headers);
                repos.forEach(repo -> repoUrls.add(repo.get("html_url").asText()));
                // With 120 repositories the loop reads pages of 50, 50 and 20 and stops on the
                // short third page; with exactly 100 it needs a fourth, empty page before it
                // stops.
                if (repos.size() < PAGE_SIZE) {
                    return repoUrls;
                }
            }
        } catch (HttpClientErrorException ex) {
            // The catch wraps every page, so a 401 or 403 on a later page discards the URLs
            // already gathered; other client errors propagate unchanged.
            if (ex.getStatusCode().value() == 401 || ex.getStatusCode().value() == 403) {
                throw new GitCredentialException(ex);
            }
            throw ex;
        }
    }

    @Override
    public String getAvatarUrl(GetAvatarRequest getAvatarRequest) {
        // Any failure, from a bad URL to a commit without a Gitea user, yields an empty string.
        try {
            // "$" anchors the pattern, so only a final ".git" is cut and the API path names the
            // repository.
            String repoUrl = getAvatarRequest.getUrl().replaceAll("\\.git$", "");
            String authority = UrlUtil.getAuthorityWithProtocol(repoUrl);
            // The path after the authority is kept, so a repository path /team/app.git becomes
            // /api/v1/repos/team/app/git/commits/ followed by the commit SHA.
            String api = authority + "/api/v1/repos" + repoUrl.substring(authority.length())
                    + "/git/commits/" + getAvatarRequest.getCommitSha();
            JsonNode commit = get(api, authHeaders(getAvatarRequest.getAccessToken(),
                    getAvatarRequest.getUsername(), getAvatarRequest.getPassword()));
            // If the author or avatar_url field is absent, JsonNode.get returns null and the
            // resulting NullPointerException is caught below, giving the empty string.
            return commit.get("author").get("avatar_url").asText();
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String getPullRequestUrl(String repoUrl, String branchName) {
        // The branch is appended as given, so branch CI-2 yields repoUrl/compare/CI-2.
        return repoUrl + "/compare/" + branchName;
    }

    @Override
    public String getFileUrl(String commitUrl, String changedFileName) {
        // Gitea names each file's diff "diff-" plus the SHA-1 hex of its path.
        return commitUrl + "#diff-" + DigestUtils.sha1Hex(changedFileName);
    }

    @Override
    public boolean supports(GitProvider gitProvider) {
        return GitProvider.GITEA.equals(gitProvider);
    }

    /**
     * Sends a GET with the given headers and parses the body as JSON; HTTP errors surface as
     * Spring's HttpClientErrorException or HttpServerErrorException, and a malformed body as a
     * Jackson IOException.
     */
    private JsonNode get(String url, HttpHeaders headers) throws IOException {
        String body = new RestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        return new ObjectMapper().readTree(body);
    }

    /**
     * A token wins over the username and password; with neither, no Authorization header is set
     * and the request goes out without credentials. The token is sent after the word "token ", the
     * username and password as HTTP Basic.
     */
    private HttpHeaders authHeaders(String accessToken, String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        if (StringUtils.isNotEmpty(accessToken)) {
            headers.set("Authorization", "token " + accessToken);
        } else if (StringUtils.isNotEmpty(username)) {
            headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
        }
        return headers;
    }
}
