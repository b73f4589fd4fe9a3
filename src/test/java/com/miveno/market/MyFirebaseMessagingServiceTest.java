/*
 * Checks the app's messaging service through AppStart.deliver. A new token is posted as JSON to a
 * local HTTP server, which the test points the app at through the miveno.server.url system
 * property. A message becomes notification 100 on the miveno_push_channel channel, with a click
 * intent for MainActivity. The server, the queue of posted bodies and the answer status are static
 * and shared by all tests; startServer empties the queue and resets the status to 200 before each
 * test.
 */
package com.miveno.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /** The market server's place on this machine: it keeps each posted body and answers {@link #status}. */
    private static HttpServer server;
    /**
     * Thread-safe because the server's handler thread adds to it while the test thread polls it.
     */
    private static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's thread reads it while answering, after the test thread has set
     * it.
     */
    private static volatile int status;

    @Before
    public void startServer() throws Exception {
        posted.clear();
        status = 200;
        // The server is created once and reused across tests; port 0 lets the system pick a free
        // port, and the property is set from that port.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/push/save_token.php", exchange -> {
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Answers with the current status and a length of -1, which sends no response
                // body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            System.setProperty("miveno.server.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/push/save_token.php");
        }
    }

    private static Notification deliverMessage(String... data) throws Exception {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        AppStart.deliver(message);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("miveno_push_channel"));
        // The service posts under id 100; null here means nothing was posted.
        return shadowOf(manager).getNotification(100);
    }

    private static Intent click(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsPostedToTheMarketServer() throws Exception {
        AppStart.deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-1"));

        // Waits up to 10 seconds for the service thread's request to arrive.
        JSONObject body = new JSONObject(posted.poll(10, TimeUnit.SECONDS));
        // The id is guest_ followed by the first eight characters of the ANDROID_ID that
        // AppStart.deliver sets.
        assertEquals("guest_3f2a9c1b", body.getString("mb_id"));
        assertEquals("fcm-token-1", body.getString("token"));
        assertEquals("android", body.getString("platform"));
        assertEquals(Build.MODEL + " Android " + Build.VERSION.RELEASE, body.getString("device_name"));
        // A 200 answer ends with the success line, logged at DEBUG level.
        assertEquals(Log.DEBUG, AppStart.awaitTokenSent().type);
    }

    @Test
    public void anAnswerOtherThan200IsLoggedAsAnError() throws Exception {
        // 201 is a success in HTTP, but any answer other than 200 is logged as an error.
        status = 201;
        AppStart.deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-2"));

        assertNotNull(posted.poll(10, TimeUnit.SECONDS));
        assertEquals(Log.ERROR, AppStart.awaitTokenSent().type);
    }

    @Test
    public void messageBecomesANotificationThatOpensMainActivity() throws Exception {
        // Every value is a string, as in FCM data; the badge "2" becomes both the notification
        // number and an int extra.
        Notification notification = deliverMessage("title", "주문", "body", "배송이 시작되었습니다",
            "url", "https://market.example/shop/orderinquiry.php", "badge", "2");

        assertEquals("주문", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("배송이 시작되었습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.number);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent click = click(notification);
        assertEquals(new ComponentName("com.miveno.market", MainActivity.class.getName()), click.getComponent());
        assertEquals("com.miveno.market.NOTIFICATION_CLICK", click.getAction());
        assertTrue(click.getBooleanExtra("from_notification", false));
        assertEquals(2, click.getIntExtra("badge", 0));
        assertEquals("https://market.example/shop/orderinquiry.php", click.getStringExtra("deeplink_url"));
    }

    @Test
    public void messageWithoutUrlOpensMyPageWhenThereIsABadge() throws Exception {
        Intent click = click(deliverMessage("title", "쿠폰", "body", "새 쿠폰", "badge", "5"));
        assertEquals(5, click.getIntExtra("badge", 0));
        // With no url and a badge above zero, the click opens the my-page URL.
        assertEquals("https://market-site.example/shop/mypage.php", click.getStringExtra("deeplink_url"));
    }

    @Test
    public void nonNumericBadgeCountsAsZero() throws Exception {
        Notification notification = deliverMessage("title", "공지", "body", "점검 안내", "badge", "many");
        assertEquals(0, notification.number);
        // A badge that does not parse as a number counts as 0, both as the notification number and
        // as the extra.
        assertEquals(0, click(notification).getIntExtra("badge", -1));
        // With no url and a badge of 0, the click intent carries no deeplink_url at all.
        assertFalse(click(notification).hasExtra("deeplink_url"));
    }
}
