/*
 * Splits a license string into a 16-character key at its end and a server id made of whatever
 * comes before it. It then derives a hex MD5 token and a masked form from that string. of() is the
 * only way to build an instance; null input or input shorter than 16 characters yields an object
 * whose fields are all empty and whose isValid() is false. getUrl() later combines the key's
 * digest with the device's MAC address under the configured licenses resource.
 */
package se.dorvavik.visneto.common.vo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.dorvavik.visneto.common.Configuration;
import se.dorvavik.visneto.common.MacAddress;
import se.dorvavik.visneto.common.Util;
import se.dorvavik.visneto.common.VLog;

public class LicenseDetails {
    /**
     * Length of the key part: the last this many characters are the key and anything before them
     * is the server id.
     */
    private static int LENGTH = 16;

    private String key_;
    private String token_;
    private String maskedKey_;
    private String serverId_;
    private String keyWithPrefix_;

    private LicenseDetails() {
        key_ = "";
        token_ = "";
        maskedKey_ = "";
        serverId_ = "";
        keyWithPrefix_ = "";
    }

    public static LicenseDetails of(String keyWithPrefix) {
        LicenseDetails license = new LicenseDetails();
        // Null or short input returns the all-empty instance instead of throwing, so callers have
        // to check isValid() before using the values.
        if (!(keyWithPrefix != null && keyWithPrefix.length() >= LENGTH)) {
            return license;
        }

        license.keyWithPrefix_ = keyWithPrefix;
        license.key_ = extractKey(keyWithPrefix);
        license.token_ = createToken(keyWithPrefix);
        license.maskedKey_ = createMaskedKey(keyWithPrefix);
        license.serverId_ = extractServerId(keyWithPrefix);
        return license;
    }

    private static String extractServerId(String keyWithPrefix) {
        // Example: "T12" followed by 16 characters (19 in all) gives server id "T12"; a string of
        // exactly 16 characters gives an empty server id.
        return keyWithPrefix.length() > LENGTH ? keyWithPrefix.substring(0, keyWithPrefix.length() - LENGTH) : "";
    }

    private static String createMaskedKey(String keyWithPrefix) {
        // Keeps the first four characters, which for a prefixed string come from the server id,
        // and replaces the rest with a fixed run of asterisks.
        return keyWithPrefix.length() >= LENGTH ? keyWithPrefix.substring(0, 4) + "************" : "";
    }

    private static String createToken(String keyWithPrefix) {
        if (!(keyWithPrefix.length() >= LENGTH)) {
            return "";
        }
        try {
            // Only the 16-character key is hashed, not the prefix, so strings with different
            // server ids but the same key get the same token.
            byte[] byteData = MessageDigest.getInstance("MD5").digest(extractKey(keyWithPrefix).getBytes());
            return Util.bytesToHex(byteData);
        } catch (NoSuchAlgorithmException e) {
            VLog.printStackTrace(e);
        }
        return "";
    }

    private static String extractKey(String keyWithPrefix) {
        return keyWithPrefix.length() >= LENGTH ? keyWithPrefix.substring(keyWithPrefix.length() - LENGTH, keyWithPrefix.length()) : "";
    }

    public String getKey() {
        return key_;
    }

    public String getToken() {
        return token_;
    }

    public String getMaskedKey() {
        return maskedKey_;
    }

    public String getServerId() {
        return serverId_;
    }

    public String getUrl() {
        if(!isValid()) {
            return "";
        }

        try {
            // Recomputes the same MD5-and-hex step as createToken over key_. The digest and the
            // MAC address are each URL-encoded and joined as two path segments after the licenses
            // resource.
            byte[] d = MessageDigest.getInstance("MD5").digest(key_.getBytes());
            String md5 = Util.bytesToHex(d);
            return Configuration.getLicensesResource() + Util.urlEncode(md5) + "/" + Util.urlEncode(MacAddress.read());

        } catch (NoSuchAlgorithmException e) {
            VLog.printStackTrace(e);
        } catch (UnsupportedEncodingException e) {
            VLog.printStackTrace(e);
        }
        return "";
    }


    public boolean isValid() {
        return key_ != null && !key_.isEmpty() && token_ != null && !token_.isEmpty() && maskedKey_ != null && !maskedKey_.isEmpty();
    }

    public String getKeyWithPrefix() {
        return keyWithPrefix_;
    }
}
