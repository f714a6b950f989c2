/*
 * Robolectric tests of HttpManage form posts and of the proxy chosen by MobilePhoneStateListener.
 * Before each test, a local HttpServer starts on a free port. It logs every request as "URI body"
 * into requests, then waits on the held latch and replies with status and the two bytes "ok".
 * HttpManage callbacks are logged as "code data flag" into heard, so each test can poll both
 * queues with a timeout. After each test, the proxy system properties are cleared and the listener
 * is unregistered, because the proxy test sets them.
 */
package com.example.myfirstmui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Form fields through HttpManage, and the proxy that follows the network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    /**
     * A count of 0 lets the server answer at once; a test swaps in a count of 1 to keep a reply
     * pending. It is volatile because the server thread reads it.
     */
    private volatile CountDownLatch held = new CountDownLatch(0);
    /**
     * Also read on the server thread; a test sets it to 500 to make the reply a failure.
     */
    private volatile int status = HttpURLConnection.HTTP_OK;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for url and the proxy
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request is logged before the wait on held, so a test can see it while the reply
            // is still held back.
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The length 2 matches the body "ok".
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
    }

    @After
    public void stopServerAndProxy() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        new MobilePhoneStateListener(context).unregister();
    }

    private HttpManage post(String to, Map<String, String> fields, int flag) {
        // The flag returns as the third callback argument, so posting with flag 7 is heard as, for
        // example, "<success code> ok 7".
        HttpManage request = new HttpManage(context, (code, data, echo) -> heard.add(code + " " + data + " " + echo), fields, flag);
        // The URL is set before start, since start sends the request.
        request.setUrl(to);
        request.start();
        return request;
    }

    private void network(ConnectivityManager connectivity, int type) {
        // Makes the active network a connected, available network of the given type, with subtype
        // 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void formFieldsGoUrlEncodedAndTheAnswerComesBackWithTheFlag() throws Exception {
        // The value mixes Chinese characters, a space and '&' to test form encoding.
        post(url, Collections.singletonMap("name", "张 三&"), 7);
        // Expects application/x-www-form-urlencoded with UTF-8: each Chinese character becomes
        // three %XX bytes, the space becomes '+', and '&' becomes %26.
        assertEquals("/form name=%E5%BC%A0+%E4%B8%89%26", requests.poll(10, TimeUnit.SECONDS));
        assertEquals(HttpRequestListener.EVENT_GET_DATA_SUCCESS + " ok 7", heard.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void otherStatusOrNoServerFailsAndShutDownSilences() throws Exception {
        status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        post(url, Collections.singletonMap("a", "b"), 3);
        // A non-200 reply is reported as a failure with null data and the request's flag 3.
        assertEquals(HttpRequestListener.EVENT_GET_DATA_FAIL + " null 3", heard.poll(10, TimeUnit.SECONDS));
        // The reply is held so that shutDown happens while the request is still in flight.
        held = new CountDownLatch(1);
        post(url, Collections.singletonMap("a", "b"), 4).shutDown();
        held.countDown();
        // After shutDown, no callback arrives even when the reply comes.
        assertNull(heard.poll(2, TimeUnit.SECONDS));
        // With the server stopped, the connection is refused, which is also reported as a failure,
        // here with flag 5.
        server.stop(0);
        post(url, Collections.singletonMap("a", "b"), 5);
        assertEquals(HttpRequestListener.EVENT_GET_DATA_FAIL + " null 5", heard.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void proxyFollowsTheNetworkAndCarriesRequests() throws Exception {
        // The proxy properties point at the local server, so a request sent through the proxy
        // arrives there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network(connectivity, ConnectivityManager.TYPE_WIFI);
        MobilePhoneStateListener phone = new MobilePhoneStateListener(context);
        // On Wi-Fi, the listener reports no proxy.
        assertFalse(MobilePhoneStateListener.isProxy());
        assertTrue(phone.hasNetWork(context));
        network(connectivity, ConnectivityManager.TYPE_MOBILE);
        // After switching to a mobile network, the data-connection callback makes the listener
        // take the proxy from the system properties.
        phone.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        assertEquals(new HttpHost("127.0.0.1", server.getAddress().getPort()), MobilePhoneStateListener.getHttpHost());
        // Hosts under .invalid never resolve, so this request can only arrive through the proxy,
        // which receives the absolute URI shown below.
        post("http://upload.invalid/form", Collections.singletonMap("a", "b"), 2);
        assertEquals("http://upload.invalid/form a=b", requests.poll(10, TimeUnit.SECONDS));
        // With no active network, hasNetWork reports false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(phone.hasNetWork(context));
    }

    @Test
    public void playerListensToTheNetworkWhileItIsOpen() throws Exception {
        // A recorder is opened first, as in the app, because the player closes it.
        Robolectric.buildActivity(VideoActivity.class).setup();
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class,
                new Intent().putExtra("videoUrl", "none.mp4")).setup();
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // While the player is open, a MobilePhoneStateListener listens for data-connection
        // changes.
        assertTrue(shadowOf(phone).getListener() instanceof MobilePhoneStateListener);
        assertEquals(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, shadowOf(phone).getEventFlags());
        play.destroy();
        // Destroying the player stops the listening.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }
}
