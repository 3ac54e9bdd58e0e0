/*
 * Dispatches a URL rewrite on the git provider. makeUrlUsable is the single entry point, and each
 * subclass supplies one hook per provider, so a new provider needs a case here and a hook in every
 * subclass.
 */
package com.dordedor.gitapp.services.url.urltransformers;

import com.dordedor.gitapp.services.gitprovider.GitProvider;

public abstract class UrlTransformer {

    public String makeUrlUsable(String url, GitProvider gitProvider, String shaName) {
        // gitProvider must not be null, since switching on null throws NullPointerException.
        // GITHUB_ENTERPRISE falls through to the GitHub hook, and any provider value without a
        // case returns the URL unchanged.
        switch (gitProvider) {
            case GITHUB:
            case GITHUB_ENTERPRISE:
                return makeGithubUrlUsable(url, shaName);
            case GITLAB:
                return makeGitlabUrlUsable(url, shaName);
            case BEANSTALK:
                return makeBeanstalkUrlUsable(url, shaName);
            case BITBUCKET:
                return makeBitbucketUrlUsable(url, shaName);
            case AZURE:
                return makeAzureUrlUsable(url, shaName);
            case GITEA:
                return makeGiteaUrlUsable(url, shaName);
            default:
                return url;
        }
    }

    /**
     * The hooks are package-private, so subclasses in this package implement them and may widen
     * them to protected.
     */
    abstract String makeGiteaUrlUsable(String url, String shaName);

    abstract String makeAzureUrlUsable(String url, String shaName);

    abstract String makeGitlabUrlUsable(String url, String shaName);

    abstract String makeGithubUrlUsable(String url, String shaName);

    abstract String makeBitbucketUrlUsable(String url, String shaName);

    abstract String makeBeanstalkUrlUsable(String url, String shaName);
}
