/*
 * Stand-in for the chat app's share SDK request (com.tencent.mm.sdk.openapi.SendMessageToWX.Req).
 * Only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
