// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

import java.util.concurrent.Callable;

public interface CancellableTask<T> extends Callable<T> {
    Result cancel();

    enum Result {
        CANCELLED, CANNOT_CANCEL
    }
}
