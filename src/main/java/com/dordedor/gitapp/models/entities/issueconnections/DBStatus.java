/*
 * Active Objects entity for DB_STATUS storing one named status as a string name and a string
 * value.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_STATUS")
public interface DBStatus extends Entity
{
    String getStatusName();
    void setStatusName(String statusName);
    String getValue();
    void setValue(String value);
}
