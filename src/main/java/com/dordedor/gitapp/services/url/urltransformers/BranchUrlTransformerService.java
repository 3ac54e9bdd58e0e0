/*
 * Builds a branch page address from a repository web URL, with one suffix form per provider; here
 * the second argument is a branch name.
 */
package com.dordedor.gitapp.services.url.urltransformers;

import org.springframework.stereotype.Component;

@Component
public class BranchUrlTransformerService extends UrlTransformer{

    @Override
    String makeGiteaUrlUsable(String url, String branchName) {
        return url + "/src/branch/" + branchName;
    }

    @Override
    protected String makeAzureUrlUsable(String url, String branchName) {
        url = url + "?version=GB"+ branchName;
        return url.replaceAll("//[^/]*?@","//");
    }

    @Override
    protected String makeGitlabUrlUsable(String url, String branchName) {
        return url + "/tree/" + branchName;
    }

    @Override
    protected String makeGithubUrlUsable(String url, String branchName) {
        return url + "/tree/" + branchName;
    }

    @Override
    protected String makeBitbucketUrlUsable(String url, String branchName) {
        return url + "/branch/" + branchName;
    }

    @Override
    protected String makeBeanstalkUrlUsable(String url, String branchName) {
        return url + "/browse/git?ref=b-" + branchName;
    }
}
