/*
 * Stand-in for the chat app's share SDK message (com.tencent.mm.sdk.openapi.WXMediaMessage).
 * Only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}
}
