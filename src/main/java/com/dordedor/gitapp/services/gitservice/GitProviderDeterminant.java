package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.services.gitprovider.GitProvider;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Named
public class GitProviderDeterminant {
    private static final Logger log = LoggerFactory.getLogger(GitProviderDeterminant.class);

    public GitProvider define(String uri) {
        if (uri.startsWith("ssh://")) {
            log.info("URL STARTS WITH SSH://. DEFINED OTHER GIT PROVIDER");
            return GitProvider.OTHER;
        } else if (!uri.startsWith("https://") && !uri.startsWith("http://") && !uri.startsWith("git@")) {
            log.info("DEFINING GIT PROVIDER: UNRECOGNIZED GIT PROVIDER. OTHER GIT PROVIDER IS CHOSEN.");
            return GitProvider.OTHER;
        }
        if (uri.contains("beanstalkapp.com")) {
            return GitProvider.BEANSTALK;
        } else if (uri.contains("://github.com") || uri.contains("git@github.com")) {
            return GitProvider.GITHUB;
        } else if (uri.contains("gitlab.com")) {
            return GitProvider.GITLAB;
        } else if (uri.contains("bitbucket.org")) {
            return GitProvider.BITBUCKET;
        } else if (uri.contains("dev.azure.com")) {
            return GitProvider.AZURE;
        } else if (uri.contains("gitea.io/")) {
            return GitProvider.GITEA;
        } else {
            return getProviderFromMetaData(uri);
        }
    }

    private GitProvider getProviderFromMetaData(String uri) {
        uri = uri.replace("git@", "https://");
        Document doc;
        try {
            RestTemplate restTemplate = new RestTemplate();
            doc = Jsoup.parse(restTemplate.exchange(uri, HttpMethod.GET, null, String.class).getBody());
        } catch (HttpClientErrorException e) {
            // A 4xx response's body is still parsed for provider hints.
            doc = Jsoup.parse(e.getResponseBodyAsString());
        } catch (IllegalArgumentException | RestClientException e) {
            // An invalid URI, or any other REST failure such as a 5xx response, ends detection
            // with OTHER.
            return GitProvider.OTHER;
        }
        if (doc != null) {
            // The title check runs before the Gitea text check and the meta tags, so any title
            // containing "bitbucket" in any case gives BITBUCKET.
            if (StringUtils.containsIgnoreCase(doc.title(), GitProvider.BITBUCKET.name())) {
                return GitProvider.BITBUCKET;
            } else if (doc.outerHtml() != null && doc.outerHtml().contains("Gitea")) {
                return GitProvider.GITEA;
            }
            Elements metaElements = doc.select("meta");
            if (metaElements != null) {
                // The first og:site_name tag decides. "GitHub" in any case means GITHUB_ENTERPRISE
                // because github.com itself was matched earlier; other names go to
                // GitProvider.fromString.
                for (Element e : metaElements) {
                    if (e.hasAttr("content")
                            && e.hasAttr("property")
                            && e.attr("property").equals("og:site_name")) {
                        String content = e.attr("content");
                        if (content.equalsIgnoreCase("github")) {
                            return GitProvider.GITHUB_ENTERPRISE;
                        } else {
                            return GitProvider.fromString(content);
                        }
                    }
                }
            }
        }
        return GitProvider.OTHER;
    }

}
