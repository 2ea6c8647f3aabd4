/*
 * Singleton wrapper around the Baidu LocationClient that delivers one location fix to a
 * caller-supplied callback. getLocationOnce stores the callback, configures high-accuracy GCJ-02
 * updates every second without address lookup, and starts the client. On the first fix, the inner
 * listener stops the client and clears the callback, so later fixes reach no one. Only one
 * callback is held at a time, so a second request made before a fix arrives replaces the first
 * caller's callback.
 */
package com.ixsaza.app.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper1 {
    private static LocationHelper1 instance = null;
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;
    private OnReceiveLocationListener mOnReceiveLocationListener;
    /**
     * While this is true, the listener stops the client after the first fix. Nothing shown sets it
     * false.
     */
    private boolean mGetOnce = true;

    private LocationHelper1(Context c) {
        // The application context is used, so the singleton does not keep an Activity alive.
        mLocationClient = new LocationClient(c.getApplicationContext());
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);
    }

    /**
     * The method is synchronized so that concurrent first calls create only one instance. The
     * Context passed on later calls is ignored.
     */
    public static synchronized LocationHelper1 getInstance(Context c) {
        if (instance == null)
            instance = new LocationHelper1(c);

        return instance;
    }

    public void getLocationOnce(Context c,
                                OnReceiveLocationListener onReceiveLocationListener) {
        mOnReceiveLocationListener = onReceiveLocationListener;
        mGetOnce = true;

        if (mLocationClient == null) {
            mLocationClient = new LocationClient(c.getApplicationContext());

            mMyLocationListener = new MyLocationListener();
            mLocationClient.registerLocationListener(mMyLocationListener);
        }

        if (mLocationClient != null) {
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度定位模式
            option.setCoorType("gcj02");// 返回国测局坐标
            // The 1000 ms span requests repeated fixes; the once-only behaviour comes from the
            // listener stopping the client.
            option.setScanSpan(1000);// 定位请求间隔 1000ms
            option.setIsNeedAddress(false);// 不需要地址信息

            mLocationClient.setLocOption(option);
            mLocationClient.start();
        }
    }

    public interface OnReceiveLocationListener {
        void onReceiveLocation(BDLocation location);
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // The callback is read into a local before the field is cleared, so the current fix
            // still reaches the caller.
            OnReceiveLocationListener listener = mOnReceiveLocationListener;
            if (mGetOnce) {
                // The isStarted check skips stop when the client is already stopped, for example
                // when another fix arrives afterwards.
                if (mLocationClient != null && mLocationClient.isStarted()) {
                    mLocationClient.stop();
                }
                mOnReceiveLocationListener = null;
            }

            if (listener != null) {
                listener.onReceiveLocation(location);
            }
        }

    }
}
