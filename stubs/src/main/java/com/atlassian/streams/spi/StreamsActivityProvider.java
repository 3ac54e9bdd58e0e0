// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsException;
import com.atlassian.streams.api.StreamsFeed;

public interface StreamsActivityProvider {
    CancellableTask<StreamsFeed> getActivityFeed(ActivityRequest activityRequest) throws StreamsException;
}
