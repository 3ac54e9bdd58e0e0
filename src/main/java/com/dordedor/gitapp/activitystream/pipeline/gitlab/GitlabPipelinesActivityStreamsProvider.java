/*
 * Supplies the pipeline activity feed to the activity streams framework. getActivityFeed returns a
 * cancellable task whose call checks the license, asks GitlabPipelinesFilter for pipeline models
 * matching the request, and turns each into a StreamsEntry that delegates rendering to its own
 * GitlabPipelineActivityRenderer. Every entry gets the same fixed author, plugin icon link and "#"
 * alternate link, and is dated by its pipeline's update time. An invalid license yields an empty
 * feed, and a cancellation seen after the entries are built yields CancelledException instead of a
 * feed.
 */
package com.dordedor.gitapp.activitystream.pipeline.gitlab;

import com.dordedor.gitapp.services.misc.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsException;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.spi.CancellableTask;
import com.atlassian.streams.spi.CancelledException;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;

@Named
public class GitlabPipelinesActivityStreamsProvider implements StreamsActivityProvider {
    private ApplicationProperties applicationProperties;
    @JiraImport
    private I18nResolver i18nResolver;
    @JiraImport
    private WebResourceUrlProvider webResourceUrlProvider;
    private TemplateRenderer templateRenderer;
    private GitlabPipelinesFilter pipelinesFilter;
    private LicenseService licenseService;

    /**
     * Returned when the license is invalid: an empty title and no entries.
     */
    private static final StreamsFeed EMPTY = new StreamsFeed("", Collections.EMPTY_LIST, Option.none());
    /**
     * Used as every entry's alternate link, so entries link nowhere.
     */
    private static final URI NONE_URI = URI.create("#");

    @Inject
    public GitlabPipelinesActivityStreamsProvider(final ApplicationProperties applicationProperties,
                                                  final I18nResolver i18nResolver,
                                                  WebResourceUrlProvider webResourceUrlProvider,
                                                  TemplateRenderer templateRenderer,
                                                  GitlabPipelinesFilter pipelinesFilter,
                                                  LicenseService licenseService) {
        this.applicationProperties = applicationProperties;
        this.i18nResolver = i18nResolver;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.templateRenderer = templateRenderer;
        this.pipelinesFilter = pipelinesFilter;
        this.licenseService = licenseService;
    }

    @Override
    public CancellableTask<StreamsFeed> getActivityFeed(final ActivityRequest activityRequest) throws StreamsException {
        return new CancellableTask<StreamsFeed>() {
            // Written by cancel(), possibly from another thread, and read by call(); the atomic
            // keeps the flag visible across threads.
            final AtomicBoolean cancelled = new AtomicBoolean(false);

            public CancellableTask.Result cancel() {
                cancelled.set(true);
                return CancellableTask.Result.CANCELLED;
            }

            public StreamsFeed call() throws Exception {
                // The license check runs first, so no database query is made when unlicensed.
                if (!licenseService.licenseIsValid()) {
                    return EMPTY;
                }
                List<GitlabPipelineActivityModel> filteredPipelines = pipelinesFilter.getFilteredPipelines(activityRequest);
                Iterable<StreamsEntry> streamsEntries = transformEntries(filteredPipelines);

                // The flag is only checked once the query and conversion have finished, so a
                // cancelled task still does that work and then throws instead of returning the
                // feed.
                if (cancelled.get()) {
                    throw new CancelledException();
                } else {
                    return new StreamsFeed(i18nResolver.getText("git-configuration.activity.feed.title"), streamsEntries, Option.none());
                }
            }
        };
    }

    private Iterable<StreamsEntry> transformEntries(final List<GitlabPipelineActivityModel> pipelines) {
        // Maps the models in list order, so the feed keeps the filter's newest-update-first order.
        return new ArrayList<>(pipelines).stream()
                .map(this::toStreamEntry)
                .collect(Collectors.toList());
    }

    private StreamsEntry toStreamEntry(final GitlabPipelineActivityModel pipeline) {
        StreamsEntry.Renderer renderer = new GitlabPipelineActivityRenderer(templateRenderer, pipeline);
        ActivityVerb verb = ActivityVerbs.post();

        // The posted date is the pipeline's last update time, the same column the query sorts on.
        DateTime updatedTime = new DateTime(pipeline.getUpdatedAt());

        // The commit sha becomes the entry id as a relative URI, so two pipelines on the same
        // commit get the same id.
        return new StreamsEntry(
                StreamsEntry.params()
                        .id(URI.create(pipeline.getSha()))
                        .postedDate(updatedTime)
                        .addLink(
                                createUriForStreamEntry("com.dordedor.gitapp.jira-git-integration:pluginIcon", "plugin-icon.png"),
                                "http://streams.atlassian.com/syndication/icon", Option.none(String.class))
                        .authors(ImmutableNonEmptyList.of(getUserProfile()))
                        .alternateLinkUri(NONE_URI)
                        .verb(verb)
                        .renderer(renderer)
                        .applicationType(applicationProperties.getDisplayName()),
                i18nResolver
        );
    }

    /**
     * Every entry gets this same "GITLAB" author with a fixed avatar; the pipeline's own user is
     * not used.
     */
    private UserProfile getUserProfile() {
        String avatarUrl = "https://gitlab.com/uploads/-/system/project/avatar/278964/logo-extra-whitespace.png";
        return new UserProfile.Builder("GITLAB")
                .profilePictureUri(Option.some(URI.create(avatarUrl.replaceAll("&", "&"))))
                .build();
    }

    private URI createUriForStreamEntry(String key, String resourceName) {
        // ABSOLUTE mode gives a full URL for the plugin's static icon resource, which is then used
        // as each entry's icon link.
        return URI.create(webResourceUrlProvider.getStaticPluginResourceUrl(key, resourceName, UrlMode.ABSOLUTE));
    }
}
