/*
 * Callbacks receiving a signed-up or logged-in user, or error text.
 */
package com.melmevel.api;

public interface EumakhAuthInterface {
	void onSignupSuccess(EumakhUser user);
	void onLoginSuccess(EumakhUser user);
	void onSignupFail(String err); 
	void onLoginFail(String err);
}
