/*
 * Builds file-system paths under the Jira home's data folder for local repository clones and for
 * SSH key files, each grouped by the provider's enum name and a name parsed from the remote URL.
 * Both kinds of path first try the short repository name. They fall back to an "owner_repo" name
 * when the short-named clone's origin URL differs from the given URL, or when the short-named key
 * file is absent. JGit reads the origin URL from the config of an existing clone.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class RepoPathUtil {

    /**
     * Result is "<canonical Jira home>/data/git-repos", joined with the platform separator.
     */
    public static String getPathToGeneralGitReposFolder() throws IOException {
        final String separ = System.getProperty("file.separator");
        final String JIRA_HOME = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getCanonicalPath();
        final String reposStorePath = separ + "data" + separ + "git-repos";
        return JIRA_HOME + reposStorePath;
    }

    public static String getPathToRepo(String uri, GitProvider gitProvider) throws IOException {
        uri = uri.replace("_git/", "");
        final String separ = System.getProperty("file.separator");
        final String JIRA_HOME = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getCanonicalPath();
        final String reposStorePath = separ + "data" + separ + "git-repos";
        final String providerIdent = separ + gitProvider.name();
        final String repoName = separ + parseRepoName(uri);
        final String directoryPath = JIRA_HOME + reposStorePath + providerIdent + repoName;
        if (!isDirectoryForRepoExists(uri, directoryPath)) {
            return JIRA_HOME + reposStorePath + providerIdent + separ + parseRepoNameWithUsernameOrGroup(uri);
        }
        return directoryPath;
    }

    public static String getPathToGeneralSshFolder() throws IOException {
        final String separ = System.getProperty("file.separator");
        final String JIRA_HOME = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getCanonicalPath();
        final String sshStorePath = separ + "data" + separ + "ssh";
        return JIRA_HOME + sshStorePath;
    }

    /**
     * Unlike the repository path, the URL is used here without removing "_git/". If "<repo>.txt"
     * is missing, the file-name segment is cut out of the path and "<owner>_<repo>.txt" is
     * returned in the same provider folder, whether or not that file exists.
     */
    public static String getPathToSshKey(String uri, GitProvider gitProvider) throws IOException {
        final String separ = System.getProperty("file.separator");
        final String providerIdent = separ + gitProvider.name();
        final String sshFileName = separ + parseRepoName(uri) + ".txt";
        final String filePath = getPathToGeneralSshFolder() + providerIdent + sshFileName;
        final File file = new File(filePath);
        if (!file.exists()) {
            final String newFilePath = filePath.replace(sshFileName, "");
            return newFilePath + separ + parseRepoNameWithUsernameOrGroup(uri) + ".txt";
        }
        return filePath;
    }

    public static String parseRepoName(String uri) {
        String[] splitParts;
        boolean isHttps = UrlUtil.protocolIsHttps(uri);
        if (isHttps) {
            splitParts = uri.split("/");
        } else if (uri.startsWith("git@")) {
            String partOfUrl = uri.substring(uri.indexOf(":") + 1);
            splitParts = partOfUrl.split("/");
        } else {
            String partOfUrl = uri.substring(uri.lastIndexOf(":") + 1);
            splitParts = partOfUrl.split("/");
        }
        if (splitParts.length != 0) {
            String parsedUrl = splitParts[splitParts.length - 1];
            return parsedUrl.replaceAll("\\.git", "");
        }
        return "";
    }

    /**
     * Uses the same splitting rules as parseRepoName, joining the second-to-last segment and the
     * repository name with "_". For example, "git@host:group/app.git" gives "group_app". With a
     * single segment the owner stays null, so the result begins "null_".
     */
    private static String parseRepoNameWithUsernameOrGroup(String uri) {
        uri = uri.replace("_git/", "");
        String[] splitParts;
        boolean isHttps = UrlUtil.protocolIsHttps(uri);
        if (isHttps) {
            splitParts = uri.split("/");
        } else if (uri.startsWith("git@")) {
            String partOfUrl = uri.substring(uri.indexOf(":") + 1);
            splitParts = partOfUrl.split("/");
        } else {
            String partOfUrl = uri.substring(uri.lastIndexOf(":") + 1);
            splitParts = partOfUrl.split("/");
        }
        if (splitParts.length != 0) {
            String parsedUrl = splitParts[splitParts.length - 1];
            String parsedRepo = parsedUrl.replaceAll("\\.git", "");
            String userName = null;
            if(splitParts.length >= 2)
                userName = splitParts[splitParts.length - 2];
            return userName +"_"+ parsedRepo;
        }
        return "";
    }

    /**
     * The directory counts as a match only when it exists, opens as a Git repository and its
     * origin URL is exactly equal to the given one. Git.open on a folder that is not a repository
     * throws, and the IOException goes to the caller.
     */
    private static boolean isDirectoryForRepoExists(String url, String pathToDirectory) throws IOException {
        final File file = new File(pathToDirectory);
        if (file.exists()) {
            try (final Git git = Git.open(file)) {
                final Repository repository = git.getRepository();
                final StoredConfig config = repository.getConfig();
                final String urlFromConfig = config.getString("remote", "origin", "url");
                return urlFromConfig.equals(url);
            }
        }
        return false;
    }

    public static String getServerNameWithoutRepo(String url) {
        final int lastIndexOf = url.lastIndexOf("/");
        return url.substring(0, lastIndexOf);
    }

    /**
     * Looks only at the "owner_repo" clone folder, never the short-named one. Returns null when
     * that folder is absent.
     */
    public static String getUrlFromRepoConfig(String uri, GitProvider gitProvider) throws IOException {
        uri = uri.replace("_git/", "");
        final String separ = System.getProperty("file.separator");
        final String JIRA_HOME = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getCanonicalPath();
        final String reposStorePath = separ + "data" + separ + "git-repos";
        final String providerIdent = separ + gitProvider.name();
        final String directoryPath = JIRA_HOME + reposStorePath + providerIdent + separ + parseRepoNameWithUsernameOrGroup(uri);
        final File file = new File(directoryPath);
        if (file.exists()) {
            try (final Git git = Git.open(file)) {
                final Repository repository = git.getRepository();
                final StoredConfig config = repository.getConfig();
                return config.getString("remote", "origin", "url");
            }
        }
        return null;
    }
}
