/*
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient). After start()
 * it reports the device's last known position from Android's LocationManager (GPS and/or network
 * provider, as the options say; a run or test sets it), named by the nearest place of the place
 * table, to the registered listeners on the main thread, again every scan span until stop(). While
 * no position is known it reports null. stop() may be called at any time, also from a listener.
 */
package com.baidu.location;

import java.util.ArrayList;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.standin.Places;
import com.baidu.standin.Places.Place;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		public void run() {
			BDLocation location = lastKnownLocation();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				if (!started) {
					return;
				}
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	/** Accepts any key. */
	public void setAK(String key) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(fix);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}

	private BDLocation lastKnownLocation() {
		String[] providers;
		if (!option.openGps) {
			providers = new String[] { LocationManager.NETWORK_PROVIDER };
		} else if (option.priority == LocationClientOption.GpsFirst) {
			providers = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		} else {
			providers = new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : providers) {
			Location position;
			try {
				position = manager.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) { // 无定位权限或无此定位方式
				position = null;
			}
			if (position != null) {
				Place place = Places.nearest(new GeoPoint((int) (position.getLatitude() * 1e6),
						(int) (position.getLongitude() * 1e6)));
				return new BDLocation(position.getLatitude(), position.getLongitude(),
						place == null ? "" : place.city, place == null ? "" : place.address());
			}
		}
		return null;
	}
}
