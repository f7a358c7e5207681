/*
 * Stand-in for the chat app's share SDK interface (com.tencent.mm.sdk.openapi.IWXAPI), which is not
 * served under this name. Only the members the app calls.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Hands the share to the chat app; true when it was handed on. */
	boolean sendReq(SendMessageToWX.Req req);
}
