/*
 * Enumerates the supported Git hosts, each with a display name and, for the public hosted
 * services, a base URL; entries without a fixed host, and OTHER, have a null URL.
 */
package com.dordedor.gitapp.services.gitprovider;

import java.util.Arrays;

public enum GitProvider {
    GITHUB("Github", "https://github.com/"),
    GITHUB_ENTERPRISE("Github_Enterprise", null),
    GITLAB("Gitlab", "https://gitlab.com/"),
    GITLAB_E("Gitlab CE/EE", null),
    GITLAB_E_9("Gitlab CE/EE v.9>", null),
    BITBUCKET("Bitbucket", "https://bitbucket.com/"),
    BITBUCKET_SERVER("Bitbucket server", null),
    BEANSTALK("Beanstalk", "https://beanstalk.com/"),
    AZURE("Azure DevOps", "https://dev.azure.com/"),
    GITEA("Gitea", null),
    OTHER("Other", null);

    private String name;
    private String url;

    GitProvider(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Matches the constant name case-insensitively, not the display name: "gitlab_e" gives
     * GITLAB_E, while "Gitlab CE/EE" or null gives OTHER.
     */
    public static GitProvider fromString(String value) throws IllegalArgumentException {
        return Arrays.stream(values())
               .filter(v -> v.name().equalsIgnoreCase(value))
               .findFirst()
               .orElse(OTHER);
    }
}
