/*
 * Decides whether a signed record under WEB-INF/conf authorizes this host. verify reads a public
 * key and a signed string from two serialized files and checks a DSA signature over the string's
 * bytes. It then Base64-decodes the string and compares it with "@1-" or "@2-" plus either address
 * returned by NworkUtils.getMacInfo; the "@2-" form also needs TableData.isGetTableList to be
 * true. Both public check methods only delegate to verify.
 */
package com.lanrator.stpm.genericTable.util;

import com.lanrator.stpm.genericTable.data.TableData;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.Signature;

import java.util.Base64;

public final class TableUtils {
	public static boolean tableDateValidata(String realPath) {
		return verify(realPath);
	}
	
	public static boolean mulTableDateValidata(String realPath) {
		return verify(realPath);
	}
	
	public static boolean verify(String realPath) {
		// The path ends with a separator, so the file names are appended directly.
		String path = realPath + File.separator + "WEB-INF" + File.separator + "conf"+File.separator;
		boolean flag = false;
		try {
			// File names are kept Base64-encoded and decoded when read.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream( path + base64Decode("bXBrLmRhdA==")));
			PublicKey pubkey = (PublicKey) in.readObject();
			in.close();
			in = new ObjectInputStream(new FileInputStream( path + base64Decode("bWkuZGF0")));
			String info = (String) in.readObject();
			byte[] signed = (byte[]) in.readObject();
			in.close();

			Signature signetcheck = Signature.getInstance("DSA");
			signetcheck.initVerify(pubkey);
			// getBytes uses the platform default charset, so the signature must cover those same
			// bytes.
			signetcheck.update(info.getBytes());

			if (signetcheck.verify(signed)) {
				info = TableUtils.base64Decode(info);
				String[] macs = NworkUtils.getMacInfo();
				if ((info.equals("@1-" + macs[0])) || (info.equals("@1-" + macs[1]))) {
					flag = true;
				} else if ((info.equals("@2-" + macs[0])) || (info.equals("@2-" + macs[1]))) {
					
					if ((new TableData().isGetTableList())) {
						flag = true;
					} else {
						// Failure messages are printed Base64-encoded from GBK bytes.
						System.out.println(TableUtils.base64Encode("TableUtils需修改时间！"));
					}
				} else {
					System.out.println(TableUtils.base64Encode("TableUtils MAC 不匹配！"));
				}
			} else {
				System.out.println(TableUtils.base64Encode("TableUtils签名:不成功！"));
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return flag;
	}
	/**
	 * base64解码
	 * 
	 * @param s
	 */
	private static String base64Decode(String s) {
		// Null input or invalid Base64 gives null; the decoded bytes are read with the default
		// charset.
		if (s == null) {
			return null;
		}
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			byte[] b = decoder.decode(s);
			return new String(b);
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * base64编码（GBK）
	 * 
	 * @param pass
	 */
	private static String base64Encode(String pass) {
		byte[] stringBytes = null;
		try {
			stringBytes = pass.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Exception@EncryptPass:" + e.getStackTrace());
		}
		// The MIME encoder breaks long output into lines of 76 characters.
		Base64.Encoder encoder = Base64.getMimeEncoder();
		String base64 = encoder.encodeToString(stringBytes);
		return base64;
	}

	public static final void main(String[] args) {
	}
}
