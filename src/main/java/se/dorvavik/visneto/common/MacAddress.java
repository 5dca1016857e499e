/*
 * Chooses the device hardware address string to report. It reads the wlan0 and eth0 addresses and
 * prefers whichever already matches the stored mac_token. Otherwise it takes wlan0 when Wi-Fi is
 * on and eth0 when it is off. Matching recomputes the token as a 16-character salt followed by the
 * hex digest, under the configured algorithm, of address plus salt. A missing context, a missing
 * interface and an unreadable address all yield one fixed address string.
 */
package se.dorvavik.visneto.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import se.dorvavik.visneto.MainActivity;

public class MacAddress {

    public static String read() {

        Context context = MainActivity.getContext();
        if (context == null) {
            return fakeMacAddress();
        }

        String wlanAddress = extractMacAddress(getHardwareAddress(getNetworkInterface("wlan0")));

        if (isMacActivatedAlready(wlanAddress)) {
            return wlanAddress;
        }

        String ethAddress = extractMacAddress(getHardwareAddress(getNetworkInterface("eth0")));

        if (isMacActivatedAlready(ethAddress)) {
            return ethAddress;
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Neither address matched the token, so the Wi-Fi state decides. With Wi-Fi off, eth0 is
        // returned even when that interface is absent, which yields the fixed address.
        if (wifiManager.isWifiEnabled()) {
            return wlanAddress;
        }

        return ethAddress;

    }

    /**
     * Returns false when no token is stored, when it is empty, or when the digest algorithm is
     * unavailable.
     */
    public static boolean isMacActivatedAlready(String address) {
        String macToken = PreferenceManager.getDefaultSharedPreferences(MainActivity.getContext()).getString("mac_token", null);
        if (macToken != null && !macToken.isEmpty()) {
            try {
                // The first 16 characters of the stored token are the salt. The token matches only
                // if it equals that salt followed by calculateMacToken(address, salt), that is,
                // the hex digest of address + salt.
                String macSalt = macToken.substring(0, 16);
                String calculatedMacToken = macSalt + calculateMacToken(address, macSalt);
                if (macToken.equals(calculatedMacToken)) {
                    return true;
                }
            } catch (NoSuchAlgorithmException e) {
                VLog.printStackTrace(e);
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    public static String calculateMacToken(String macAddress, String macSalt) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(Configuration.getCryptoAlgorithm());
        // Uses the algorithm named in config.properties and the platform default charset for the
        // concatenated string.
        return Util.bytesToHex(md.digest((macAddress + macSalt).getBytes()));
    }

    private static String extractMacAddress(byte[] hardwareAddress) {
        if (hardwareAddress == null) {
            return fakeMacAddress();
        }

        StringBuilder buf = new StringBuilder();
        for (byte addr : hardwareAddress) {
            // Each byte becomes two uppercase hex digits plus a colon, with negative bytes printed
            // unsigned. For example, {0x0A, (byte) 0xFF} gives "0A:FF:", and the trailing colon is
            // removed below.
            buf.append(String.format("%02X:", addr));
        }
        // This guard keeps an empty address array from deleting at index -1; such an array yields
        // "".
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
    }

    private static byte[] getHardwareAddress(NetworkInterface networkInterface) {
        if (networkInterface == null) {
            return null;
        }

        try {
            return networkInterface.getHardwareAddress();
        } catch (SocketException e) {
            VLog.printStackTrace(e);
            return null;
        }
    }

    private static NetworkInterface getNetworkInterface(String interfaceName) {
        try {
            // Interface names are compared ignoring case. Any error while listing interfaces is
            // logged and gives null.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.getName().equalsIgnoreCase(interfaceName)) {
                    return intf;
                }
            }

            return null;
        } catch (Exception e) {
            VLog.printStackTrace(e);
        }

        return null;
    }

    private static String fakeMacAddress() {
        return "02:00:00:00:00:00";
    }
}
