// Stand-in for a Jira API (org.ofbiz.core...): written from the app's calls only.
package org.ofbiz.core.entity.jdbc.dbtype;

public class DatabaseType {
    private final String name;

    public DatabaseType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
