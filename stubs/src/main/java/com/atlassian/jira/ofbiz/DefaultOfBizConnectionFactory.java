// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;

/** Reports the database the host really uses: H2. */
public class DefaultOfBizConnectionFactory {
    public DatasourceInfo getDatasourceInfo() {
        return new DatasourceInfo(new DatabaseType("H2"));
    }
}
