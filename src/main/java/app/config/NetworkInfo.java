/*
 * Turns a network interface name into text. getMacAddress and getIpAddress look the interface up
 * again on every call, and each turns a missing interface, a missing value or any exception into
 * an empty string. getMacPrefix cuts its result from getMacAddress. Callers can therefore test for
 * "" instead of handling exceptions or null.
 */
package app.config;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * MAC and IPv4 address of a network interface such as eth0, read through
 * java.net.NetworkInterface. Each getter gives "" when the value is unavailable.
 */
public class NetworkInfo {
    public Context context;

    public NetworkInfo(Context context) {
        this.context = context;
    }

    // "XX:XX:XX:XX:XX:XX" in upper-case hex
    public static String getMacAddress(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            if (networkInterface == null) {
                return "";
            }
            byte[] mac = networkInterface.getHardwareAddress();
            // getHardwareAddress gives null when the address is absent or cannot be read, and both
            // null and an empty array become "".
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(":");
                }
                // %02X prints a negative byte as its unsigned value, e.g. (byte) -1 as FF, so each
                // octet always has two digits and a six-byte address gives 17 characters.
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // The first three bytes of the MAC address, e.g. "00:04:3B"
    public static String getMacPrefix(String name) {
        String mac = getMacAddress(name);
        // Eight characters are three hex pairs and two colons, e.g. "00:04:3B:12:34:56" gives
        // "00:04:3B"; an empty address gives "".
        return mac.length() >= 8 ? mac.substring(0, 8) : "";
    }

    public static String getIpAddress(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            if (networkInterface == null) {
                return "";
            }
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                // IPv6 and loopback addresses are passed over, and the first other IPv4 address in
                // enumeration order wins, so an interface with several IPv4 addresses reports only
                // one.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        // Reached when no address qualified or when the lookup threw.
        return "";
    }
}
