/*
 * Feeds Git commits into the Jira activity stream. getActivityFeed returns a cancellable task that
 * checks for a valid license and an activity filter that admits commit posts, then asks
 * GitCommitsFilter for matching commits and turns each one into a StreamsEntry. For each entry it
 * resolves the author by email, first against stored commit authors for an avatar and then against
 * Jira users, and attaches a GitCommitActivityRenderer for the summary. Entries carry the plugin's
 * static icon and CSS links and use the commit SHA as their id.
 */
package com.dordedor.gitapp.activitystream;

import com.dordedor.gitapp.models.entities.issueconnections.DBCommitAuthor;
import com.dordedor.gitapp.services.misc.LicenseService;
import com.dordedor.gitapp.util.SQLUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.user.ApplicationUser;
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
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.UserProfileAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@Named
public class GitActivityStreamsProvider implements StreamsActivityProvider {
    private ApplicationProperties applicationProperties;
    @JiraImport
    private I18nResolver i18nResolver;
    @JiraImport
    private UserProfileAccessor userProfileAccessor;
    private static final URI NONE_URI = URI.create("#");
    @JiraImport
    private ActiveObjects ao;
    private TemplateRenderer templateRenderer;
    @JiraImport
    private UserSearchService userSearchService;
    @JiraImport
    private WebResourceUrlProvider webResourceUrlProvider;
    private GitCommitsFilter gitCommitsFilter;
    private LicenseService licenseService;
    /**
     * Shared feed returned whenever the provider contributes nothing: an empty title, no entries
     * and no extra link.
     */
    private static final StreamsFeed EMPTY = new StreamsFeed("", Collections.emptyList(), Option.none());

    @Inject
    public GitActivityStreamsProvider(ApplicationProperties applicationProperties,
                                      I18nResolver i18nResolver,
                                      UserProfileAccessor userProfileAccessor,
                                      ActiveObjects activeObjects,
                                      TemplateRenderer templateRenderer,
                                      UserSearchService userSearchService,
                                      WebResourceUrlProvider webResourceUrlProvider,
                                      GitCommitsFilter gitCommitsFilter,
                                      LicenseService licenseService
    ) {
        this.applicationProperties = applicationProperties;
        this.i18nResolver = i18nResolver;
        this.userProfileAccessor = userProfileAccessor;
        this.ao = activeObjects;
        this.templateRenderer = templateRenderer;
        this.userSearchService = userSearchService;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.gitCommitsFilter = gitCommitsFilter;
        this.licenseService = licenseService;
    }

    /**
     * The work runs only when the stream framework calls call() on the returned task; cancel()
     * just sets a flag, and call() reads that flag once.
     */
    public CancellableTask<StreamsFeed> getActivityFeed(ActivityRequest activityRequest) throws StreamsException {
        return new CancellableTask<StreamsFeed>() {
            final AtomicBoolean cancelled = new AtomicBoolean(false);

            @Override
            public StreamsFeed call() {
                // An invalid license yields the empty feed before any filter is read or the
                // database is queried.
                if (!licenseService.licenseIsValid()) {
                    return EMPTY;
                }

                // Both sets come from the same "activity" provider filter: its IS values become
                // the allowed types and its NOT values the rejected types.
                Set<String> allowedEntryTypes = Filters.getIsValues(activityRequest.getProviderFilters().get("activity"));
                Set<String> rejectedEntryTypes = Filters.getNotValues(activityRequest.getProviderFilters().get("activity"));

                // Rejection is checked first, so a commit:post listed under both IS and NOT still
                // gives an empty feed.
                if (rejectedEntryTypes.contains("commit:post")) {
                    return EMPTY;
                }

                // An empty allowed set means no restriction. With IS {issue:post} the set is
                // non-empty but lacks commit:post, so no commits are shown.
                if (!allowedEntryTypes.isEmpty() && !allowedEntryTypes.contains("commit:post")) {
                    return EMPTY;
                }

                List<GitActivityModel> filteredCommits = gitCommitsFilter.getFilteredCommits(activityRequest);

                // The flag is checked once, after the commit query and before entries are built,
                // so a cancel that arrives later does not stop the mapping.
                if (cancelled.get()) {
                    throw new CancelledException();
                }

                Iterable<StreamsEntry> streamsEntries = transformEntries(filteredCommits);

                return new StreamsFeed(i18nResolver.getText("git-configuration.activity.feed.title"), streamsEntries, Option.none());
            }

            public CancellableTask.Result cancel() {
                cancelled.set(true);
                return CancellableTask.Result.CANCELLED;
            }
        };
    }

    /**
     * Maps eagerly into a new list built from a copy of the input, so every author lookup and
     * database query for the entries happens here rather than when the feed is iterated.
     */
    private Iterable<StreamsEntry> transformEntries(List<GitActivityModel> filteredCommits) {
        return new ArrayList<>(filteredCommits)
                .stream()
                .map(this::toStreamsEntry)
                .collect(Collectors.toList());
    }

    /**
     * Builds one stream entry with a post verb. The commit SHA becomes the entry id as a URI, the
     * commit date becomes its posted date, and the entry has a single author.
     */
    private StreamsEntry toStreamsEntry(final GitActivityModel gitActivityModel) {
        UserProfile userProfile = getUserProfileByEmailOrName(gitActivityModel.getAuthorEmail(), gitActivityModel.getAuthorName());

        StreamsEntry.Renderer renderer = new GitCommitActivityRenderer(this.templateRenderer, gitActivityModel);

        final ActivityVerb verb = ActivityVerbs.post();

        return new StreamsEntry(StreamsEntry.params().id(URI.create(gitActivityModel.getShaName()))
                .postedDate(new DateTime(gitActivityModel.getCommitDate()))
                .authors(ImmutableNonEmptyList.of(userProfile))
                .addLink(createUriForStreamEntry("com.dordedor.gitapp.jira-git-integration:pluginIcon", "plugin-icon.png"), "http://streams.atlassian.com/syndication/icon", Option.none(String.class))
                .addLink(createUriForStreamEntry("com.dordedor.gitapp.jira-git-integration:activity-streams-commits", "activity-streams-commits.css"), "http://streams.atlassian.com/syndication/css", Option.none(String.class))
                .alternateLinkUri(NONE_URI)
                .verb(verb)
                .renderer(renderer)
                .applicationType(applicationProperties.getDisplayName()), i18nResolver);
    }

    /**
     * Returns the avatar URL of the first stored commit author whose EMAIL equals the given
     * address, or null when none matches; on Oracle the column is passed through to_char before
     * the comparison.
     */
    private String getAuthorAvatarUrl(String authorEmail) {
        DBCommitAuthor[] dbCommitAuthors = ao.find(DBCommitAuthor.class, Query.select().where(SQLUtils.isOracle()
            ? "to_char(EMAIL) = ?"
            : "EMAIL = ?", authorEmail));

        if (dbCommitAuthors.length > 0) {
            return dbCommitAuthors[0].getAvatarUrl();
        }

        return null;
    }

    /**
     * Resolves a static resource, given by plugin module key and file name, to an absolute URL.
     */
    private URI createUriForStreamEntry(final String key, final String path) {
        return URI.create(this.webResourceUrlProvider.getStaticPluginResourceUrl(key, path, UrlMode.ABSOLUTE));
    }

    /**
     * With a non-null email, the stored avatar is looked up and the first Jira user with that
     * email replaces the git author name; with a null email both lookups are skipped and the git
     * name is kept.
     */
    private UserProfile getUserProfileByEmailOrName(String email, String userName) {
        String authorAvatarUrl = null;
        if (email != null) {
            authorAvatarUrl = getAuthorAvatarUrl(email);

            ApplicationUser user = findUserByEmail(email);

            userName = user == null ? userName : user.getName();
        }

        // A non-empty avatar URL gives a profile built directly from the name and that picture.
        // Otherwise the profile comes from the profile accessor; for example, Jira user jdoe with
        // no stored avatar gets getUserProfile("jdoe").
        return !StringUtils.isEmpty(authorAvatarUrl) ?
                new UserProfile.Builder(userName).profilePictureUri(Option.some(URI.create(authorAvatarUrl.replaceAll("&", "&"))))
                        .build()
                : this.userProfileAccessor.getUserProfile(userName);
    }

    /**
     * Takes the first user the search returns for the email, or null when it returns none.
     */
    private ApplicationUser findUserByEmail(String email) {
        Iterator<ApplicationUser> iterator = this.userSearchService.findUsersByEmail(email).iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
}
