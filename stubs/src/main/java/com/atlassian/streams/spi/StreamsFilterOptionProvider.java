// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

public interface StreamsFilterOptionProvider {
    Iterable<StreamsFilterOption> getFilterOptions();

    Iterable<ActivityOption> getActivities();

    /** An entry type the activity filter offers; its key is "type:verb", e.g. "commit:post". */
    final class ActivityOption {
        private final String displayName;
        private final String key;

        public ActivityOption(String displayName, String key) {
            this.displayName = displayName;
            this.key = key;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getKey() {
            return key;
        }
    }
}
