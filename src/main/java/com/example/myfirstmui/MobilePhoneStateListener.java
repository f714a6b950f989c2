/*
 * Tracks the device's mobile data connection to decide whether HTTP requests need a carrier proxy.
 * The constructor registers for data-connection changes and computes the proxy at once. Each
 * change recomputes it in setProxy(). The result is stored in static fields, which HttpManage
 * reads for every request. unregister() must be called to stop the telephony callbacks.
 */
package com.example.myfirstmui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.http.HttpHost;

public class  MobilePhoneStateListener extends PhoneStateListener
{
	private TelephonyManager phoneManager;
	private ConnectivityManager connecManager;
	private Context context;
	/**
	 * Static, so the most recently created or notified instance decides the value for every
	 * request in the process.
	 */
	private static boolean isProxy;
	private static HttpHost proxy;

	public MobilePhoneStateListener(Context context)
	{
		this.context = context;
		phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		connecManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		setProxy();
		phoneManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	public void unregister()
	{
		phoneManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	public static boolean isProxy()
	{
		return isProxy;
	}

	public static HttpHost getHttpHost()
	{
		return proxy;
	}

	public boolean hasNetWork(Context aContext)
	{
		boolean netStatus = false;
		// No active network at all gives false.
		if (connecManager.getActiveNetworkInfo() != null)
		{
			netStatus = connecManager.getActiveNetworkInfo().isAvailable();
		}
		return netStatus;
	}

	public void onDataConnectionStateChanged(int state)
	{
		switch (state)
		{
		// There is no break here, so a disconnect falls through and also recomputes the proxy.
		case TelephonyManager.DATA_DISCONNECTED:
			Log.i("lgs", "DATA_DISCONNECTED");
		case TelephonyManager.DATA_CONNECTED:
			Log.i("lgs", "DATA_DISCONNECTED");
			setProxy();
			
			break;
		}
		super.onDataConnectionStateChanged(state);
	}

	public void setProxy()
	{
		NetworkInfo info = connecManager.getActiveNetworkInfo();
		// On Wi-Fi no proxy is used; the old proxy host is left in place but ignored because
		// isProxy is false.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			isProxy = false;
		}
		else
		{
			String proxyHost = Proxy.getHost(context);
			if (proxyHost == null)
			{
				proxyHost = Proxy.getDefaultHost();
			}
			int port = Proxy.getPort(context);
			// -1 means the system has no port for this context, so the global default is tried
			// next.
			if (port == -1)
			{
				port = Proxy.getDefaultPort();
			}
			// If the default port is also -1, or no host is known, requests go direct.
			if (proxyHost == null || port <= -1)
			{
				isProxy = false;
			}
			else
			{
				isProxy = true;
				proxy = new HttpHost(proxyHost, port);
			}
		}
	}
}
