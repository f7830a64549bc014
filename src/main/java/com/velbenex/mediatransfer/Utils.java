package com.velbenex.mediatransfer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Utils {

	/**
	 * Primera dirección de esta máquina que no es de loopback, de la familia pedida.
	 *
	 * @param useIPv4 true para IPv4, false para IPv6
	 * @return la dirección, o "" si no hay ninguna
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						String sAddr = addr.getHostAddress();
						// quita el sufijo de zona de IPv6 (%eth0)
						int delim = sAddr.indexOf('%');
						return delim < 0 ? sAddr : sAddr.substring(0, delim);
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}
}
