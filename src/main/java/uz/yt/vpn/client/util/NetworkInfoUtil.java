/*
 * Builds one text line per local network interface, giving its hardware address and then its IP
 * addresses in parentheses. getInfo walks the interfaces and formats each address through toMAC.
 */
package uz.yt.vpn.client.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class NetworkInfoUtil {
    /**
     * Each byte becomes two uppercase hex digits, joined by colons: {0x0a, 0x1b} gives "0A:1B",
     * and an empty array gives "".
     */
    private static String toMAC(byte[] addr) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < addr.length; i++)
            mac.append(String.format("%02X", addr[i])).append((i < addr.length - 1) ? ":" : "");
        return mac.toString();
    }

    public static String[] getInfo() {
        List<String> out = new LinkedList<>();
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                StringBuilder o = new StringBuilder();
                NetworkInterface ni = nis.nextElement();
                if (ni.getHardwareAddress() != null) {
                    o.append(toMAC(ni.getHardwareAddress()));
                } else {
                    o.append("??:??:??:??:??:??");
                }
                o.append("(");

                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    o
                            .append(ias.nextElement().getHostAddress().toUpperCase())
                            .append(ias.hasMoreElements() ? ", " : "");
                }
                o.append(")");
                out.add(o.toString());
            }
        } catch (Throwable e) {
            //nop
        }
        // Any exception or error ends the scan silently; the lines built so far are still
        // returned, possibly none.
        return out.toArray(new String[0]);
    }
}
