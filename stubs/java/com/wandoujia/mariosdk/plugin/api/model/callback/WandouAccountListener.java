/*
 * Stand-in for the Wandoujia game SDK (sign-in and billing, not rebuilt here): only the members
 * the game calls.
 */
package com.wandoujia.mariosdk.plugin.api.model.callback;

public interface WandouAccountListener {
	void onLoginSuccess();

	void onLoginFailed(int code, String message);

	void onLogoutSuccess();
}
