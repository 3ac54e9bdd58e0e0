// Stand-in for a Jira API (com.atlassian.plugins...): written from the app's calls only.
package com.atlassian.plugins.rest.common.multipart;

import java.io.IOException;
import java.io.InputStream;

/** One part of a multipart/form-data request; the host implements it. */
public interface FilePart {
    InputStream getInputStream() throws IOException;

    String getName();
}
