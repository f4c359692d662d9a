/*
 * Collects the hardware addresses of the machine's non-loopback network interfaces, each written
 * as upper-case hex bytes joined by hyphens.
 */
package com.lanrator.stpm.genericTable.util;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 本机网卡物理地址
 */
public final class NworkUtils {

	/**
	 * 返回本机各网卡的 MAC 地址，格式 XX-XX-XX-XX-XX-XX
	 */
	public static String[] getMacInfo() {
		ArrayList<String> macs = new ArrayList<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// Skips interfaces with no hardware address and loopback interfaces, so the result
				// can be an empty array.
				if (mac == null || mac.length == 0 || ni.isLoopback()) {
					continue;
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < mac.length; i++) {
					// Each byte becomes two hex digits; for example, bytes 0A and 1B give "0A-1B".
					sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
				}
				macs.add(sb.toString());
			}
		} catch (Exception e) {
			// A failure is printed and the addresses gathered so far are returned instead of an
			// exception.
			e.printStackTrace();
		}
		return macs.toArray(new String[macs.size()]);
	}
}
