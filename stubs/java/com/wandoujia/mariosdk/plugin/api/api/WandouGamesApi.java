/*
 * Stand-in for the Wandoujia game SDK (sign-in and billing, not rebuilt here): only the members
 * the game calls.
 */
package com.wandoujia.mariosdk.plugin.api.api;

import android.app.Activity;
import android.content.Context;

import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLogoutFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.WandouAccountListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.LogoutFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.PayResult;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in answers CANCEL until a player has been given with setPlayer; billing answers unpaid
 * until setPaying(true) is called.
 */
public class WandouGamesApi {
	private final List<WandouAccountListener> accountListeners = new ArrayList<WandouAccountListener>();
	private UnverifiedPlayer player = null;
	private boolean paying = false;

	public WandouGamesApi(Context context) {
	}

	/** The account a player would sign in with. */
	public void setPlayer(UnverifiedPlayer player) {
		this.player = player;
	}

	/** Whether a payment goes through. */
	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	public void init(Activity activity) {
	}

	public void addWandouAccountListener(WandouAccountListener listener) {
		accountListeners.add(listener);
	}

	public void login(OnLoginFinishedListener listener) {
		if (player == null) {
			listener.onLoginFinished(LoginFinishType.CANCEL, null);
			return;
		}
		listener.onLoginFinished(LoginFinishType.LOGIN, player);
		for (WandouAccountListener accountListener : accountListeners) {
			accountListener.onLoginSuccess();
		}
	}

	public void logout(OnLogoutFinishedListener listener) {
		listener.onLoginFinished(LogoutFinishType.LOGOUT);
		for (WandouAccountListener accountListener : accountListeners) {
			accountListener.onLogoutSuccess();
		}
	}

	public void pay(Activity activity, String name, long price, String orderId, OnPayFinishedListener listener) {
		if (paying) {
			listener.onPaySuccess(new PayResult());
		} else {
			listener.onPayFail(new PayResult());
		}
	}

	public void onPause(Activity activity) {
	}

	public void onResume(Activity activity) {
	}
}
