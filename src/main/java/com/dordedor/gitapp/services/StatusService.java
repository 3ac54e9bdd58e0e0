/*
 * Stores named string values as DBStatus rows, keyed by STATUS_NAME. Every lookup filters on that
 * name and takes at most one row. getStatus returns null when nothing matches, and updateStatus
 * and deleteStatus then do nothing.
 */
package com.dordedor.gitapp.services;

import com.dordedor.gitapp.models.entities.issueconnections.DBStatus;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

@Scanned
@Named
public class StatusService {
    @JiraImport
    private ActiveObjects ao;

    @Inject
    public StatusService(ActiveObjects activeObjects) {
        this.ao = activeObjects;
    }

    public DBStatus getStatus(String statusName) {
        DBStatus[] dbStatuses = ao.find(DBStatus.class,
                Query.select().where("STATUS_NAME = ?", statusName).limit(1));
        if (dbStatuses.length > 0) {
            return dbStatuses[0];
        }

        return null;
    }

    public void saveStatus(String statusName, String value) {
        // Creates a new row without checking the name. Saving a name that already exists therefore
        // adds a second row, and later lookups act on only one of those rows.
        DBStatus dbStatus = ao.create(DBStatus.class);
        dbStatus.setStatusName(statusName);
        dbStatus.setValue(value);
        dbStatus.save();
    }

    public void updateStatus(String statusName, String value) {
        DBStatus[] dbStatuses = ao.find(DBStatus.class,
                Query.select().where("STATUS_NAME = ?", statusName).limit(1));
        if (dbStatuses.length > 0) {
            dbStatuses[0].setValue(value);
            dbStatuses[0].save();
        }
    }

    public void deleteStatus(String statusName) {
        DBStatus[] dbStatuses = ao.find(DBStatus.class,
                Query.select().where("STATUS_NAME = ?", statusName).limit(1));
        if (dbStatuses.length > 0)
            ao.delete(dbStatuses[0]);
    }

    /**
     * Uses the same one-row query as the lookups above, so true means getStatus will return a row
     * for this name.
     */
    public boolean statusAlreadyExists(String statusName) {
        DBStatus[] dbStatuses = ao.find(DBStatus.class,
                Query.select().where("STATUS_NAME = ?", statusName).limit(1));

        return dbStatuses.length > 0;
    }

}
