/*
 * Checks MainActivity's behaviour under Robolectric. Each test launches through AppStart.launch,
 * so the WebView package and the service-worker controller are in place, then drives the activity
 * as a device would: new intents, page-finished callbacks, looper idling, permission grants and
 * calls on the Android JavaScript interface. Assertions read what the WebView last loaded or
 * evaluated through its shadow and which intents the app started. Together they pin down which
 * URLs replace HOME for login links, notification clicks and in-page links.
 */
package com.miveno.market;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapacitorWebView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.HostServiceWorkerController.class)
public class MainActivityTest {
    /**
     * The URL the app loads at launch, as the first test asserts.
     */
    private static final String HOME = "https://market.example";

    /**
     * Used for package-manager lookups, and through its shadow for permission grants and started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A LocationManager that fails, as Android's does when the location permission is taken away. */
    @Implements(LocationManager.class)
    public static class FailingLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void getCurrentLocation(String provider, CancellationSignal signal, Executor executor, Consumer<Location> consumer) {
            // getLocationAsyncReportsTheFailure relies on this message: the fused client turns the
            // exception into a failed task, and the page receives the message as its error, with
            // the inner quotes escaped.
            throw new SecurityException("\"gps\" location provider requires ACCESS_FINE_LOCATION permission.");
        }
    }

    private static ActivityController<MainActivity> launch() {
        return AppStart.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Carries the same extras the messaging service puts on its click intent; a null url stores a
     * null deeplink_url extra.
     */
    private static Intent notificationClick(String url, int badge) {
        return new Intent("com.miveno.market.NOTIFICATION_CLICK")
            .putExtra("from_notification", true).putExtra("badge", badge).putExtra("deeplink_url", url);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static String evaluated(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private static MainActivity.AndroidInterface android(MainActivity activity) {
        // Throws ClassCastException if the object registered as "Android" is not an
        // AndroidInterface.
        return (MainActivity.AndroidInterface) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("Android");
    }

    private static void idle(Duration duration) {
        // Runs every main-looper task due within the duration and advances the clock by that much.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void launcherIntentStartsTheBridgeAsksPermissionsAndKeepsTheToken() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = AppStart.launch(launcher).get();

        assertTrue(activity.getBridge().getWebView() instanceof CapacitorWebView);
        assertEquals(HOME, loaded(activity));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.getBridge().getWebView().getSettings().getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Permissions are asked for in this fixed order: notifications first, then fine and coarse
        // location.
        assertArrayEquals(new String[] {POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        String token = android(activity).getToken();
        assertFalse(token.isEmpty());
        // The interface hands the page the same registration token that FirebaseMessaging gives,
        // and that token is never empty.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
    }

    @Test
    public void grantedPermissionsAreNotAskedFor() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // When all three are granted before launch, no request is made at all.
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void socialLoginReturnLoadsTheTokenValidationAtStartAndWhileRunning() {
        Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse("hangohcm://login?token=a%2Fb%26c"));
        // The manifest's filter has to route the custom scheme to MainActivity, or the login
        // return would never reach it.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(login, 0).activityInfo.name);
        ActivityController<MainActivity> controller = AppStart.launch(login);
        // The token is appended still percent-encoded, so a%2Fb%26c reaches the server unchanged.
        assertEquals("https://market.example/member/validate_token.php?token=a%2Fb%26c", loaded(controller.get()));

        // The host part may be empty; only the token query matters.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hangohcm://?token=second")));
        assertEquals("https://market.example/member/validate_token.php?token=second", loaded(controller.get()));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hangohcm://?token=")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hangohcm://login")));
        // An empty token or a missing token loads nothing, so the second token's URL is still the
        // last load.
        assertEquals("https://market.example/member/validate_token.php?token=second", loaded(controller.get()));
    }

    @Test
    public void notificationClickAtStartWaitsForThePageThenLoadsItsUrl() {
        MainActivity activity = AppStart.launch(notificationClick("https://shop.market.example/item.php?id=7", 0)).get();
        assertEquals(HOME, loaded(activity));

        AppStart.finishPage(activity);
        // The click URL waits for the page: it loads exactly 500 ms after onPageFinished, so 499
        // ms is not enough and one more millisecond is.
        idle(Duration.ofMillis(499));
        assertEquals(HOME, loaded(activity));
        idle(Duration.ofMillis(1));
        assertEquals("https://shop.market.example/item.php?id=7", loaded(activity));
    }

    @Test
    public void notificationClickOnTheReadyPageLoadsOwnSitePagesMyPageOrHome() {
        ActivityController<MainActivity> controller = launch();
        AppStart.finishPage(controller.get());

        controller.newIntent(notificationClick("http://market.example/shop/cart.php", 0));
        assertEquals("http://market.example/shop/cart.php", loaded(controller.get()));
        // The path contains the site's name but the host is another domain, so it is not treated
        // as the site; with a badge of 3 the click opens the my-page instead.
        controller.newIntent(notificationClick("https://evilmarket.example/market.example", 3));
        assertEquals("https://market.example/shop/mypage.php", loaded(controller.get()));
        // A non-http scheme with a badge of 0 falls back to HOME.
        controller.newIntent(notificationClick("javascript:alert(1)", 0));
        assertEquals(HOME, loaded(controller.get()));
        controller.newIntent(notificationClick("https://market.example/shop/cart.php", 0));
        controller.newIntent(notificationClick(null, 0));
        // The cart URL loads first; the null URL then loads HOME, so the last load shows the
        // fallback.
        assertEquals(HOME, loaded(controller.get()));
    }

    @Test
    public void pageFinishedRunsTheNewSessionScriptOnce() {
        MainActivity activity = launch().get();
        WebView webView = AppStart.finishPage(activity);
        // The first finished page runs the session-start script.
        assertTrue(evaluated(activity).contains("window.GPSPermissionManager.startNewSession()"));

        webView.evaluateJavascript("page()", null);
        AppStart.finishPage(activity);
        // A second finished page evaluates nothing new, so the last script is still the one the
        // test ran.
        assertEquals("page()", evaluated(activity));
    }

    @Test
    public void appSchemeLinksAreStartedAsViewIntentsOwnSiteLinksStayAndForeignSitesOpenOutside() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = webView.getWebViewClient();

        // The bridge's own client stays under the app's, so Capacitor still serves its requests.
        assertTrue(client instanceof BridgeWebViewClient);
        // The site's own host and its subdomains stay in the WebView over both http and https.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://market.example/shop/list.php"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.market.example/item.php"));
        // Foreign sites are handed to the system as a VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "hangohcm://?token=abc"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("hangohcm://?token=abc", started.getDataString());

        // No activity takes the link: it is handled as a deep link.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, MainActivity.class));
        // checkActivities makes startActivity throw ActivityNotFoundException when nothing
        // resolves, as on a device; without it the shadow would record the intent anyway.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "hangohcm://?token=xyz"));
        assertEquals("https://market.example/member/validate_token.php?token=xyz", loaded(activity));
    }

    @Test
    public void javascriptInterfaceAsksForLocationAndOpensSettingsBrowserAndShare() {
        MainActivity activity = launch().get();
        MainActivity.AndroidInterface android = android(activity);

        // Before any grant, the interface reports no location permission.
        assertFalse(android.hasLocationPermission());
        android.requestLocationPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Fine location alone is enough for the interface to report permission.
        assertTrue(android.hasLocationPermission());

        android.openAppSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.miveno.market", settings.getDataString());

        android.openExternalBrowser("https://partner.example/event");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://partner.example/event", browser.getDataString());

        android.share("Sale", "Half price", "https://market.example/shop/sale.php");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Sale", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Subject and text go in separate extras; the text is the body and the URL joined by a
        // newline.
        assertEquals("Half price\nhttps://market.example/shop/sale.php", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void getLocationAsyncAnswersWithTheFixOrWithAnError() {
        MainActivity activity = launch().get();
        MainActivity.AndroidInterface android = android(activity);

        android.getLocationAsync("onLocation");
        // Without permission the callback answers at once with an error object.
        assertEquals("onLocation({\"error\": \"GPS 권한이 없습니다\"});", evaluated(activity));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        android.getLocationAsync("onLocation");
        // With permission but no fix, the error arrives only after the looper has run for 31
        // seconds.
        idle(Duration.ofSeconds(31));
        assertEquals("onLocation({\"error\": \"위치를 가져올 수 없습니다\"});", evaluated(activity));

        AppStart.simulateFix(37.5665, 126.978, 12.5f);
        Locale.setDefault(Locale.GERMANY);  // a comma as decimal separator
        android.getLocationAsync("onLocation");
        idle(Duration.ZERO);
        // The numbers keep a dot and six decimals even under the German locale, so the JSON does
        // not depend on the default locale; 12.5 becomes 12.500000.
        assertEquals("onLocation({\"latitude\": 37.566500, \"longitude\": 126.978000, \"accuracy\": 12.500000, \"provider\": \"Native GPS\"});",
            evaluated(activity));
    }

    @Test
    @Config(shadows = {AppStart.HostServiceWorkerController.class, FailingLocationManager.class})
    public void getLocationAsyncReportsTheFailure() {
        // Granted before launch, so the request reaches the failing LocationManager rather than
        // the missing-permission answer.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity activity = launch().get();
        android(activity).getLocationAsync("onLocation");
        idle(Duration.ZERO);
        // The exception message is embedded in the JSON string with its quotes escaped as \".
        assertEquals("onLocation({\"error\": \"\\\"gps\\\" location provider requires ACCESS_FINE_LOCATION permission.\"});",
            evaluated(activity));
    }

    @Test
    public void backGoesBackInTheWebViewWhileItHasHistoryAndThenFinishes() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory(HOME);
        // Two entries, so the WebView can go back exactly once.
        shadowOf(webView).pushEntryToHistory("https://market.example/shop/list.php");

        activity.onBackPressed();
        // The first press goes back in the WebView instead of finishing the activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // goBack on the shadow drops one entry, so the second press finds no history and the
        // activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultsAreLoggedAndCookiesFlushedOnPauseAndDestroy() {
        ActivityController<MainActivity> controller = launch();
        // Each result is logged with its permission, granted or denied, in the order given.
        controller.get().onRequestPermissionsResult(1001, new String[] {ACCESS_FINE_LOCATION, POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(logged("권한 허용됨: " + ACCESS_FINE_LOCATION));
        assertTrue(logged("권한 거부됨: " + POST_NOTIFICATIONS));

        // The log is cleared before pause and before destroy, so each flush is checked on its own.
        ShadowLog.clear();
        controller.pause();
        assertTrue(logged("✅ 쿠키 저장 완료"));
        ShadowLog.clear();
        controller.stop().destroy();
        assertTrue(logged("✅ 쿠키 저장 완료"));
    }

    private static boolean logged(String message) {
        // Matches the whole message exactly, only among lines logged under the activity's tag.
        return ShadowLog.getLogsForTag("MivenoMainActivity").stream().anyMatch(item -> item.msg.equals(message));
    }
}
