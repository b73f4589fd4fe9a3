/*
 * Hosts the app's web pages in the Capacitor bridge WebView and adds native support around it:
 * cookie persistence, a one-time permission request, a Firebase Messaging token, routing for deep
 * links and notification clicks, and a JavaScript object named Android that exposes the token,
 * location, settings, an external browser and sharing. onCreate sets up cookies, asks for
 * permissions, starts the token fetch and routes the launch intent, and onNewIntent routes later
 * intents the same way. Each onResume registers the JavaScript object and installs a
 * WebViewClient. Its onPageFinished sets isWebViewReady, sends a one-time new-session script and
 * loads any URL that handleDeepLink queued before the page was ready. Work started from JavaScript
 * calls that touches the UI is posted to the UI thread with runOnUiThread.
 */
package com.miveno.market;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Extends BridgeActivity so getBridge().getWebView() returns the bridge's WebView, which every
 * loader below targets. The fields hold per-instance state read from lifecycle callbacks, task
 * listeners and JavaScript-interface calls, and a recreated activity starts with them reset.
 */
public class MainActivity extends BridgeActivity {
    private static final String TAG = "MivenoMainActivity";
    /**
     * Shared by the onCreate request and the page-triggered requestLocationPermission, so
     * onRequestPermissionsResult cannot tell the two apart. It only logs either way.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001; // notification + location permission request code
    
    /**
     * Assigned in onCreate and used without a null check in getLocationAsync. That works because
     * the interface which reaches it is only registered later, in onResume.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Empty until the Firebase token task succeeds, so getToken hands pages an empty string before
     * then or after a failed fetch.
     */
    private String currentToken = "";
    /**
     * Set by handleDeepLink only for notification clicks that arrive before the first
     * onPageFinished, and cleared when consumed. A second click before readiness overwrites the
     * first URL, so only the latest is loaded.
     */
    private String pendingDeeplinkUrl = null;  // URL received via deep link, loaded once the WebView is ready
    /**
     * Becomes true on the first finished page and nothing in this class resets it, so every later
     * notification URL loads at once.
     */
    private boolean isWebViewReady = false;    // WebView ready state
    /**
     * Makes requestPermissions one-shot per activity instance. It is set even when nothing needed
     * asking.
     */
    private boolean permissionRequested = false;  // prevents duplicate permission requests
    /**
     * Guards notifyNewSessionToWebView so that only the first finished page of this instance
     * receives the script.
     */
    private boolean newSessionNotified = false;   // prevents sending the new-session signal twice

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first because setupCookies and the rest of onCreate call getBridge(), which
        // BridgeActivity prepares in its own onCreate.
        super.onCreate(savedInstanceState);

        // Detailed intent logging
        Log.d(TAG, "");
        Log.d(TAG, "========================================");
        Log.d(TAG, "=== MainActivity.onCreate \ud638\ucd9c ===");
        Log.d(TAG, "========================================");

        // Dumps the launch intent's action, data, flags and every extra for debugging. Nothing
        // here changes state; routing happens in handleDeepLink at the end of onCreate.
        Intent intent = getIntent();
        if (intent != null) {
            Log.d(TAG, "\ud83d\udcf1 Intent \uc815\ubcf4:");
            Log.d(TAG, "  - Action: " + intent.getAction());
            Log.d(TAG, "  - Data: " + intent.getData());
            Log.d(TAG, "  - Flags: " + intent.getFlags());

            // A null or empty extras bundle skips this dump and the from_notification log.
            // handleDeepLink still reads that flag on its own.
            if (intent.getExtras() != null && intent.getExtras().size() > 0) {
                Log.d(TAG, "\ud83d\udce6 Intent Extras (" + intent.getExtras().size() + "\uac1c):");
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    Log.d(TAG, "    [" + key + "] = " + value);
                }

                // Check whether the app was launched from a notification
                if (intent.getBooleanExtra("from_notification", false)) {
                    Log.d(TAG, "");
                    Log.d(TAG, "\ud83d\udd14\ud83d\udd14\ud83d\udd14 \uc54c\ub9bc\uc5d0\uc11c \uc571 \uc2e4\ud589\ub428! \ud83d\udd14\ud83d\udd14\ud83d\udd14");
                    Log.d(TAG, "");
                }
            } else {
                Log.d(TAG, "\ud83d\udce6 Intent Extras: \uc5c6\uc74c (\uc77c\ubc18 \uc571 \uc2e4\ud589)");
            }
        } else {
            Log.d(TAG, "\u26a0\ufe0f Intent\uac00 null\uc785\ub2c8\ub2e4");
        }

        Log.d(TAG, "========================================");

        Log.d(TAG, "\u2705 Capacitor Plugins auto-loaded");

        // Enable cookies for automatic login
        setupCookies();

        // Must be set before any page can reach getLocationAsync. After it come the permission
        // request, the token fetch and routing. The permission dialog and the token task are both
        // asynchronous, so onCreate does not wait for either. When the launch intent is routed
        // here, isWebViewReady is still false, so a notification URL is queued rather than loaded.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        
        // Request notification + location permissions together, only once
        requestPermissions();
        
        // Fetch the FCM token
        requestFCMToken();
        
        // Deep link handling
        handleDeepLink(getIntent());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the JavaScript object,
        // the WebView settings, the cookie settings and a fresh WebViewClient are applied again
        // each time. An injected JavaScript object becomes visible to pages from the next page
        // load on.
        Log.d(TAG, "onResume \ud638\ucd9c");
        // Cookies and the WebView profile are kept so the login state persists

        setupJavaScriptInterface();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushing in onPause keeps cookies on disk even if the process is later killed without
        // reaching onDestroy.
        Log.d(TAG, "onPause \ud638\ucd9c - \ucfe0\ud0a4 \uc800\uc7a5");
        // Explicitly persist cookies
        saveCookies();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This flush repeats the one in onPause for the case where onDestroy does run.
        Log.d(TAG, "onDestroy \ud638\ucd9c - \ucfe0\ud0a4 \uc800\uc7a5");
        // Explicitly persist cookies
        saveCookies();
    }

    /**
     * Explicitly flushes cookies to disk.
     */
    private void saveCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // flush blocks the calling thread, here the UI thread, until the cookie store is
            // written. Exceptions are only logged, so a failure does not interrupt the lifecycle
            // callback.
            cookieManager.flush();
            Log.d(TAG, "\u2705 \ucfe0\ud0a4 \uc800\uc7a5 \uc644\ub8cc");
        } catch (Exception e) {
            Log.e(TAG, "\u274c \ucfe0\ud0a4 \uc800\uc7a5 \uc2e4\ud328", e);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Receives intents delivered to this already-running instance, for example a notification
        // click while the app is open. The dump below mirrors the one in onCreate.
        super.onNewIntent(intent);

        // Detailed intent logging
        Log.d(TAG, "");
        Log.d(TAG, "========================================");
        Log.d(TAG, "=== MainActivity.onNewIntent \ud638\ucd9c ===");
        Log.d(TAG, "========================================");

        if (intent != null) {
            Log.d(TAG, "\ud83d\udcf1 Intent \uc815\ubcf4:");
            Log.d(TAG, "  - Action: " + intent.getAction());
            Log.d(TAG, "  - Data: " + intent.getData());
            Log.d(TAG, "  - Flags: " + intent.getFlags());

            if (intent.getExtras() != null && intent.getExtras().size() > 0) {
                Log.d(TAG, "\ud83d\udce6 Intent Extras (" + intent.getExtras().size() + "\uac1c):");
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    Log.d(TAG, "    [" + key + "] = " + value);
                }

                // Check whether this intent came from a notification click
                if (intent.getBooleanExtra("from_notification", false)) {
                    Log.d(TAG, "");
                    Log.d(TAG, "\ud83d\udd14\ud83d\udd14\ud83d\udd14 \uc54c\ub9bc \ud074\ub9ad\uc73c\ub85c onNewIntent \ud638\ucd9c\ub428! \ud83d\udd14\ud83d\udd14\ud83d\udd14");
                    Log.d(TAG, "");
                }
            } else {
                Log.d(TAG, "\ud83d\udce6 Intent Extras: \uc5c6\uc74c");
            }
        } else {
            Log.d(TAG, "\u26a0\ufe0f Intent\uac00 null\uc785\ub2c8\ub2e4");
        }

        Log.d(TAG, "========================================");

        // setIntent makes later getIntent calls return this intent instead of the launch one.
        // Routing then follows the same rules as in onCreate, but once a page has finished, a
        // notification URL loads immediately instead of being queued.
        setIntent(intent);
        handleDeepLink(intent);
    }
    
    /**
     * Requests notification + location permissions in a single request.
     */
    private void requestPermissions() {
        // Skip if permissions were already requested
        if (permissionRequested) {
            // The flag is per instance, so a recreated activity checks the current grants again
            // instead of relying on an earlier answer.
            Log.d(TAG, "\uad8c\ud55c \uc694\uccad \uc774\ubbf8 \uc644\ub8cc\ub428 - \uc2a4\ud0b5");
            return;
        }
        
        // Check location permission
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so older versions ask for
        // location alone. Location counts as granted only when FINE is granted. COARSE is
        // requested alongside it so the user may choose approximate location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+): request notification + location together
            boolean hasNotificationPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
            
            // Nothing to request if both are granted
            if (hasLocationPermission && hasNotificationPermission) {
                Log.d(TAG, "\ubaa8\ub4e0 \uad8c\ud55c \uc774\ubbf8 \ud5c8\uc6a9\ub428 - \uc2a4\ud0b5");
                // Marking the flag here too means later calls skip even the permission checks.
                permissionRequested = true;
                return;
            }
            
            Log.d(TAG, "Android 13+ \uad8c\ud55c \uc694\uccad: \uc54c\ub9bc + GPS");
            // Set the flag first to prevent duplicate requests
            permissionRequested = true;
            // All permissions go into one request, and the answer arrives in
            // onRequestPermissionsResult under PERMISSION_REQUEST_CODE. For example, on API 34
            // with location granted but notifications not, all three are still listed. The system
            // only prompts for the one still missing and reports the others as granted.
            ActivityCompat.requestPermissions(
                this,
                new String[]{
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                },
                PERMISSION_REQUEST_CODE
            );
            
        } else {
            // Android 12 and below: request location only
            if (hasLocationPermission) {
                Log.d(TAG, "GPS \uad8c\ud55c \uc774\ubbf8 \ud5c8\uc6a9\ub428 - \uc2a4\ud0b5");
                permissionRequested = true;
                return;
            }
            
            Log.d(TAG, "Android 12 \uc774\ud558 \uad8c\ud55c \uc694\uccad: GPS");
            // Set the flag first to prevent duplicate requests
            permissionRequested = true;
            // Same flow as the API 33+ branch, without the notification permission.
            ActivityCompat.requestPermissions(
                this,
                new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                },
                PERMISSION_REQUEST_CODE
            );
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs each permission's outcome. No code here reacts to it, so pages learn the
        // result by calling hasLocationPermission afterwards.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Log the result for each permission
            for (int i = 0; i < permissions.length; i++) {
                // permissions and grantResults are read by the same index. A dismissed dialog can
                // deliver empty arrays, and then the loop logs nothing.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "\uad8c\ud55c \ud5c8\uc6a9\ub428: " + permissions[i]);
                } else {
                    Log.d(TAG, "\uad8c\ud55c \uac70\ubd80\ub428: " + permissions[i]);
                }
            }
        }
    }
    
    /**
     * Handles deep links and notification clicks.
     */
    private void handleDeepLink(Intent intent) {
        // Two routes, checked in order. A hangohcm data URI with a non-empty token query parameter
        // wins and returns early. Otherwise the from_notification extra decides whether a URL is
        // chosen and loaded. An intent that matches neither only produces logs.
        Log.d(TAG, "=== handleDeepLink \uc2dc\uc791 ===");
        
        if (intent == null) {
            Log.d(TAG, "Intent\uac00 null\uc785\ub2c8\ub2e4 - \ub525\ub9c1\ud06c \ucc98\ub9ac \uc911\ub2e8");
            return;
        }
        
        // 1. Social login deep link
        Uri uri = intent.getData();
        // A data URI with another scheme, or a hangohcm URI without a token, is not rejected; it
        // falls through to the notification check.
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            
            Log.d(TAG, "\ub525\ub9c1\ud06c \uc218\uc2e0 - Scheme: " + scheme + ", Host: " + host + ", Path: " + path + ", Full URL: " + uri.toString());
            
            // Social login callback: hangohcm://?token=...
            // Only the scheme is checked; host and path are ignored
            if ("hangohcm".equals(scheme)) {
                // A non-empty token is required
                String token = uri.getQueryParameter("token");
                if (token != null && !token.isEmpty()) {
                    // Only the first 20 characters are logged. Math.min keeps substring within
                    // range for shorter tokens.
                    Log.d(TAG, "\uc18c\uc15c \ub85c\uadf8\uc778 \ud1a0\ud070 \uc218\uc2e0: " + token.substring(0, Math.min(20, token.length())) + "...");
                    // Validate the token and log in
                    validateTokenAndLogin(token);
                    // Returning here means an intent that carries both a token URI and
                    // from_notification is treated only as a login.
                    return;
                }
            }
        }
        
        // 2. App opened from a notification click: resolve the URL to load
        Log.d(TAG, "\uc54c\ub9bc \ud074\ub9ad \uc5ec\ubd80 \ud655\uc778 \uc911...");
        // Every intent that is not a token login reaches this check. This includes a normal
        // launch, where the extra is absent and reads false.
        boolean fromNotification = intent.getBooleanExtra("from_notification", false);
        Log.d(TAG, "from_notification = " + fromNotification);
        
        if (fromNotification) {
            String deeplinkUrl = intent.getStringExtra("deeplink_url");
            // A missing badge extra reads as 0.
            int badge = intent.getIntExtra("badge", 0);
            
            Log.d(TAG, "\ud83d\udd14 \uc54c\ub9bc \ud074\ub9ad \uac10\uc9c0!");
            Log.d(TAG, "  - deeplink_url: " + deeplinkUrl);
            Log.d(TAG, "  - badge: " + badge);
            
            String urlToLoad;
            // The URL is chosen in this order: a deeplink_url accepted by isAppUrl, then the
            // my-page URL when badge is above 0, else the home URL. For example, a deeplink_url on
            // a foreign host with badge 3 is discarded and the my page loads. The same URL with
            // badge 0 loads home.
            if (deeplinkUrl != null && !deeplinkUrl.isEmpty() && isAppUrl(deeplinkUrl)) {
                // Go to the given URL (only pages of the app's own site)
                urlToLoad = deeplinkUrl;
                Log.d(TAG, "\u2705 URL\ub85c \uc774\ub3d9 \uacb0\uc815: " + deeplinkUrl);
            } else if (badge > 0) {
                // No URL but a badge: go to the my page
                urlToLoad = "https://market.example/shop/mypage.php";
                Log.d(TAG, "URL \uc5c6\uc74c + \ubca0\uc9c0 \uc788\uc74c (" + badge + ") \u2192 \ub9c8\uc774\ud398\uc774\uc9c0\ub85c \uc774\ub3d9 \uacb0\uc815");
            } else {
                // Neither: go to the home page
                urlToLoad = "https://market.example";
                Log.d(TAG, "URL\ub3c4 \ubca0\uc9c0\ub3c4 \uc5c6\uc74c \u2192 \uae30\ubcf8 \ud648\uc73c\ub85c \uc774\ub3d9 \uacb0\uc815");
            }
            
            Log.d(TAG, "\ucd5c\uc885 \uc774\ub3d9 URL: " + urlToLoad);
            Log.d(TAG, "WebView \uc900\ube44 \uc0c1\ud0dc: " + isWebViewReady);
            
            // Before the first finished page the URL is only stored. The WebViewClient installed
            // in setupJavaScriptInterface loads it 500 ms after a page finishes.
            if (!isWebViewReady) {
                // WebView not ready yet: keep the URL and load it later
                pendingDeeplinkUrl = urlToLoad;
                Log.d(TAG, "\u23f3 WebView \uc544\uc9c1 \uc900\ube44 \uc548\ub428 - URL\uc744 pending \uc800\uc7a5: " + urlToLoad);
            } else {
                // WebView ready: load immediately
                Log.d(TAG, "\u2705 WebView \uc900\ube44\ub428 - \uc989\uc2dc \uc774\ub3d9 \uc2dc\ub3c4");
                // The load replaces the current page as a new navigation, so back returns to the
                // page shown before it.
                loadUrlInWebView(urlToLoad);
            }
        } else {
            Log.d(TAG, "\uc54c\ub9bc \ud074\ub9ad\uc774 \uc544\ub2c8\uac70\ub098 from_notification\uc774 false\uc785\ub2c8\ub2e4");
        }
        
        Log.d(TAG, "=== handleDeepLink \uc885\ub8cc ===");
    }
    
    /**
     * Returns true if the URL points to a page of the app's own site.
     */
    private boolean isAppUrl(String url) {
        // Uri.parse does not validate. A relative path or other string without a scheme or host
        // yields null for it and is rejected. Only http and https pass, in any letter case.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device language. The suffix check
        // includes the leading dot, so a subdomain of the site passes. A host that merely ends
        // with the same letters, without the separating dot, fails.
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.equals("market.example") || lowerHost.endsWith(".market.example");
    }
    
    /**
     * Loads a URL in the WebView.
     */
    private void loadUrlInWebView(String url) {
        // Callable from any thread. runOnUiThread runs the block inline when already on the UI
        // thread and posts it otherwise, so the closing log line may print before the load
        // happens.
        Log.d(TAG, "=== loadUrlInWebView \ud638\ucd9c ===");
        Log.d(TAG, "\ub85c\ub4dc\ud560 URL: " + url);
        
        runOnUiThread(() -> {
            try {
                Log.d(TAG, "UI \uc2a4\ub808\ub4dc\uc5d0\uc11c WebView \ucc3e\uae30 \uc2dc\ub3c4");
                // A null WebView or an exception only logs. The URL is dropped, not queued again.
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    Log.d(TAG, "\u2705 WebView \ubc1c\uacac - URL \ub85c\ub4dc \uc2dc\uc791: " + url);
                    webView.loadUrl(url);
                    Log.d(TAG, "\u2705 WebView.loadUrl() \ud638\ucd9c \uc644\ub8cc");
                } else {
                    Log.e(TAG, "\u274c WebView\uac00 null\uc785\ub2c8\ub2e4! URL\uc744 \ub85c\ub4dc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4");
                }
            } catch (Exception e) {
                Log.e(TAG, "\u274c WebView URL \ub85c\ub4dc \uc911 \uc608\uc678 \ubc1c\uc0dd", e);
                e.printStackTrace();
            }
        });
        
        Log.d(TAG, "=== loadUrlInWebView \uc885\ub8cc ===");
    }
    
    /**
     * Registers the JavaScript interface (native features callable from the WebView)
     * and sets a WebViewClient that detects page load completion.
     */
    private void setupJavaScriptInterface() {
        try {
            // Everything runs inside one try, so an exception at any step skips the rest. That
            // includes installing the WebViewClient that isWebViewReady and pending URLs depend
            // on. The client subclasses BridgeWebViewClient, so the bridge's own handling still
            // runs wherever super is called.
            WebView webView = getBridge().getWebView();
            // Pages reach AndroidInterface as window.Android. Its methods are called on a WebView
            // background thread rather than the UI thread, which is why each UI action inside them
            // goes through runOnUiThread.
            if (webView != null) {
                // Register the JavaScript interface
                webView.addJavascriptInterface(new AndroidInterface(), "Android");
                Log.d(TAG, "JavaScript Interface \ub4f1\ub85d \uc644\ub8cc");
                
                // WebView settings
                WebSettings webSettings = webView.getSettings();
                // Enables DOM storage, media playback without a user gesture and database storage.
                // LOAD_DEFAULT leaves caching to the HTTP cache headers.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                webSettings.setDatabaseEnabled(true);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

                // Block mixed content (HTTP resources on HTTPS pages)
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                // Allow file and content access
                webSettings.setAllowFileAccess(true);
                // The setupCookies call that follows repeats the onCreate setup on this WebView
                // and flushes again on every resume.
                webSettings.setAllowContentAccess(true);
                
                // Re-apply cookie settings
                setupCookies();

                Log.d(TAG, "\u2705 WebView \uc124\uc815 \uc644\ub8cc (\uc138\uc158 \uc720\uc9c0 \ud65c\uc131\ud654)");
                
                // WebViewClient: page load detection and URL loading handling, on top of the bridge's own client
                webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
                    // Forwards the request-based callback to the string-based one, so both entry
                    // points follow the same rules.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return shouldOverrideUrlLoading(view, request.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true keeps the WebView from loading the URL. For URLs outside
                        // the app's site the decision comes from the bridge's client, and pages of
                        // the app's own site always stay in the WebView.
                        Log.d(TAG, "\ud83d\udd17 URL \ub85c\ub529 \uc2dc\ub3c4: " + url);
                        
                        // Custom URL scheme (hangohcm://)
                        if (url.startsWith("hangohcm://")) {
                            // Links with the hangohcm scheme are sent out as VIEW intents, so any
                            // activity registered for that scheme receives them.
                            Log.d(TAG, "\ud83c\udfaf \ucee4\uc2a4\ud140 URL \uc2a4\ud0b4 \uac10\uc9c0: " + url);
                            
                            // Handle it through an intent
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // FLAG_ACTIVITY_NEW_TASK is set on this intent before it is started.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                                Log.d(TAG, "\u2705 \ucee4\uc2a4\ud140 URL \uc2a4\ud0b4 \ucc98\ub9ac \uc644\ub8cc");
                            } catch (Exception e) {
                                Log.e(TAG, "\u274c \ucee4\uc2a4\ud140 URL \uc2a4\ud0b4 \ucc98\ub9ac \uc2e4\ud328", e);
                                // Fall back to handleDeepLink
                                Uri uri = Uri.parse(url);
                                // If nothing handles the intent, the URL is passed straight to
                                // handleDeepLink in an intent that carries only this data. Only
                                // the token route can match it, because from_notification is
                                // absent and reads false.
                                Intent directIntent = new Intent();
                                directIntent.setData(uri);
                                handleDeepLink(directIntent);
                            }
                            return true; // not loaded by the WebView
                        }
                        
                        // Pages of the app's own site are handled by the WebView; the bridge opens other sites outside the app
                        return !isAppUrl(url) && super.shouldOverrideUrlLoading(view, url);
                    }
                    
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Runs for every finished page, not only the first. Setting the flag again
                        // has no further effect, and notifyNewSessionToWebView guards itself.
                        super.onPageFinished(view, url);
                        Log.d(TAG, "\u2705 \ud398\uc774\uc9c0 \ub85c\ub4dc \uc644\ub8cc: " + url);
                        
                        // Mark the WebView as ready
                        isWebViewReady = true;

                        // Send the new-session signal (once per activity instance)
                        notifyNewSessionToWebView(view);

                        // Load the pending deep link URL
                        if (pendingDeeplinkUrl != null) {
                            Log.d(TAG, "\ud83d\ude80 Pending URL \ucc98\ub9ac: " + pendingDeeplinkUrl);
                            // The URL is copied and the field cleared before posting, so a page
                            // that finishes during the 500 ms wait cannot load the same URL again.
                            final String urlToLoad = pendingDeeplinkUrl;
                            pendingDeeplinkUrl = null;  // avoid loading it twice
                            
                            // Load after a 500 ms delay
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                // The Handler on the main looper already runs this on the UI
                                // thread, so the runOnUiThread inside loadUrlInWebView executes
                                // inline.
                                loadUrlInWebView(urlToLoad);
                            }, 500);
                        }
                    }
                });
                Log.d(TAG, "WebView \ubbf8\ub514\uc5b4 \uc124\uc815 \uc644\ub8cc (Mixed Content \ucc28\ub2e8)");
                Log.d(TAG, "\u2705 WebViewClient \uc124\uc815 \uc644\ub8cc (\ud398\uc774\uc9c0 \ub85c\ub4dc \uac10\uc9c0)");
            } else {
                Log.e(TAG, "WebView\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4");
            }
        } catch (Exception e) {
            Log.e(TAG, "JavaScript Interface \ub4f1\ub85d \uc2e4\ud328", e);
        }
    }
    
    /**
     * Passes a result to a JavaScript callback in the WebView.
     */
    private void executeJavaScriptCallback(String callbackName, String result) {
        // The callback name and result are inserted verbatim. result must already be a JavaScript
        // expression, here a JSON object literal, and callbackName must be a function the page can
        // reach by that name.
        runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    // For example, callback onLoc with result {"error": "x"} runs onLoc({"error":
                    // "x"});. Passing null as the value callback discards what the script returns.
                    String script = String.format("%s(%s);", callbackName, result);
                    webView.evaluateJavascript(script, null);
                    Log.d(TAG, "JavaScript \ucf5c\ubc31 \uc2e4\ud589: " + callbackName);
                } else {
                    Log.e(TAG, "WebView\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4");
                }
            } catch (Exception e) {
                Log.e(TAG, "JavaScript \ucf5c\ubc31 \uc2e4\ud589 \uc2e4\ud328", e);
            }
        });
    }
    
    /**
     * Token validation and login, done directly in the WebView.
     */
    private void validateTokenAndLogin(String token) {
        // Native code gets no answer back. The loaded page handles the response and completes the
        // login there. Unlike notification URLs, this load does not wait for isWebViewReady.
        Log.d(TAG, "\ud1a0\ud070 \uac80\uc99d \uc2dc\uc791 (WebView\uc5d0\uc11c \uc9c1\uc811 \ub85c\ub4dc)");
        
        // Load the validation URL in the WebView
        runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    // The response is handled by the WebView itself
                    String validateUrl = "https://market.example/member/validate_token.php?token=" + Uri.encode(token);
                    // Uri.encode escapes characters such as & and = in the token, so they cannot
                    // split or extend the query string.
                    Log.d(TAG, "WebView\uc5d0\uc11c \ud1a0\ud070 \uac80\uc99d URL \ub85c\ub4dc");
                    webView.loadUrl(validateUrl);
                    Log.d(TAG, "\ud1a0\ud070 \uac80\uc99d \uc694\uccad \uc644\ub8cc");
                } else {
                    Log.e(TAG, "WebView\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4");
                }
            } catch (Exception e) {
                Log.e(TAG, "\ud1a0\ud070 \uac80\uc99d \uc911 \uc624\ub958 \ubc1c\uc0dd", e);
            }
        });
    }
    
    /**
     * Fetches the FCM token and keeps it for AndroidInterface.getToken().
     */
    private void requestFCMToken() {
        // The listener runs on the main thread when the task completes. On failure currentToken
        // keeps its previous value and nothing retries in this class.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.e(TAG, "FCM \ud1a0\ud070 \uac00\uc838\uc624\uae30 \uc2e4\ud328", task.getException());
                    return;
                }
                
                String token = task.getResult();
                // Logs at most the first 50 characters. Math.min prevents an out-of-range
                // substring for shorter tokens.
                Log.d(TAG, "FCM \ud1a0\ud070 \ubc1b\uc74c: " + token.substring(0, Math.min(50, token.length())) + "...");
                
                // The token is only stored here; pages read it through AndroidInterface.getToken.
                currentToken = token;
                
                Log.d(TAG, "\ud1a0\ud070 \uc800\uc7a5 \uc644\ub8cc (\uc11c\ubc84 \uc804\uc1a1\uc740 MyFirebaseMessagingService\uc5d0\uc11c \ucc98\ub9ac)");
            });
    }
    
    /**
     * Native Android features callable from JavaScript.
     */
    public class AndroidInterface {
        
        @JavascriptInterface
        public String getToken() {
            Log.d(TAG, "JavaScript\uc5d0\uc11c \ud1a0\ud070 \uc694\uccad");
            // Returns whatever value the completed token task has stored, or the empty string if
            // none has.
            return currentToken;
        }
        
        @JavascriptInterface
        public void getLocationAsync(String callback) {
            // Returns nothing directly. The location or an error object is delivered later by
            // calling the page function named in callback, through executeJavaScriptCallback.
            Log.d(TAG, "JavaScript\uc5d0\uc11c \uc704\uce58 \uc694\uccad (\ucf5c\ubc31: " + callback + ")");
            
            // Only FINE location is checked, so a user who granted only approximate location gets
            // the error callback. No dialog is shown here; pages call requestLocationPermission
            // for that.
            if (ActivityCompat.checkSelfPermission(MainActivity.this, 
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "GPS \uad8c\ud55c \uc5c6\uc74c");
                executeJavaScriptCallback(callback, "{\"error\": \"GPS \uad8c\ud55c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4\"}");
                return;
            }
            
            // A new CancellationTokenSource is created and never cancelled, so the request runs
            // until the location service answers. High-accuracy priority asks for a current fix
            // rather than a cached one.
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, 
                new CancellationTokenSource().getToken())
                .addOnSuccessListener(location -> {
                    // getCurrentLocation can succeed with a null location when no fix is obtained.
                    // That case is sent to the page as an error object, not through the failure
                    // listener.
                    if (location != null) {
                        // Locale.ROOT keeps the decimal separator a dot, so the text stays valid
                        // JSON. %f prints six decimals, so a latitude of 37.5 becomes 37.500000.
                        String locationData = String.format(Locale.ROOT,
                            "{\"latitude\": %f, \"longitude\": %f, \"accuracy\": %f, \"provider\": \"Native GPS\"}",
                            location.getLatitude(), location.getLongitude(), location.getAccuracy()
                        );
                        Log.d(TAG, "\uc704\uce58 \uac00\uc838\uc624\uae30 \uc131\uacf5: " + locationData);
                        executeJavaScriptCallback(callback, locationData);
                    } else {
                        Log.e(TAG, "\uc704\uce58\ub97c \uac00\uc838\uc62c \uc218 \uc5c6\uc74c");
                        executeJavaScriptCallback(callback, "{\"error\": \"\uc704\uce58\ub97c \uac00\uc838\uc62c \uc218 \uc5c6\uc2b5\ub2c8\ub2e4\"}");
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "\uc704\uce58 \uac00\uc838\uc624\uae30 \uc2e4\ud328", e);
                    // Double quotes in the message are backslash-escaped so the error stays one
                    // string literal in the JSON. A null message becomes Unknown error.
                    String errorMsg = e.getMessage() != null ? e.getMessage().replace("\"", "\\\"") : "Unknown error";
                    executeJavaScriptCallback(callback, "{\"error\": \"" + errorMsg + "\"}");
                });
        }
        
        @JavascriptInterface
        public boolean hasLocationPermission() {
            // Uses the same FINE-only test as getLocationAsync, so a true result here means
            // getLocationAsync will request a location.
            boolean hasPermission = ActivityCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "GPS \uad8c\ud55c \uc0c1\ud0dc: " + (hasPermission ? "\ud5c8\uc6a9\ub428" : "\uac70\ubd80\ub428"));
            return hasPermission;
        }
        
        @JavascriptInterface
        public void requestLocationPermission() {
            Log.d(TAG, "JavaScript\uc5d0\uc11c GPS \uad8c\ud55c \uc694\uccad");
            // Unlike requestPermissions, this path is not guarded by permissionRequested, so each
            // call asks again. Once the system stops prompting after repeated denials,
            // openAppSettings is what remains for the user. The outcome only reaches
            // onRequestPermissionsResult, which logs it.
            runOnUiThread(() -> {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, PERMISSION_REQUEST_CODE);
                Log.d(TAG, "\uc2dc\uc2a4\ud15c GPS \uad8c\ud55c \ub2e4\uc774\uc5bc\ub85c\uadf8 \ud45c\uc2dc\ub428");
            });
        }
        
        @JavascriptInterface
        public void openAppSettings() {
            Log.d(TAG, "JavaScript\uc5d0\uc11c \uc571 \uc124\uc815 \uc5f4\uae30 \uc694\uccad");
            runOnUiThread(() -> {
                try {
                    // Opens this app's system details screen, addressed by a package: URI built
                    // from getPackageName().
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.d(TAG, "\uc571 \uc124\uc815 \ud654\uba74 \uc5f4\ub9bc");
                } catch (Exception e) {
                    Log.e(TAG, "\uc571 \uc124\uc815 \ud654\uba74 \uc5f4\uae30 \uc2e4\ud328", e);
                }
            });
        }
        
        /**
         * Opens a URL in an external browser.
         * 
         * @param url the URL to open
         */
        @JavascriptInterface
        public void openExternalBrowser(String url) {
            Log.d(TAG, "JavaScript\uc5d0\uc11c \uc678\ubd80 \ube0c\ub77c\uc6b0\uc800 \uc5f4\uae30 \uc694\uccad: " + url);
            runOnUiThread(() -> {
                try {
                    // Any string is handed to whichever app handles ACTION_VIEW for it. When no
                    // app handles the URI, ActivityNotFoundException is thrown, caught and only
                    // logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Log.d(TAG, "\u2705 \uc678\ubd80 \ube0c\ub77c\uc6b0\uc800\uc5d0\uc11c URL \uc5f4\ub9bc: " + url);
                } catch (Exception e) {
                    Log.e(TAG, "\u274c \uc678\ubd80 \ube0c\ub77c\uc6b0\uc800 \uc5f4\uae30 \uc2e4\ud328", e);
                }
            });
        }
        
        /**
         * Shows the Android native share sheet.
         * 
         * @param title share title
         * @param text share text
         * @param url share URL
         */
        @JavascriptInterface
        public void share(String title, String text, String url) {
            Log.d(TAG, "JavaScript\uc5d0\uc11c \ub124\uc774\ud2f0\ube0c \uacf5\uc720 \uc694\uccad");
            Log.d(TAG, "  - title: " + title);
            Log.d(TAG, "  - text: " + text);
            Log.d(TAG, "  - url: " + url);
            
            runOnUiThread(() -> {
                try {
                    // Build the share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Shares plain text made of the text and the url joined by a newline. String
                    // concatenation turns a null argument into the word null in the shared text.
                    shareIntent.setType("text/plain");
                    
                    // Shared text is text + url
                    String shareText = text + "\n" + url;
                    
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    
                    // App chooser
                    Intent chooser = Intent.createChooser(shareIntent, title);
                    // The title serves both as the subject extra and as the chooser heading. The
                    // NEW_TASK flag is set on the chooser intent, because that is the one actually
                    // started.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    // Show the share sheet
                    startActivity(chooser);
                    Log.d(TAG, "\u2705 Android \ub124\uc774\ud2f0\ube0c \uacf5\uc720 \uc2dc\ud2b8 \ud45c\uc2dc\ub428");
                } catch (Exception e) {
                    Log.e(TAG, "\u274c \ub124\uc774\ud2f0\ube0c \uacf5\uc720 \uc2e4\ud328", e);
                }
            });
        }
    }
    
    /**
     * Back button handling: goes back in the WebView if it has history,
     * otherwise falls back to the default behaviour (closing the app).
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "===== \ub4a4\ub85c\uac00\uae30 \ubc84\ud2bc \ud074\ub9ad\ub428 =====");
        
        try {
            // WebView history is used first. Only when there is no earlier entry does super run,
            // which finishes the activity under default handling. A null WebView or an exception
            // also falls back to super.
            WebView webView = getBridge().getWebView();
            
            if (webView != null) {
                Log.d(TAG, "WebView \ubc1c\uacac");
                boolean canGoBack = webView.canGoBack();
                String currentUrl = webView.getUrl();
                
                Log.d(TAG, "\ud604\uc7ac URL: " + currentUrl);
                Log.d(TAG, "\ub4a4\ub85c\uac00\uae30 \uac00\ub2a5: " + canGoBack);
                
                // canGoBack reflects the WebView's own history, so pages loaded through
                // loadUrlInWebView or validateTokenAndLogin count as entries too.
                if (canGoBack) {
                    Log.d(TAG, "WebView \ub4a4\ub85c\uac00\uae30 \uc2e4\ud589");
                    webView.goBack();
                } else {
                    Log.d(TAG, "\ud788\uc2a4\ud1a0\ub9ac \uc5c6\uc74c - \uae30\ubcf8 \ub4a4\ub85c\uac00\uae30 \ub3d9\uc791 (\uc571 \uc885\ub8cc)");
                    super.onBackPressed();
                }
            } else {
                Log.e(TAG, "WebView\uac00 null - \uae30\ubcf8 \ub4a4\ub85c\uac00\uae30 \ub3d9\uc791");
                super.onBackPressed();
            }
        } catch (Exception e) {
            Log.e(TAG, "\ub4a4\ub85c\uac00\uae30 \ucc98\ub9ac \uc911 \uc624\ub958 \ubc1c\uc0dd", e);
            super.onBackPressed();
        }
        
        Log.d(TAG, "===== \ub4a4\ub85c\uac00\uae30 \ucc98\ub9ac \uc644\ub8cc =====");
    }

    /**
     * Configures WebView cookies so the login is kept.
     */
    private void setupCookies() {
        try {
            Log.d(TAG, "\ud83c\udf6a \ucfe0\ud0a4 \uc124\uc815 \uc2dc\uc791...");

            // CookieManager is a process-wide singleton, so accepting cookies applies to every
            // WebView in the app. Third-party acceptance is set per WebView and needs the bridge's
            // instance.
            CookieManager cookieManager = CookieManager.getInstance();

            // Accept cookies
            cookieManager.setAcceptCookie(true);
            Log.d(TAG, "  - \ucfe0\ud0a4 \ud5c8\uc6a9: true");

            // Accept third-party cookies for the bridge WebView
            WebView webView = getBridge().getWebView();
            // The third-party setting is skipped when the WebView is null.
            // setupJavaScriptInterface calls this method again on each resume.
            if (webView != null) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                Log.d(TAG, "  - \uc11c\ub4dc\ud30c\ud2f0 \ucfe0\ud0a4 \ud5c8\uc6a9: true");
            }

            // Persist cookies to disk immediately
            cookieManager.flush();
            // The flush before this log blocks until the cookie store is written, the same as in
            // saveCookies.
            Log.d(TAG, "  - \ucfe0\ud0a4 \ub514\uc2a4\ud06c \uc800\uc7a5 \uc644\ub8cc (flush)");

            Log.d(TAG, "\u2705 \ucfe0\ud0a4 \uc124\uc815 \uc644\ub8cc - \uc790\ub3d9 \ub85c\uadf8\uc778 \uc720\uc9c0\ub428");

        } catch (Exception e) {
            Log.e(TAG, "\u274c \ucfe0\ud0a4 \uc124\uc815 \uc2e4\ud328", e);
            e.printStackTrace();
        }
    }

    /**
     * Sends a new-session signal to the WebView so the page can reset its GPS modal flag.
     */
    private void notifyNewSessionToWebView(WebView view) {
        // Send only once
        if (newSessionNotified) {
            return;
        }

        // The flag is set before the script runs, so a failed evaluation is not retried on later
        // pages.
        newSessionNotified = true;
        Log.d(TAG, "\u2b50 \uc0c8 \uc138\uc158 \uc2e0\ud638 \uc804\uc1a1 \uc2dc\uc791");

        try {
            // Calls GPSPermissionManager.startNewSession() if the page defines it
            String script =
                "javascript:(function() {" +
                "if (window.GPSPermissionManager && typeof window.GPSPermissionManager.startNewSession === 'function') {" +
                "window.GPSPermissionManager.startNewSession();" +
                "console.log('[Android Native] \uc0c8 \uc571 \uc138\uc158 \uc2dc\uc791 - GPS \ubaa8\ub2ec \ud50c\ub798\uadf8 \ucd08\uae30\ud654\ub428');" +
                "}" +
                "})();";

            // evaluateJavascript runs the source directly; the javascript: prefix is read as a
            // statement label, not a URL scheme. Pages that do not define
            // GPSPermissionManager.startNewSession run nothing, and the single signal of this
            // instance is then used up. The value callback only logs.
            view.evaluateJavascript(script, value -> {
                Log.d(TAG, "\u2705 \uc0c8 \uc138\uc158 \uc2e0\ud638 \uc804\uc1a1 \uc644\ub8cc");
            });

        } catch (Exception e) {
            Log.e(TAG, "\u274c \uc0c8 \uc138\uc158 \uc2e0\ud638 \uc804\uc1a1 \uc2e4\ud328", e);
        }
    }
}
