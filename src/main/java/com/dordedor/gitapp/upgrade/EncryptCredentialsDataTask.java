/*
 * Upgrade step for model version 3 that encrypts stored credentials in place. Every server and
 * repository row gets its own fresh random key, written to its secret key column. Each non-empty
 * credential field is then encrypted with a text encryptor built from that key and a fixed salt.
 * migrate first brings both tables to the current schema, then server rows and then repository
 * rows are saved one at a time.
 */
package com.dordedor.gitapp.upgrade;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;

public class EncryptCredentialsDataTask implements ActiveObjectsUpgradeTask {
    /**
     * Preferred random source; generateKey falls back to the default SecureRandom when this one is
     * unavailable.
     */
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";
    /**
     * Fixed salt shared by every row; turning a value back into plain text needs this same salt
     * together with the row's own key.
     */
    private static final String SALT = "28557a2a0ea415f0715ca0226d438c14e7110bc15ca52445bfd54d13";
    private static final Logger log = LoggerFactory.getLogger(EncryptCredentialsDataTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        activeObjects.migrate(DBServer.class, DBRepoData.class);

        for (DBServer server : activeObjects.find(DBServer.class)) {
            encodeServerData(server).save();
        }

        for (DBRepoData repository : activeObjects.find(DBRepoData.class)) {
            encodeRepositoryData(repository).save();
        }
    }

    private DBServer encodeServerData(DBServer server) {
        // The key is stored before the fields are encoded because encode reads it back through
        // getSecretKey.
        server.setSecretKey(generateKey());
        if (StringUtils.isNotEmpty(server.getAccessToken())) {
            server.setAccessToken(encode(server.getAccessToken(), server.getSecretKey()));
        }

        if (StringUtils.isNotEmpty(server.getPassword())) {
            server.setPassword(encode(server.getPassword(), server.getSecretKey()));
        }

        return server;
    }

    private DBRepoData encodeRepositoryData(DBRepoData repository) {

        repository.setSecretKey(generateKey());
        if (StringUtils.isNotEmpty(repository.getPassword())) {
            repository.setPassword(encode(repository.getPassword(), repository.getSecretKey()));
        }

        if (StringUtils.isNotEmpty(repository.getSshPassphrase())) {
            repository.setSshPassphrase(encode(repository.getSshPassphrase(), repository.getSecretKey()));
        }

        if (StringUtils.isNotEmpty(repository.getAccessToken())) {
            repository.setAccessToken(encode(repository.getAccessToken(), repository.getSecretKey()));
        }
        return repository;
    }

    /**
     * Returns null when either argument is empty or hashing fails. The row key is first turned
     * into its MD5 hex string, which serves as the password for Spring's queryable encryptor. That
     * encryptor gives the same ciphertext for the same text and key, so encrypted values can be
     * compared directly.
     */
    private String encode(String text, String secretKey) {
        if (StringUtils.isNoneEmpty(text, secretKey)) {
            String password = md5Hex(secretKey);
            if (password != null) {
                TextEncryptor encryptor = Encryptors.queryableText(password, SALT);
                return encryptor.encrypt(text);
            }
        }

        return null;
    }

    private String generateKey() {
        // 16 random bytes become a 32-character lowercase hex string.
        byte[] key = new byte[16];
        try {
            SecureRandom.getInstance(RANDOM_ALGORITHM).nextBytes(key);
        } catch (NoSuchAlgorithmException e) {
            new SecureRandom().nextBytes(key);
        }
        return Hex.toHexString(key);
    }

    private String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            // The CP1252 bytes of the message are hashed; a failure is logged and yields null.
            return Hex.toHexString(md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            log.error(e.getLocalizedMessage());
        }
        return null;
    }
}
