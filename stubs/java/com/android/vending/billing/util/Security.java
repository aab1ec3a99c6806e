// Stand-in for the in-app billing v3 sample: com.android.vending.billing.util.Security. verifyPurchase
// is the real check: SHA1withRSA signature (base64) of the purchase JSON, base64 X.509 RSA public key.
package com.android.vending.billing.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// a malformed key or signature does not verify
			return false;
		}
	}

	/** The library's own check is not known here; the stand-in detects nothing. */
	public static boolean isLVLEmulationDetected(String base64PublicKey, String signedData, String signature) {
		return false;
	}
}
