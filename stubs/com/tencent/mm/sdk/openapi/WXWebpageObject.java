/*
 * Stand-in for the chat app's share SDK web page object (com.tencent.mm.sdk.openapi.WXWebpageObject).
 * Only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
