/*
 * Checks that CryptoService round-trips a credential: text encoded under a freshly generated key
 * differs from the plain text and decodes back to it with that same key.
 */
package com.dordedor.gitapp.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class CryptoServiceTest {

    @Test
    void credentialEncodedUnderAGeneratedKeyDecodesBack() {
        CryptoService cryptoService = new CryptoService();
        String key = cryptoService.generateKey();
        String encoded = cryptoService.encode("s3cret-token", key);
        assertNotEquals("s3cret-token", encoded);
        assertEquals("s3cret-token", cryptoService.decode(encoded, key));
    }
}
