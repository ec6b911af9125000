/*
 * Returns the device MAC address as lowercase hex without separators. It tries the eth0 sysfs file
 * first and otherwise falls back according to the Android version. On API 23, the wlan0 sysfs file
 * is read through a shell cat, then eth0 is read directly. On API 24 and up, the wlan0 interface
 * is found through NetworkInterface. Below 23, the fallback returns empty. Errors are printed or
 * swallowed, and an empty string means no address was found.
 */
package com.evrirel.store.util;

import android.os.Build;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MacAddressUtil {

    public static String getMacAddress() {
        String result = "";
        try (FileInputStream fis = new FileInputStream("/sys/class/net/eth0/address")) {
            // 17 bytes hold the colon-separated form: six two-digit hex pairs plus five colons, as
            // in "00:11:22:33:44:55". This leaves out the file's trailing newline.
            byte[] buffer = new byte[17];
            fis.read(buffer, 0, 17);
            result = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            // Any read error, such as a missing eth0 file, goes to the version-based fallback.
            result = getMacBySdk();
        }
        if (result.equals("")) {
            result = getMacBySdk();
        }

        // Separators are stripped and the result is lowercased, so "00:1A:2B:3C:4D:5E" becomes
        // "001a2b3c4d5e".
        if (result.contains(":")) {
            result = result.replace(":", "").trim();
        }

        if (result.contains("-")) {
            result = result.replace("-", "").trim();
        }

        result = result.toLowerCase();
        return result;
    }

    /**
     * Reads 4096-char chunks until read reports the end of the stream.
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        while (true) {
            int count = rd.read(buffer);
            if (count < 0) {
                break;
            } else {
                sb.append(buffer, 0, count);
            }
        }
        return sb.toString();
    }

    private static String readFile(String filename) throws IOException {
        FileReader reader = new FileReader(filename);
        String out = readAll(reader);
        reader.close();
        return out;
    }

    private static String getWlanMacFromShell() {
        String macSerial = "";
        try {
            // Only the first output line is kept, trimmed.
            Process pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";
            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    macSerial = line.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If the shell gave nothing, eth0 is read directly, uppercased and cut to 17 characters. A
        // shorter file makes substring throw; the exception is printed and the result stays empty.
        if ("".equals(macSerial)) {
            try {
                macSerial = readFile("/sys/class/net/eth0/address").toUpperCase()
                        .substring(0, 17);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return macSerial;
    }

    private static String getMacFromInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }

            while (interfaces.hasMoreElements()) {
                NetworkInterface nwi = interfaces.nextElement();
                byte[] hardwareAddress = nwi.getHardwareAddress();
                if (hardwareAddress == null || hardwareAddress.length == 0) {
                    continue;
                }

                StringBuilder buf = new StringBuilder();
                for (byte b : hardwareAddress) {
                    // Each byte becomes two uppercase hex digits and a colon. %X treats a Byte as
                    // unsigned, so -1 prints as FF.
                    buf.append(String.format("%02X:", b));
                }

                if (buf.length() > 0) {
                    // Drops the trailing colon.
                    buf.deleteCharAt(buf.length() - 1);
                }
                String macAddress = buf.toString();

                // Only the interface named wlan0 is returned. Addresses of other interfaces are
                // formatted and then discarded.
                if (nwi.getName().equals("wlan0")) {
                    return macAddress;
                }
            }
        } catch (SocketException e) {
        }

        return "";
    }

    private static String getMacBySdk() {
        // API 23 alone uses the shell read; API 24 and newer use NetworkInterface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        ) {
            return getWlanMacFromShell();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getMacFromInterfaces();

        }

        return "";
    }
}
