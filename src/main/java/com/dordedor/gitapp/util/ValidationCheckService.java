/*
 * Validates repository and server URLs before they are saved. Each failed check is logged and
 * raises a ValidationException carrying a message key.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.exceptions.ValidationException;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ValidationCheckService {
    private static final Logger log = LoggerFactory.getLogger(ValidationCheckService.class);

    /**
     * Any non-empty URL passes when isHttps is false. HTTPS URLs must also be at least 10
     * characters long.
     */
    public void repoUrlCheck(String url, boolean isHttps) {

        if (StringUtils.isEmpty(url)) {
            log.error("REPO URL IS NULL OR EMPTY. COULD NOT SAVE REPO");
            throw new ValidationException("valid-check-error-empty-repo-url", false);
        }

        if (isHttps && url.length() < 10) {
            log.error("REPO URL HAS INVALID FORMAT. COULD NOT SAVE REPO");
            throw new ValidationException("valid-check-error-invalid-repo-url", false);
        }
    }

    /**
     * Whitespace-only URLs are rejected as empty. Otherwise the URL needs at least 10 characters
     * and an "http" prefix, which "https" also satisfies.
     */
    public void serverUrlCheck(String serverUrl) {

        if (StringUtils.isBlank(serverUrl)) {
            log.error("SERVER URL IS NULL OR EMPTY. COULD NOT ADD SERVER");
            throw new ValidationException("valid-check-error-empty-server-url", false);
        }

        if (!(serverUrl.length() >= 10 && serverUrl.startsWith("http"))) {
            log.error("SERVER URL HAS INVALID FORMAT. COULD NOT ADD SERVER");
            throw new ValidationException("valid-check-error-invalid-server-url", false);
        }
    }
}
