/*
 * Returns the MD5 digest of the message's CP1252 bytes as 32 lowercase hex characters, or null
 * after reporting the error to SentrySender.
 */
package com.dordedor.gitapp.util;

import com.dordedor.gitapp.services.SentrySender;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class MD5Util {

    public static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            return Hex.toHexString(md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            SentrySender.sendErrors(e);
        }
        return null;
    }

}
