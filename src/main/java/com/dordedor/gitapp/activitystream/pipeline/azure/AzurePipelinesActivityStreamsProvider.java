/*
 * Supplies the Azure pipeline activity feed. Each request yields a cancellable task that first
 * checks the license and returns the shared empty feed if it is invalid. Otherwise it fetches runs
 * from AzurePipelinesFilter, turns each one into a StreamsEntry backed by an
 * AzurePipelineActivityRenderer, and wraps the entries in a titled feed. Every entry is attributed
 * to one fixed "AZURE" profile and carries the plugin icon link.
 */
package com.dordedor.gitapp.activitystream.pipeline.azure;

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
public class AzurePipelinesActivityStreamsProvider implements StreamsActivityProvider {
    private ApplicationProperties applicationProperties;

    @JiraImport
    private I18nResolver i18nResolver;

    @JiraImport
    private WebResourceUrlProvider webResourceUrlProvider;

    private TemplateRenderer templateRenderer;

    private AzurePipelinesFilter pipelinesFilter;

    private LicenseService licenseService;

    /**
     * Shared result for an invalid license, with a blank title and no entries.
     */
    private static final StreamsFeed EMPTY = new StreamsFeed("", Collections.EMPTY_LIST, Option.none());
    /**
     * Used as each entry's alternate link, because an entry does not point to a page of its own.
     */
    private static final URI NONE_URI = URI.create("#");

    @Inject
    public AzurePipelinesActivityStreamsProvider(final ApplicationProperties applicationProperties,
                                                 final I18nResolver i18nResolver,
                                                 final WebResourceUrlProvider webResourceUrlProvider,
                                                 final TemplateRenderer templateRenderer,
                                                 final AzurePipelinesFilter azurePipelinesFilter,
                                                 final LicenseService licenseService)
    {
        this.applicationProperties = applicationProperties;
        this.i18nResolver = i18nResolver;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.templateRenderer = templateRenderer;
        this.pipelinesFilter = azurePipelinesFilter;
        this.licenseService = licenseService;
    }

    @Override
    public CancellableTask<StreamsFeed> getActivityFeed(ActivityRequest activityRequest) throws StreamsException {

        return new CancellableTask<StreamsFeed>() {
            // An AtomicBoolean lets cancel, called from another thread, be seen by call.
            final AtomicBoolean cancelled = new AtomicBoolean(false);

            @Override
            public CancellableTask.Result cancel() {
                 cancelled.set(true);
                 return CancellableTask.Result.CANCELLED;
             }

            @Override
            public StreamsFeed call() throws Exception
            {
                // The license is checked before any query, so an invalid license never touches the
                // stored runs.
                if (!licenseService.licenseIsValid()){
                    return EMPTY;
                }

                List<AzureRunActivityModel> filteredPipelines = pipelinesFilter.getFilteredRuns(activityRequest);

                Iterable<StreamsEntry> streamsEntries = transformEntries(filteredPipelines);

                // Cancellation is checked only after the runs are fetched and transformed, so a
                // cancel during the fetch still lets that work finish, and the result is then
                // dropped by throwing CancelledException.
                if (cancelled.get())
                {
                    throw new CancelledException();
                }

                return new StreamsFeed(i18nResolver.getText("git-configuration.activity.feed.title"), streamsEntries, Option.none());
            }
        };
    }

    private Iterable<StreamsEntry> transformEntries(List<AzureRunActivityModel> runs) {
        List<AzureRunActivityModel> azureRuns = new ArrayList<>(runs);

        return azureRuns.stream().map(this::toStreamEntry).collect(Collectors.toList());
    }

    private StreamsEntry toStreamEntry(AzureRunActivityModel run) {
        StreamsEntry.Renderer renderer = new AzurePipelineActivityRenderer(run, templateRenderer);
        ActivityVerb verb = ActivityVerbs.post();
        // The run's finished date becomes the posted date. The run URL doubles as the entry id, so
        // it must parse as a URI, or URI.create throws IllegalArgumentException.
        DateTime finishedTime = new DateTime(run.getFinishedDate());
        return new StreamsEntry(StreamsEntry.params()
                .id(URI.create(run.getRunUrl()))
                .postedDate(finishedTime)
                .addLink(createUriForStreamEntry("com.dordedor.gitapp.jira-git-integration:pluginIcon", "plugin-icon.png"), "http://streams.atlassian.com/syndication/icon", Option.none(String.class))
                .authors(ImmutableNonEmptyList.of(getUserProfile()))
                .alternateLinkUri(NONE_URI)
                .verb(verb)
                .renderer(renderer).applicationType(applicationProperties.getDisplayName()), i18nResolver);
    }

    /**
     * Builds the single shared author profile named "AZURE" with a fixed picture URL; a new
     * profile is created for each entry.
     */
    private UserProfile getUserProfile() {
        String avatarUrl = "https://media-exp1.licdn.com/dms/image/C560BAQGDq_jNWJhTjQ/company-logo_200_200/0/1566324987720?e=2159024400&v=beta&t=LbqW8QVdQChA_BG2DEPJDkjWBNnkwnBNuMiraBdO_ng";

        return new UserProfile.Builder("AZURE").profilePictureUri(Option.some(URI.create(avatarUrl.replaceAll("&", "&")))).build();
    }

    /**
     * An absolute URL is requested so that feed readers outside the Jira page can still load the
     * icon.
     */
    private URI createUriForStreamEntry(String key, String resourceName)
    {
        return URI.create(webResourceUrlProvider.getStaticPluginResourceUrl(key, resourceName, UrlMode.ABSOLUTE));
    }
}
