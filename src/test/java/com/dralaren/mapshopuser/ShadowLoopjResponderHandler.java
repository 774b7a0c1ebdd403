package com.dralaren.mapshopuser;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Host part: loopj 1.4.4 hands a reply to the main thread through a handler that holds the
 * response handler weakly, so a garbage collection before the main looper runs drops the reply.
 * A phone's main thread takes the reply at once; a test holds the main thread for long stretches
 * (building screens, waiting). Here the response handlers stay reachable until the test ends.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowLoopjResponderHandler {
	private static final List<Object> RESPONDERS = new ArrayList<Object>();

	@RealObject
	private Object real;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) {
		synchronized (RESPONDERS) {
			RESPONDERS.add(responder);
		}
		Shadow.invokeConstructor(real.getClass(), real, ClassParameter.from(AsyncHttpResponseHandler.class, responder));
	}

	@Resetter
	public static void reset() {
		synchronized (RESPONDERS) {
			RESPONDERS.clear();
		}
	}
}
