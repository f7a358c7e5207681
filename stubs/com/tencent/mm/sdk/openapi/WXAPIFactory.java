/*
 * Stand-in for the chat app's share SDK factory (com.tencent.mm.sdk.openapi.WXAPIFactory). The API it
 * makes hands a share on as the chat app receives one: an ACTION_SEND to the chat app's share screen
 * (friends or timeline, the components KBCommonUtils names) with the title as subject and the link as
 * text. It answers false when the app was not registered or nothing takes the intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean mRegistered = false;

			@Override
			public boolean registerApp(String id) {
				mRegistered = appId.equals(id);
				return mRegistered;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (!mRegistered || req.message == null || req.message.mediaObject == null) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setComponent(new ComponentName("com.tencent.mm",
						req.scene == SendMessageToWX.Req.WXSceneSession ? "com.tencent.mm.ui.tools.ShareImgUI"
								: "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, req.message.title);
				intent.putExtra(Intent.EXTRA_TEXT, req.message.mediaObject.webpageUrl);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return false;
				}
				return true;
			}
		};
	}
}
