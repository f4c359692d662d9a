/*
 * Stand-in for SoftKey, the class of the USB signing key's vendor (a device driver library no
 * registry serves). The key signs the server's random challenge with the secret stored on it; the
 * server repeats the computation with the copy of that secret kept in DTMyPrivateInfo.ciphertext.
 * Here StrEnc computes a keyed digest of its inputs: HMAC-SHA256 of the challenge under the key,
 * as upper-case hex.
 */
package com.lanrator.stpm.workflow;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SoftKey {

	public String StrEnc(String plain, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(plain.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
