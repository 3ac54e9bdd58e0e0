// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.spi;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StreamsFilterOptionProvider.ActivityOption;
import com.google.common.base.Function;

public final class ActivityOptions {
    private ActivityOptions() {
    }

    /** Display names are the texts of "prefix.type.verb", e.g. "prefix.commit.post". */
    public static Function<Pair<ActivityObjectType, ActivityVerb>, ActivityOption> toActivityOption(
            I18nResolver i18n, String prefix) {
        return activity -> {
            String type = activity.first().key();
            String verb = activity.second().key();
            return new ActivityOption(i18n.getText(prefix + "." + type + "." + verb), type + ":" + verb);
        };
    }
}
