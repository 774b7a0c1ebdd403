package com.dralaren.mapshopuser;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: loopj 1.4.4 hands a reply to the main thread through a handler that holds the
 * app's response handler only weakly. On a phone the main looper takes the reply at once; under
 * Robolectric it waits until the test runs the looper, and a garbage collection in between
 * drops the callback. This keeps the response handler reachable until its reply is handled.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowLoopjResponderHandler {
	@RealObject
	private Object realHandler;
	@SuppressWarnings("unused")
	private AsyncHttpResponseHandler responder;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) {
		this.responder = responder;
		Shadow.invokeConstructor(realHandler.getClass().asSubclass(Object.class), realHandler,
				ClassParameter.from(AsyncHttpResponseHandler.class, responder));
	}
}
