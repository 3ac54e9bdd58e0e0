/*
 * Builds SQL text fragments for queries. They are AND-joined condition keys, "?" placeholder
 * lists, and OR-joined case-insensitive LIKE filters over commit text and ref names, with single
 * quotes in each key doubled first. It also detects the database vendor from the type name
 * reported for the JDBC connection.
 */
package com.dordedor.gitapp.util;

import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.jdbc.dbtype.DatabaseType;

public final class SQLUtils {

    /**
     * Each map key is taken as a ready-made condition and the values are ignored. Keys are joined
     * in the map's iteration order, so {"A=?","B=?"} gives "A=? AND B=?". An empty map gives "".
     */
    public static String buildSqlQuery(Map<String, Object> queryMap) {
        StringBuilder sqlQuery = new StringBuilder();
        Iterator<Map.Entry<String, Object>> itr = queryMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, Object> entry = itr.next();
            sqlQuery.append(entry.getKey());
            if (itr.hasNext()) {
                sqlQuery.append(" AND ");
            }
        }
        return sqlQuery.toString();
    }

    /**
     * One "?" per element, so three elements give "?, ?, ?" and an empty set gives "".
     */
    public static String buildPlaceholderCommaList(Set<String> collection) {
        return Joiner.on(", ").join(collection.stream()
                .map(Functions.constant("?")::apply)
                .collect(Collectors.toList()));
    }

    /**
     * For the key ABC-1 this yields "UPPER(COMMIT_MESSAGE) LIKE '%ABC-1%' OR UPPER(REF_NAME) LIKE
     * '%ABC-1%'". Each further key adds an OR pair. Only the column is upper-cased, so the keys
     * are matched exactly as given. An empty set gives "".
     */
    public static String buildWhereQueryForAzureRuns(Set<String> collection) {
        final StringBuilder sqlQuery = new StringBuilder();
        final List<String> keys = collection.stream().map(SQLUtils::escapeQuotes).collect(Collectors.toList());
        for (int i = 0; i < keys.size(); i++) {
            if (i == keys.size() - 1) {
                sqlQuery.append("UPPER(COMMIT_MESSAGE) LIKE '%").append(keys.get(i)).append("%'")
                        .append(" OR UPPER(REF_NAME) LIKE '%").append(keys.get(i)).append("%'");
            } else {
                sqlQuery.append("UPPER(COMMIT_MESSAGE) LIKE '%").append(keys.get(i)).append("%'").append(" OR UPPER(REF_NAME) LIKE '%").append(keys.get(i)).append("%'").append(" OR ");
            }
        }
        return sqlQuery.toString();
    }

    /**
     * The "COMMIT_TITLE IS NOT NULL AND (" prefix is written before the first key and ")" after
     * the last, so all OR terms stay inside one group. An empty set gives "" with no prefix at
     * all.
     */
    public static String buildWhereQueryForGitlabPipelines(Set<String> collection) {
        final StringBuilder sqlQuery = new StringBuilder();
        final List<String> keys = collection.stream().map(SQLUtils::escapeQuotes).collect(Collectors.toList());
        for (int i = 0; i < keys.size(); i++) {
            if (i == 0) {
                sqlQuery.append("COMMIT_TITLE IS NOT NULL AND (");
            }
            if (i == keys.size() - 1) {
                sqlQuery.append("UPPER(COMMIT_TITLE) LIKE '%").append(keys.get(i)).append("%'")
                        .append(" OR UPPER(REF) LIKE '%").append(keys.get(i)).append("%')");
            } else {
                sqlQuery.append("UPPER(COMMIT_TITLE) LIKE '%").append(keys.get(i)).append("%'").append(" OR UPPER(REF) LIKE '%").append(keys.get(i)).append("%'").append(" OR ");
            }
        }
        return sqlQuery.toString();
    }

    // Doubles single quotes so a value cannot end the SQL string literal it is placed in
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static boolean isPostgreSQL() {
        return isDB("POSTGRES");
    }

    public static boolean isOracle() {
        return isDB("ORACLE");
    }

    /**
     * A datasource lookup runs on every call. The match is a case-insensitive substring test on
     * the type name, so "POSTGRES" matches any type name containing it.
     */
    public static boolean isDB(String nameDB) {
        final DatasourceInfo databaseInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
        final DatabaseType dbType = databaseInfo.getDatabaseTypeFromJDBCConnection();
        return StringUtils.containsIgnoreCase(dbType.getName(), nameDB);
    }
}
