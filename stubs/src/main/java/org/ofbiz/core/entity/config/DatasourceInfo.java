// Stand-in for a Jira API (org.ofbiz.core...): written from the app's calls only.
package org.ofbiz.core.entity.config;

import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;

public class DatasourceInfo {
    private final DatabaseType databaseType;

    public DatasourceInfo(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public DatabaseType getDatabaseTypeFromJDBCConnection() {
        return databaseType;
    }
}
