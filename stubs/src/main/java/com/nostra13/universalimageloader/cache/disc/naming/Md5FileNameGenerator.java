// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.cache.disc.naming;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5FileNameGenerator {
    public String generate(String uri) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            // Read unsigned here; Universal Image Loader uses the signed digest's absolute value.
            return new BigInteger(1, md5).toString(36);
        } catch (Exception e) {
            return String.valueOf(uri.hashCode());
        }
    }
}
