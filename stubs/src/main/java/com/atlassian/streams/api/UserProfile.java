// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

import java.net.URI;

/**
 * This stub keeps only the username and picture; Streams' UserProfile also carries full name,
 * email and profile page.
 */
public final class UserProfile {
    private final String username;
    private final Option<URI> profilePictureUri;

    private UserProfile(Builder builder) {
        this.username = builder.username;
        this.profilePictureUri = builder.profilePictureUri;
    }

    public String getUsername() {
        return username;
    }

    public Option<URI> getProfilePictureUri() {
        return profilePictureUri;
    }

    public static final class Builder {
        private final String username;
        private Option<URI> profilePictureUri = Option.none();

        public Builder(String username) {
            this.username = username;
        }

        public Builder profilePictureUri(Option<URI> uri) {
            this.profilePictureUri = uri;
            return this;
        }

        public UserProfile build() {
            return new UserProfile(this);
        }
    }
}
