/*
 * Runs the app under Robolectric from system properties and supplies what a device's host would:
 * an installed WebView package, a service-worker controller, the page-finished callback, delivery
 * of FCM intents, GPS fixes and permission grants. The static helpers launch, finishPage, deliver,
 * simulateFix and awaitTokenSent are shared with the other tests. start chains them in device
 * order: launch, answer the permission request, feed a fix, finish the page, optionally redeliver
 * the intent to the running activity, and idle the main looper. It then drives the JavaScript
 * interface, a link or Back, and prints what the WebView loaded and which intents were started.
 * With the push or newToken property it skips the activity and drives the messaging service
 * instead.
 */
package com.miveno.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app under Robolectric the way Android does, and does the host's part that Robolectric
 * lacks: an installed WebView package, the WebView's service-worker controller, the WebView telling
 * the app that its page has finished, and the delivery of FCM intents to the messaging service.
 * The README's start command runs {@link #start()}; the tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.HostServiceWorkerController.class)
public class AppStart {

    /** The service-worker controller that a WebView provider gives; Robolectric has no provider. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        /**
         * Each call builds a fresh controller whose settings getter returns null and whose client
         * setter drops the client, so registering a service-worker client has no effect here.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Starts MainActivity with the intent, through create, start and resume, as Android does. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        // Set before the activity is built, so anything that asks for the current WebView package
        // during create already sees one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup runs create, start, post-create and resume and then makes the activity visible, so
        // the returned controller holds a resumed activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** What the WebView does once its page has loaded: it tells its WebViewClient. */
    public static WebView finishPage(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        // Passes the URL the WebView last loaded, as a real finished load would report it.
        webView.getWebViewClient().onPageFinished(webView, webView.getUrl());
        return webView;
    }

    /** Hands an FCM intent (MESSAGING_EVENT or NEW_TOKEN) to the service the manifest registers, as the host does. */
    public static void deliver(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Every device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7d4e6a80");
        // Whatever the action of the delivered intent, the service is looked up by MESSAGING_EVENT
        // in this package, so NEW_TOKEN intents reach the same class that the manifest registers.
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        String service = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        // The given intent becomes the start intent, and startCommand with flags 0 and start id 1
        // goes through onStartCommand as the host's delivery would.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    /** What the GPS does when it gets a fix: Android's LocationManager has it as the current location. */
    public static void simulateFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Stamped with the current elapsed-realtime clock, so the fix has an age of zero when it
        // is reported.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Waits for the messaging service's thread to log how sending the token ended. */
    public static ShadowLog.LogItem awaitTokenSent() throws InterruptedException {
        // The service sends the token on its own thread rather than the main looper, so idling the
        // looper would not wait for it; this loop polls up to 200 times, 50 ms apart, for about 10
        // seconds.
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MivenoFCMService")) {
                // An error line ends the wait as a failure, and the line with the success suffix
                // ends it as a success; callers tell the two apart by the item's type.
                if (item.type == Log.ERROR || item.msg.endsWith("성공!")) {
                    return item;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the token was not sent");
    }

    /** Extras from "key=value,...": strings, as FCM's data are, or else typed as MainActivity reads them. */
    private static Bundle extras(String list, boolean strings) {
        Bundle extras = new Bundle();
        // Values may contain '=' because of the split limit, so "token=a=b" keeps "a=b", but they
        // cannot contain commas. Each pair needs an '=', because kv[1] is read unconditionally.
        for (String pair : list.split(",")) {
            String[] kv = pair.split("=", 2);
            // Example "badge=2,from_notification=true,deeplink_url=x": typed, this gives int 2,
            // boolean true and string x; with strings set, all three are strings. Booleans are
            // tested before ints, and a number outside int range throws NumberFormatException.
            if (!strings && kv[1].matches("true|false")) {
                extras.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (!strings && kv[1].matches("-?\\d+")) {
                extras.putInt(kv[0], Integer.parseInt(kv[1]));
            } else {
                extras.putString(kv[0], kv[1]);
            }
        }
        return extras;
    }

    @Test
    public void start() throws Exception {
        // Streams every log line to the console, so the run shows the app's logcat.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // These two properties exercise the messaging service alone; no activity is launched.
        if (System.getProperty("push") != null || System.getProperty("newToken") != null) {
            startService(app);
            return;
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent intent = launcher;
        // uri wins over extras when both are set; with neither set, the plain launcher intent is
        // used.
        if (System.getProperty("uri") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("uri")));
        } else if (System.getProperty("extras") != null) {
            // Typed extras, so badge arrives as an int and from_notification as a boolean, as on a
            // notification's click intent.
            intent = new Intent("com.miveno.market.NOTIFICATION_CLICK").putExtras(extras(System.getProperty("extras"), false));
        }
        boolean running = Boolean.getBoolean("running");
        // With running set, the app starts from the launcher and the chosen intent arrives later
        // through newIntent, as it would for a tap while the app is open.
        ActivityController<MainActivity> controller = launch(running ? launcher : intent);
        MainActivity activity = controller.get();
        // Null when launch asked for nothing, for example when every permission was already
        // granted.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Requested permissions: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
        if (asked != null && Boolean.getBoolean("grant")) {
            // The grant comes first, so permission checks made inside the callback see it; every
            // result is then reported as granted, in the order requested.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        if (System.getProperty("location") != null) {
            // Expects "lat,lng", for example "37.5665,126.978"; the accuracy is fixed at 5.
            String[] latLng = System.getProperty("location").split(",");
            simulateFix(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), 5);
        }
        WebView webView = finishPage(activity);
        if (running) {
            controller.newIntent(intent);
        }
        // Runs tasks due within 500 ms, such as the notification-click load, which the tests show
        // fires 500 ms after the page finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String call = System.getProperty("call");
        if (call != null) {
            Object android = shadowOf(webView).getJavascriptInterface("Android");
            // An absent or empty args property means no arguments; otherwise each comma-separated
            // piece is passed as a String.
            String[] args = System.getProperty("args", "").isEmpty() ? new String[0] : System.getProperty("args").split(",");
            for (Method method : android.getClass().getMethods()) {
                // Every public method with that name and arity is invoked, inherited ones
                // included; a method whose parameters are not Strings makes invoke throw
                // IllegalArgumentException.
                if (method.getName().equals(call) && method.getParameterCount() == args.length) {
                    Object result = method.invoke(android, (Object[]) args);
                    System.out.println("Called Android." + call + Arrays.toString(args) + (method.getReturnType() == void.class ? "" : ", returned: " + result));
                }
            }
            // Advances 31 seconds, the same idle the location test uses to let the location
            // request give up and answer the page.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        }
        if (System.getProperty("link") != null) {
            // true means the app handled the link itself instead of letting the WebView load it.
            boolean taken = webView.getWebViewClient().shouldOverrideUrlLoading(webView, System.getProperty("link"));
            System.out.println("Link " + System.getProperty("link") + (taken ? " taken by the app" : " left to the WebView"));
        }
        if (Boolean.getBoolean("back")) {
            activity.onBackPressed();
            System.out.println("Back pressed, activity finishing: " + activity.isFinishing());
        }
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Evaluated JavaScript: " + shadowOf(webView).getLastEvaluatedJavascript());
        // Drains the queue of started activities in order, so each started intent is printed once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Started intent: " + started + " extras " + started.getExtras());
        }
        // Tearing down runs onPause and onDestroy, where the tests show the cookies are flushed.
        controller.pause().stop().destroy();
    }

    private void startService(Application app) throws Exception {
        if (System.getProperty("newToken") != null) {
            // awaitTokenSent throws if the service's thread logs neither outcome within about 10
            // seconds.
            deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", System.getProperty("newToken")));
            awaitTokenSent();
            return;
        }
        // Extras as plain strings, since FCM data messages carry only strings.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(extras(System.getProperty("push"), true)));
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // The content PendingIntent keeps the intent it wraps, so the printout shows what
            // tapping the notification would open.
            Intent click = shadowOf(posted.contentIntent).getSavedIntent();
            System.out.println("Notification on " + posted.getChannelId() + ": title " + posted.extras.getString(Notification.EXTRA_TITLE)
                + ", text " + posted.extras.getString(Notification.EXTRA_TEXT) + ", number " + posted.number
                + ", opens " + click + " extras " + click.getExtras());
        }
    }
}
