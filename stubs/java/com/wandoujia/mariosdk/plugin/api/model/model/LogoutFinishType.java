/*
 * Stand-in for the Wandoujia game SDK (sign-in and billing, not rebuilt here): only the members
 * the game calls.
 */
package com.wandoujia.mariosdk.plugin.api.model.model;

public enum LogoutFinishType {
	LOGOUT
}
