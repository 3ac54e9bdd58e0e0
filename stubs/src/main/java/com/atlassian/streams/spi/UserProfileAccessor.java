// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.UserProfile;

public interface UserProfileAccessor {
    UserProfile getUserProfile(String username);
}
