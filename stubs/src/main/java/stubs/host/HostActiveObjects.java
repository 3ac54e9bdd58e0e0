// Stand-in Jira host: its ActiveObjects service, handing on to ActiveObjects' EntityManager over an H2 file
// database in the home folder, with Atlassian table and field names.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

public class HostActiveObjects implements ActiveObjects {
    final EntityManager entityManager;

    /** Tables are named AO_ + six hex characters of the plug-in key's MD5 + _ + the entity's table name. */
    public HostActiveObjects(File database, String pluginKey) {
        String prefix = "AO_" + md5(pluginKey).substring(0, 6) + "_";
        entityManager = EntityManagerBuilder.url("jdbc:h2:file:" + database.getAbsolutePath() + ";DB_CLOSE_DELAY=-1")
                .username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(prefix::concat))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .build();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the database. */
    void close() {
        try (Connection c = entityManager.getProvider().getConnection(); Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        entityManager.getProvider().dispose();
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        // Database errors come out as IllegalStateException here and in every method below,
        // whereas the Atlassian service throws its own ActiveObjectsSqlException.
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        try {
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        try {
            return entityManager.count(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        try {
            return entityManager.count(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
