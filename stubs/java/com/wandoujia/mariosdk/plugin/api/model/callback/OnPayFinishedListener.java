/*
 * Stand-in for the Wandoujia game SDK (sign-in and billing, not rebuilt here): only the members
 * the game calls.
 */
package com.wandoujia.mariosdk.plugin.api.model.callback;

import com.wandoujia.mariosdk.plugin.api.model.model.PayResult;

public interface OnPayFinishedListener {
	void onPaySuccess(PayResult payResult);

	void onPayFail(PayResult payResult);
}
