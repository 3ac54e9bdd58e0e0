/*
 * Answers repository questions for Azure DevOps servers over its REST API, authenticated with an
 * access token. Listing repositories walks the account hierarchy one request at a time: the
 * token's profile id, then the organizations that member belongs to, the projects of each
 * organization and the repositories of each project, joined into web urls. Every request goes
 * through getResponse, which turns 401 and 403 replies into GitCredentialException. The remaining
 * methods build avatar and file urls from repository and commit urls.
 */
package com.dordedor.gitapp.services.provider;

import com.dordedor.gitapp.exceptions.GitCredentialException;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.models.transfers.GetAvatarRequest;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Scanned
@Named
public class AzureDevOpsProvider implements ProviderI {

    /**
     * Collectors.toMap throws IllegalStateException if the organization list holds a name twice,
     * and the HashSet drops repeated urls.
     */
    @Override
    public Set<String> getAllRepoUrlsForServer(AddServerRequest addServerRequest) throws IOException {
        String accessToken = addServerRequest.getAccessToken();
        String userId = getUserId(accessToken);
        List<String> organizations = getOrganizations(accessToken, userId);
        Map<String, List<String>> projects = organizations.stream()
                .collect(Collectors.toMap(organization -> organization, organization -> getProjects(accessToken, organization)));
        Set<String> repositories = new HashSet<>();
        for (Map.Entry<String, List<String>> organizationProjects : projects.entrySet()) {
            // Each url has the form organization/project/_git/repository under the dev.azure.com
            // host, the shape getUrlArg later takes apart.
            repositories.addAll(organizationProjects.getValue().stream()
                    .flatMap(projectName -> getRepositories(accessToken, organizationProjects.getKey(), projectName).stream().map(
                            repoName -> "https://dev.azure.com/" + organizationProjects.getKey() + "/" + projectName + "/_git/" + repoName)
                    )
                    .collect(Collectors.toList()));
        }
        return repositories;
    }

    private List<String> getRepositories(String accessToken, String organizationName, String projectName) {
        String url = "https://dev.azure.com/" + organizationName + "/" + projectName + "/_apis/git/repositories?api-version=5.1";

        String repositoriesInfo = getResponse(url, accessToken);
        // Names come from the value array of the reply, in the order returned.
        JsonArray jsonArray = new JsonParser().parse(repositoriesInfo).getAsJsonObject().get("value").getAsJsonArray();
        List<String> repositoryNames = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject repository = jsonArray.get(i).getAsJsonObject();
            repositoryNames.add(repository.get("name").getAsString());
        }

        return repositoryNames;

    }

    private List<String> getProjects(String accessToken, String organizationName) {
        String url = "https://dev.azure.com/" + organizationName + "/_apis/projects?api-version=5.1";

        String organizationInfo = getResponse(url, accessToken);
        JsonArray jsonArray = new JsonParser().parse(organizationInfo).getAsJsonObject().get("value").getAsJsonArray();
        List<String> projectNames = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject project = jsonArray.get(i).getAsJsonObject();
            projectNames.add(project.get("name").getAsString());
        }

        return projectNames;

    }

    /**
     * Organizations are the accounts listed for the member id, read from their accountName field.
     */
    private List<String> getOrganizations(String accessToken, String userId) {
        String url = "https://app.vssps.visualstudio.com/_apis/Accounts?memberId=" + userId + "&api-version=2.0";

        String accountsInfo = getResponse(url, accessToken);
        JsonArray jsonArray = new JsonParser().parse(accountsInfo).getAsJsonObject().get("value").getAsJsonArray();
        List<String> accountNames = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject account = jsonArray.get(i).getAsJsonObject();
            accountNames.add(account.get("accountName").getAsString());
        }

        return accountNames;
    }

    /**
     * The id of the profile that owns the token, used as the member id for the account query.
     */
    private String getUserId(String accessToken) {
        String userInfo = getResponse("https://app.vssps.visualstudio.com/_apis/profile/profiles/me?api-version=1.0", accessToken);
        JsonObject jsonObject = new JsonParser().parse(userInfo).getAsJsonObject();
        return jsonObject.get("id").getAsString();
    }

    /**
     * Sends a GET with Basic authentication whose user part is empty and whose password is the
     * token, so the header carries the Base64 of a colon followed by the token.
     */
    private String getResponse(String url, String accessToken) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Authorization", "Basic " + new String(Base64.getEncoder().encode((":" + accessToken).getBytes())));
        HttpEntity<String> httpEntity = new HttpEntity<>("parameters", httpHeaders);
        RestTemplate restTemplate = new RestTemplate();
        try {
            return (restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class)).getBody();
        } catch (HttpClientErrorException ex) {
            HttpStatus statusCode = ex.getStatusCode();
            // Only client errors reach this catch; 401 and 403 become GitCredentialException and
            // other 4xx statuses are rethrown unchanged.
            if (statusCode.value() == 401 || statusCode.value() == 403) {
                throw new GitCredentialException(ex);
            }
            throw ex;
        }
    }

    /**
     * Returns the commit author's image url, or null when the repository url lacks an
     * organization, project or repository part, the reply is empty or it isn't valid JSON.
     */
    @Override
    public String getAvatarUrl(GetAvatarRequest getAvatarRequest) {
        String organization = getUrlArg(getAvatarRequest.getUrl(), 0);
        String project = getUrlArg(getAvatarRequest.getUrl(), 1);
        String repository = getUrlArg(getAvatarRequest.getUrl(), 2);
        if (StringUtils.isNoneEmpty(organization, project, repository)) {
            String commitInfo = getResponse("https://dev.azure.com/" + organization + "/" + project + "/_apis/git/repositories/" + repository
                    + "/commits/" + getAvatarRequest.getCommitSha() + "?api-version=6.0", getAvatarRequest.getAccessToken());

            if (StringUtils.isNotEmpty(commitInfo)) {
                try {
                    JsonObject commitInfoJson = new JsonParser().parse(commitInfo).getAsJsonObject();
                    return commitInfoJson.getAsJsonObject("author").get("imageUrl").getAsString();
                } catch (JsonSyntaxException jse) {
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public String getPullRequestUrl(String repoUrl, String branchName) {
        return null;
    }

    /**
     * Adds the file as a path query parameter with exactly one leading slash: src/A.java and
     * /src/A.java both give commitUrl?path=/src/A.java.
     */
    @Override
    public String getFileUrl(String commitUrl, String changedFileName) {
        if (changedFileName.startsWith("/")) {
            return commitUrl + "?path=" + changedFileName;
        } else {
            return commitUrl + "?path=/" + changedFileName;
        }
    }

    /**
     * Matches only the AZURE provider value.
     */
    @Override
    public boolean supports(GitProvider gitProvider) {
        return GitProvider.AZURE.equals(gitProvider);
    }

    // position is counted after the host part of the url
    private String getUrlArg(String url, int position) {
        if (StringUtils.isNotEmpty(url) && position >= 0) {
            url = url.replace("https://", "").replace("_git/", "");
            List<String> urlArgs = Arrays.asList(url.split("/"));
            if (urlArgs.size() > position + 1)
                return urlArgs.get(position + 1);
        }
        return null;
    }
}
