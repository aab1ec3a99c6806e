// Stand-in for oauth.AuthStateGenerator (not served): makes a random OAuth "state" value the way
// AppAuth's package-private AuthorizationManagementUtil.generateRandomState does.
package oauth;

import android.util.Base64;

import java.security.SecureRandom;

public class AuthStateGenerator {
	public static String generateState() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
	}
}
