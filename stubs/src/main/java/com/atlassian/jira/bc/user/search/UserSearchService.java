// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

public interface UserSearchService {
    Iterable<ApplicationUser> findUsersByEmail(String email);
}
