/*
 * Declares the one activity the Azure pipeline stream offers, a pipeline object with the post
 * verb, and no extra filter options. getActivities turns that pair into a labelled option through
 * the converter that the constructor builds from the i18n resolver and the shared message-key
 * prefix.
 */
package com.dordedor.gitapp.activitystream.pipeline.azure;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.ActivityOptions;
import com.atlassian.streams.spi.StreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

public class AzureFilterOptionProvider implements StreamsFilterOptionProvider {
    private final Iterable<Pair<ActivityObjectType, ActivityVerb>> ACTIVITIES = ImmutableList.of(
            Pair.pair(
                    AzureActivityObjectTypes.pipeline(),
                    ActivityVerbs.post()
            )
    );
    private final Function<Pair< ActivityObjectType, ActivityVerb >, ActivityOption> toActivityOption;

    @Inject
    public AzureFilterOptionProvider(final I18nResolver i18nResolver) {
        // Passing a null resolver fails here with a NullPointerException naming it.
        this.toActivityOption = ActivityOptions.toActivityOption(Preconditions.checkNotNull(i18nResolver, "i18nResolver"), "git-configuration.activity.stream.filter");
    }

    public Iterable<StreamsFilterOption> getFilterOptions() {
        return ImmutableList.of();
    }

    public Iterable<ActivityOption> getActivities() {
        return StreamSupport.stream(ACTIVITIES.spliterator(), false)
                .map(toActivityOption::apply).collect(Collectors.toList());
    }

}
