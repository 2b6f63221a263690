/*
 * Produces a Base64 SHA1withRSA signature of a string's UTF-8 bytes, using a Base64-encoded PKCS#8
 * RSA private key.
 */
package com.my.ttsyyhc.bl.pay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

	public static String sign(String content, String privatekey) {
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64Util.decode(privatekey));
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			java.security.Signature signature = java.security.Signature
					.getInstance("SHA1WithRSA");

			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));

			byte[] signed = signature.sign();

			return Base64Util.encode(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception, such as a key spec that cannot be parsed, ends up here after the stack
		// trace is printed, so callers get null instead.
		return null;
	}

}
