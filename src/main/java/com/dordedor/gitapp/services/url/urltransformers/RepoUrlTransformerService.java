/*
 * Turns a clone URL into the repository's web address the same way for every provider: a trailing
 * ".git" is removed and the second argument is ignored.
 */
package com.dordedor.gitapp.services.url.urltransformers;

import org.springframework.stereotype.Component;

@Component
public class RepoUrlTransformerService extends UrlTransformer {
    @Override
    String makeGiteaUrlUsable(String url, String shaName) {
        return url.replaceAll("\\.git$","");
    }

    @Override
    String makeAzureUrlUsable(String url, String shaName) {
        return url.replaceAll("\\.git$","");
    }

    @Override
    protected String makeGitlabUrlUsable(String url, String shaName) {
        return url.replaceAll("\\.git$","");
    }

    @Override
    protected String makeGithubUrlUsable(String url, String shaName) {
        return url.replaceAll("\\.git$","");
    }

    @Override
    protected String makeBitbucketUrlUsable(String url, String shaName) {
        return url.replaceAll("\\.git$","");
    }

    @Override
    protected String makeBeanstalkUrlUsable(String url, String shaName) {
        return url.replaceAll("\\.git$","");
    }


}
