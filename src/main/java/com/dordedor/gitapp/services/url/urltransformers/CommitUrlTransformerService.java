/*
 * Builds the address of one commit from a repository web URL for each provider, with the second
 * argument a commit SHA. The two-argument Azure form only appends the path and leaves any "user@"
 * part in place.
 */
package com.dordedor.gitapp.services.url.urltransformers;

import org.springframework.stereotype.Component;

@Component
public class CommitUrlTransformerService extends UrlTransformer{

    @Override
    String makeGiteaUrlUsable(String url, String shaName) {
        return url + "/commit/" + shaName;
    }

    @Override
    String makeAzureUrlUsable(String url, String shaName) {
        return url + "/commit/" + shaName;
    }

    public String makeAzureUrlUsable(String url) {
        return url.replaceAll("//.*?@","//");
    }

    @Override
    protected String makeGitlabUrlUsable(String url, String shaName) {
        return url + "/commit/" + shaName;
    }

    @Override
    protected String makeGithubUrlUsable(String url, String shaName) {
        return url + "/commit/" + shaName;
    }

    @Override
    protected String makeBitbucketUrlUsable(String url, String shaName) {
        return url + "/commits/" + shaName;
    }

    @Override
    protected String makeBeanstalkUrlUsable(String url, String shaName) {
        return url + "/changesets/" + shaName;
    }


}
