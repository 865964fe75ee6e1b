// Stand-in for the sign-in (SSO) service, which is not rebuilt: hands out a new access token on each call.
package sso;

import java.util.UUID;

public class SignInService {
	public static String newAccessToken() {
		return UUID.randomUUID().toString();
	}
}
