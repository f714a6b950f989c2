/*
 * Sends one HTTP POST on a dedicated background thread and reports the outcome to an
 * HttpRequestListener. A constructor stores either a file or a name-value map and creates the
 * thread; setUrl() must then be called, and start() launches run(). run() builds the request body:
 * a multipart upload if a file was given, otherwise a UTF-8 form. It then calls sendPost(), which
 * applies the proxy published by MobilePhoneStateListener and passes the response text or a
 * failure event to the listener. Listener callbacks run on the worker thread, not the UI thread.
 */
package com.example.myfirstmui;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Helpers for Http REST requests.
 */
public class HttpManage implements Runnable
{
	private static final int ENTITY_STRING_HTTPENTITY = 1;
	private static final int ENTITY_NAMEVALUE_HTTPENTITY = 2;
	private int entityType;
	private String urlPath;

	private MainActivity app;

	/**
	 * HttpClient reads these in milliseconds, so both the connect and read limits are 100 seconds.
	 */
	private static final int READ_TIMEOUT = 100000;
	private static final int CONNECT_TIMEOUT = 100000;

	private Map<String, String> mNameValueParams;
	private String mStringParams;
	private HttpEntity httpEntity;
	/**
	 * A new client is created on every send and its connection manager is shut down once a
	 * response arrives.
	 */
	private DefaultHttpClient client = null;
	private File uploadFile;
	private boolean isEncryp;
	boolean isencrypt = false;
	private HttpRequestListener listener;

	/**
	 * Created once in the constructor; a Thread can be started only once, so each instance sends
	 * at most one request.
	 */
	private Thread currentRequest;
	private int httpFlag;
	private Context context;

	/**
	 * Creates a request that uploads the given file as a multipart form.
	 * 
	 * @param context
	 * @param listener
	 * @param file
	 * @param flag
	 */
	public HttpManage(Context context, HttpRequestListener listener, File file, int flag)
	{
		this.context = context;
		uploadFile = file;
		this.listener = listener;
		this.httpFlag = flag;
		entityType = ENTITY_NAMEVALUE_HTTPENTITY;
		currentRequest = new Thread(this);
	}

	public HttpManage(Context context, HttpRequestListener listener, Map<String, String> params, int flag)
	{
		this.context = context;
		mNameValueParams = params;
		this.listener = listener;
		this.httpFlag = flag;
		entityType = ENTITY_NAMEVALUE_HTTPENTITY;
		currentRequest = new Thread(this);
	}

	/**
	 * A second call throws IllegalThreadStateException because the thread has already been
	 * started.
	 */
	public synchronized void start()
	{
		currentRequest.start();
	}

	/**
	 * Must be called before start(), because run() reads urlPath on the worker thread; a null URL
	 * makes the request fail and the failure event is reported.
	 */
	public void setUrl(String url)
	{
		this.urlPath = url;
	}

	public void run()
	{
		StringBuilder sBuilder = new StringBuilder();
		if (mNameValueParams != null)
		{
			Set<Map.Entry<String, String>> set = mNameValueParams.entrySet();
			for (Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();)
			{
				Map.Entry<String, String> entry = it.next();
				sBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
		}
		try
		{
			// A file takes precedence over parameters; with no file and no map, httpEntity stays
			// null and the POST is sent with no body.
			if (uploadFile != null) initFileForm(); else initUrlEncodedFormEntity();
			sendPost();
		}
		catch (Exception e)
		{
			// Any exception, including timeouts and unreachable hosts, becomes EVENT_GET_DATA_FAIL
			// with null data and the same flag.
			if (listener != null)
				listener.action(HttpRequestListener.EVENT_GET_DATA_FAIL, null, httpFlag);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the request the same way as sendPost(), but the response body is read and discarded
	 * and no listener is notified.
	 */
	private void sendHttpsPost() throws ClientProtocolException, IOException
	{

		client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlPath);
		if (MobilePhoneStateListener.isProxy() && MobilePhoneStateListener.getHttpHost() != null)
		{
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, MobilePhoneStateListener.getHttpHost());
		}
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);

		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
		if (httpEntity != null)
		{
			httpPost.setEntity(httpEntity);
		}
		HttpResponse httpResponse = client.execute(httpPost);
		if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
			HttpEntity entity = httpResponse.getEntity();
			EntityUtils.toString(entity);
		}
		client.getConnectionManager().shutdown();
	}

	private void sendPost() throws ClientProtocolException, IOException
	{

		client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlPath);
		// The proxy is static state in MobilePhoneStateListener; it is applied only when an
		// instance of that class has detected one.
		if (MobilePhoneStateListener.isProxy() && MobilePhoneStateListener.getHttpHost() != null)
		{
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, MobilePhoneStateListener.getHttpHost());
		}
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);

		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
		if (httpEntity != null)
		{
			httpPost.setEntity(httpEntity);
		}
		HttpResponse httpResponse = client.execute(httpPost);
		// Only status 200 counts as success; for example, 201 or 302 is reported as
		// EVENT_GET_DATA_FAIL with null data.
		if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
			HttpEntity entity = httpResponse.getEntity();
			// Without a charset in the response, EntityUtils decodes the body as ISO-8859-1.
			String responseStr = EntityUtils.toString(entity);
			if (listener != null)
				listener.action(HttpRequestListener.EVENT_GET_DATA_SUCCESS, responseStr, httpFlag);
		}
		else
		{
			if (listener != null)
				listener.action(HttpRequestListener.EVENT_GET_DATA_FAIL, null, httpFlag);
		}
		client.getConnectionManager().shutdown();
	}

	private void initStringEntity() throws UnsupportedEncodingException
	{
		if (mStringParams != null)
		{
			httpEntity = new StringEntity(mStringParams);
		}
	}

	private void initUrlEncodedFormEntity() throws UnsupportedEncodingException
	{
		if (mNameValueParams != null)
		{
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			Set<Map.Entry<String, String>> set = mNameValueParams.entrySet();
			for (Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();)
			{
				Map.Entry<String, String> entry = it.next();
				list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			// Keys and values are percent-encoded as UTF-8, for example "a b" becomes a+b.
			httpEntity = new UrlEncodedFormEntity(list, HTTP.UTF_8);
		}
	}

	private void initFileForm() throws UnsupportedEncodingException
	{
		MultipartEntity multipartEntity = new MultipartEntity();
		// The server must read the upload from the multipart field named "file".
		multipartEntity.addPart("file", new FileBody(uploadFile));
		httpEntity = multipartEntity;
	}
	
	public void shutDown()
	{
		// The listener is cleared first, so a request that finishes later sends no callback;
		// interrupt() only sets the thread's interrupt flag.
		listener = null;
		currentRequest.interrupt();
	}
}
