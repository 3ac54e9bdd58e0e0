/*
 * Lists a Beanstalk account's repositories for a server import by calling its repositories
 * endpoint once and keeping each entry's HTTPS Git URL. The other ProviderI methods make no
 * request and return fixed answers built from their arguments. ProviderFactory picks this class
 * when supports() receives GitProvider.BEANSTALK.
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Beanstalk accounts through their API, signed in with HTTP Basic: the username and the access token, else the
 * password. Beanstalk gives no avatars and no pull request pages.
 */
@Scanned
@Named
public class BeanstalkProvider implements ProviderI {

    @Override
    public Set<String> getAllRepoUrlsForServer(AddServerRequest request) throws IOException {
        String url = UrlUtil.getAuthorityWithProtocol(request.getCustomServerUrl()) + "/api/repositories.json";
        // A non-empty access token takes the place of the password; a null or empty token falls
        // back to the password, as StringUtils.isNotEmpty treats both alike.
        String password = StringUtils.isNotEmpty(request.getAccessToken()) ? request.getAccessToken() : request.getPassword();
        HttpHeaders headers = new HttpHeaders();
        // HTTP Basic sends Base64 of "username:secret", so user dev with token t is sent as the
        // Base64 of "dev:t".
        headers.set("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (request.getUsername() + ":" + password).getBytes()));
        String body;
        try {
            // A single request with no paging, so the set holds only what this one response lists.
            body = new RestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        } catch (HttpClientErrorException ex) {
            // 401 and 403 become GitCredentialException wrapping the original; other 4xx errors
            // propagate unchanged, and 5xx errors arrive as HttpServerErrorException, which this
            // catch does not take.
            if (ex.getStatusCode().value() == 401 || ex.getStatusCode().value() == 403) {
                throw new GitCredentialException(ex);
            }
            throw ex;
        }
        // Each entry is {"repository": {...}}; only Git repositories have an HTTPS Git URL, which keeps ".git".
        Set<String> repoUrls = new HashSet<>();
        // Jackson's path() never returns null: a missing repository object or URL field yields
        // empty text, which the isNotEmpty check skips, and the HashSet keeps one copy of any
        // repeated URL.
        for (JsonNode entry : new ObjectMapper().readTree(body)) {
            String httpsUrl = entry.path("repository").path("repository_url_https").asText();
            if (StringUtils.isNotEmpty(httpsUrl)) {
                repoUrls.add(httpsUrl);
            }
        }
        return repoUrls;
    }

    @Override
    public String getAvatarUrl(GetAvatarRequest getAvatarRequest) {
        // Returns an empty string, not null, for every request.
        return "";
    }

    @Override
    public String getPullRequestUrl(String repoUrl, String branchName) {
        return "";
    }

    @Override
    public String getFileUrl(String commitUrl, String changedFileName) {
        // No per-file anchor is added, so every changed file links to the whole commit page.
        return commitUrl;
    }

    @Override
    public boolean supports(GitProvider gitProvider) {
        return GitProvider.BEANSTALK.equals(gitProvider);
    }
}
