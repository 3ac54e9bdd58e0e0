/*
 * Tells the activity streams framework which activity kinds this source produces, so they can be
 * offered as activity filters. It adds no filter options of its own, and its one activity, the
 * pipeline type with the post verb, is turned into an ActivityOption by a conversion built once in
 * the constructor from the resolver and the "git-configuration.activity.stream.filter" key prefix.
 */
package com.dordedor.gitapp.activitystream.pipeline.gitlab;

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

public class GitlabFilterOptionProvider implements StreamsFilterOptionProvider {
    /**
     * Holds exactly one pair, so getActivities returns a one-element list; it uses the same post
     * verb the streams provider puts on every entry.
     */
    private final Iterable<Pair<ActivityObjectType, ActivityVerb>> ACTIVITIES = ImmutableList.of(
            Pair.pair(GitlabActivityObjectTypes.pipeline(), ActivityVerbs.post())
    );

    private final Function<Pair<ActivityObjectType, ActivityVerb>, ActivityOption> toActivityOption;

    @Inject
    public GitlabFilterOptionProvider(final I18nResolver i18nResolver) {
        // A null resolver fails here at construction rather than on the first getActivities call.
        this.toActivityOption = ActivityOptions.toActivityOption(
                Preconditions.checkNotNull(i18nResolver, "i18nResolver"),
                "git-configuration.activity.stream.filter");
    }

    @Override
    public Iterable<StreamsFilterOption> getFilterOptions() {
        // No options beyond the framework's standard ones, which are all the pipelines filter
        // reads.
        return ImmutableList.of();
    }

    @Override
    public Iterable<ActivityOption> getActivities() {
        // Builds a new list on each call by applying the stored conversion to every pair.
        return StreamSupport.stream(ACTIVITIES.spliterator(), false)
                .map(this.toActivityOption::apply)
                .collect(Collectors.toList());
    }
}
