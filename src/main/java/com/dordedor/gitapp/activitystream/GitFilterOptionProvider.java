/*
 * Declares the one activity this stream offers, a commit object with the post verb, and no extra
 * filter options. The constructor builds a converter from the i18n resolver and a message-key
 * prefix. getActivities applies that converter to each object-type and verb pair to produce
 * labelled activity options.
 */
package com.dordedor.gitapp.activitystream;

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
import javax.inject.Named;

@Named
public class GitFilterOptionProvider implements StreamsFilterOptionProvider {
    /**
     * Holds exactly one pair; each pair added here becomes one more selectable activity option.
     */
    private final Iterable<Pair<ActivityObjectType, ActivityVerb>> ACTIVITIES = ImmutableList.of(
            Pair.pair(
                    GitActivityObjectTypes.commit(),
                    ActivityVerbs.post()
            )
    );
    private final Function<Pair< ActivityObjectType, ActivityVerb >, ActivityOption> toActivityOption;

    @Inject
    public GitFilterOptionProvider(final I18nResolver i18nResolver) {
        // checkNotNull fails at construction with a NullPointerException that names the resolver,
        // rather than failing later when options are built.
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
