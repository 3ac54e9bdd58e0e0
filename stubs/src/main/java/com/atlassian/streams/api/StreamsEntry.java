// Stand-in for a Jira API (com.atlassian.streams...): written from the app's calls only.
package com.atlassian.streams.api;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;

import java.net.URI;

import org.joda.time.DateTime;

/** One activity entry; the host reads it back and shows it through its renderer. */
public final class StreamsEntry {
    private final Parameters params;

    /**
     * This stub ignores the resolver and checks no parameter, so an entry built without, say, an
     * id or renderer just returns null from that getter. The Streams API's constructor instead
     * rejects missing required parameters.
     */
    public StreamsEntry(Parameters params, I18nResolver i18nResolver) {
        this.params = params;
    }

    public static Parameters params() {
        return new Parameters();
    }

    public URI getId() {
        return params.id;
    }

    public DateTime getPostedDate() {
        return params.postedDate;
    }

    public ImmutableNonEmptyList<UserProfile> getAuthors() {
        return params.authors;
    }

    public URI getAlternateLink() {
        return params.alternateLink;
    }

    public ActivityVerb getVerb() {
        return params.verb;
    }

    public Renderer getRenderer() {
        return params.renderer;
    }

    public String getApplicationType() {
        return params.applicationType;
    }

    public interface Renderer {
        Html renderTitleAsHtml(StreamsEntry entry);

        Option<Html> renderSummaryAsHtml(StreamsEntry entry);

        Option<Html> renderContentAsHtml(StreamsEntry entry);
    }

    public static final class Parameters {
        private URI id;
        private DateTime postedDate;
        private ImmutableNonEmptyList<UserProfile> authors;
        private URI alternateLink;
        private ActivityVerb verb;
        private Renderer renderer;
        private String applicationType;

        private Parameters() {
        }

        public Parameters id(URI id) {
            this.id = id;
            return this;
        }

        public Parameters postedDate(DateTime postedDate) {
            this.postedDate = postedDate;
            return this;
        }

        public Parameters authors(ImmutableNonEmptyList<UserProfile> authors) {
            this.authors = authors;
            return this;
        }

        /** Icon and stylesheet links; the stand-in host shows neither, so they are not kept. */
        public Parameters addLink(URI href, String rel, Option<String> title) {
            return this;
        }

        public Parameters alternateLinkUri(URI alternateLink) {
            this.alternateLink = alternateLink;
            return this;
        }

        public Parameters verb(ActivityVerb verb) {
            this.verb = verb;
            return this;
        }

        public Parameters renderer(Renderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Parameters applicationType(String applicationType) {
            this.applicationType = applicationType;
            return this;
        }
    }
}
