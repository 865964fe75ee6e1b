/*
 * A BTActivity that, on request, stores a fresh sign-in access token in its runtime variables
 * under SSO_ACCESSTOKEN.
 */
package bingo.touch.core.refect;

import sso.SignInService;

public class BTLinkActivity extends BTActivity {

	/** Gets a new access token, which the next requests carry. */
	public void refreshAccessToken() {
		runtimeVariables.put("SSO_ACCESSTOKEN", SignInService.newAccessToken());
	}
}
