/*
 * Encrypts and decrypts strings with a key derived from a caller-supplied secret, and generates
 * random hex secrets. encode and decode must be given the same secret. Both hash the secret to an
 * MD5 hex string and build a Spring queryable text encryptor with the fixed salt, so the same
 * input always gives the same ciphertext. All three methods are synchronized on the single
 * instance.
 */
package com.dordedor.gitapp.services;

import com.dordedor.gitapp.util.MD5Util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;

@Named
public class CryptoService {
    private static final Logger log = LoggerFactory.getLogger(CryptoService.class);

    private static final String RANDOM_ALGORITHM = "SHA1PRNG";
    private static final String SALT = "28557a2a0ea415f0715ca0226d438c14e7110bc15ca52445bfd54d13";

    public synchronized String encode(String data, String key) {
        String encryptedData = null;
        // If the data or the key is null or empty, encryption is skipped and null is returned;
        // null is also returned when the digest helper yields null.
        if (StringUtils.isNoneEmpty(data, key)) {
            String encryptionKey = MD5Util.md5Hex(key);
            if (encryptionKey != null) {
                TextEncryptor encryptor = Encryptors.queryableText(encryptionKey, SALT);
                encryptedData = encryptor.encrypt(data);
            }
        }

        return encryptedData;
    }

    public synchronized String decode(String encryptedText, String secretKey) {
        String decryptedData = null;
        // An empty input or secret returns null. Text that makes the decryptor throw
        // IllegalArgumentException, such as a string that is not hex, is returned unchanged, so a
        // value that was never encoded reads back as is.
        if (StringUtils.isNoneEmpty(encryptedText, secretKey)) {
            try {
                String decryptionKey = MD5Util.md5Hex(secretKey);
                if (decryptionKey != null) {
                    TextEncryptor decryptor = Encryptors.queryableText(decryptionKey, SALT);
                    decryptedData = decryptor.decrypt(encryptedText);
                }
            } catch (IllegalArgumentException e) {
                log.error("String already decrypted", e);
                return encryptedText;
            }
        }
        return decryptedData;
    }

    public synchronized String generateKey() {
        // Sixteen random bytes become a 32-character hex string. If the named PRNG is unavailable,
        // the platform's default SecureRandom fills the same array instead.
        byte[] key = new byte[16];

        try {
            SecureRandom prng = SecureRandom.getInstance(RANDOM_ALGORITHM);
            prng.nextBytes(key);
        } catch (NoSuchAlgorithmException ex) {
            new SecureRandom().nextBytes(key);
        }
        return Hex.toHexString(key);
    }

}
