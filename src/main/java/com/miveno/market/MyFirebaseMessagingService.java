/*
 * Handles Firebase Cloud Messaging events for the app. When a new registration token arrives, a
 * background thread posts it to a server as JSON, along with a guest ID and the device model. When
 * a data message arrives, its title, body, url and badge fields become a system notification whose
 * tap reopens MainActivity with those values as extras. onCreate registers the channel that
 * showNotification later posts to, so on Android 8+ the channel exists before any notification is
 * built.
 */
package com.miveno.market;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Miveno Firebase Cloud Messaging Service
 * - FCM 토큰을 Miveno 서버로 전송
 * - 푸시 메시지를 수신하여 시스템 알림으로 표시
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MivenoFCMService";
    /**
     * Both createNotificationChannel and the notification builder use this ID; on Android 8+ a
     * notification posted to an unregistered channel ID is not shown.
     */
    private static final String CHANNEL_ID = "miveno_push_channel";
    // The system property "miveno.server.url" points the app at another server, such as the stub in stubs/.
    private static final String SERVER_URL = System.getProperty("miveno.server.url", "https://market-site.example/push/save_token.php");
    
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    /**
     * 새 FCM 토큰이 생성되거나 변경될 때 호출
     * 이 메소드에서 토큰을 Miveno 서버로 전송
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Only the first 50 characters are logged, and Math.min keeps substring in range for
        // shorter tokens; for example, a 30-character token is logged whole, followed by "...".
        Log.d(TAG, "새 FCM 토큰 받음: " + token.substring(0, Math.min(50, token.length())) + "...");
        // Returns at once, because the upload runs on its own thread.
        sendTokenToServer(token);
    }

    /**
     * 푸시 메시지를 수신했을 때 호출
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        
        Log.d(TAG, "푸시 메시지 수신: " + remoteMessage.getData());
        
        // Every field starts empty or zero, so a message missing any key still produces a
        // notification, with blank text and no deep link.
        String title = "";
        String body = "";
        String url = "";
        int badge = 0;
        
        // Extract title and body from data
        if (remoteMessage.getData().containsKey("title")) {
            title = remoteMessage.getData().get("title");
        }
        if (remoteMessage.getData().containsKey("body")) {
            body = remoteMessage.getData().get("body");
        }
        
        Log.d(TAG, "제목: " + title);
        Log.d(TAG, "내용: " + body);
        
        // Check if message contains URL data
        if (remoteMessage.getData().containsKey("url")) {
            url = remoteMessage.getData().get("url");
            Log.d(TAG, "URL: " + url);
        }
        
        // Check if message contains badge data
        if (remoteMessage.getData().containsKey("badge")) {
            // Badge text that is not a whole number, such as "3a" or "", falls back to 0 instead
            // of throwing out of the callback; "5" gives 5.
            try {
                badge = Integer.parseInt(remoteMessage.getData().get("badge"));
                Log.d(TAG, "뱃지: " + badge);
            } catch (NumberFormatException e) {
                badge = 0;
            }
        }

        // URL이 없거나 null/empty인 경우 badge 기반으로 기본 URL 설정
        if ((url == null || url.isEmpty()) && badge > 0) {
            // Applies only when the url is empty and the badge is positive: badge "2" with no url
            // opens my-page on tap, while badge 0 leaves url empty so no deeplink extra is added.
            url = "https://market-site.example/shop/mypage.php"; // 기본값: 마이페이지
            Log.d(TAG, "URL 없음 + 뱃지 있음 (" + badge + ") → 마이페이지로 이동");
        }
        
        showNotification(title, body, url, badge);
    }

    /**
     * Create notification channel (Android 8.0+)
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O); on older devices the builder ignores
        // the channel ID and nothing needs registering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Miveno 푸시 알림";
            String description = "Miveno 앱의 푸시 알림 채널";
            // High importance lets notifications on this channel play sound and appear as
            // heads-up.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            
            Log.d(TAG, "알림 채널 생성 완료");
        }
    }

    /**
     * Show push notification
     */
    private void showNotification(String title, String body, String url, int badge) {
        try {
            Log.d(TAG, "=== 알림 표시 시작 ===");
            Log.d(TAG, "제목: " + title);
            Log.d(TAG, "내용: " + body);
            Log.d(TAG, "URL: " + url);
            Log.d(TAG, "뱃지: " + badge);

            // Create intent to open MainActivity
            Intent intent = new Intent(this, MainActivity.class);

            // 알림 클릭 전용 action 설정, NEW_TASK | SINGLE_TOP
            intent.setAction("com.miveno.market.NOTIFICATION_CLICK");
            // NEW_TASK is needed because a Service has no task to launch into; SINGLE_TOP delivers
            // the intent to a MainActivity already on top instead of creating a second instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The deeplink extra is left out when url is empty, so MainActivity must treat its
            // absence as no target; badge and from_notification are always added.
            if (url != null && !url.isEmpty()) {
                // Keep exact URL for MainActivity to process
                intent.putExtra("deeplink_url", url);
                Log.d(TAG, "Extra 추가: deeplink_url = " + url);
            }
            intent.putExtra("badge", badge);

            // 푸시 알림 플래그 전달
            intent.putExtra("from_notification", true);

            Log.d(TAG, "Intent 설정 완료:");
            Log.d(TAG, "  - Action: " + intent.getAction());
            Log.d(TAG, "  - Flags: NEW_TASK | SINGLE_TOP");
            Log.d(TAG, "  - Package: " + getPackageName());
            Log.d(TAG, "  - Target: MainActivity.class");

            // Android 12+ (API 31+)에서는 FLAG_MUTABLE, 그 이하에서는 FLAG_IMMUTABLE 사용
            int flags;
            // The mutability flag is chosen by API level; from API 31 the platform requires either
            // MUTABLE or IMMUTABLE to be given explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
                Log.d(TAG, "PendingIntent Flags: CANCEL_CURRENT | MUTABLE (Android 12+)");
            } else {
                flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                Log.d(TAG, "PendingIntent Flags: CANCEL_CURRENT | IMMUTABLE (Android 6-11)");
            }

            // 매번 고유한 requestCode 생성 (시간 기반)
            int requestCode = (int) System.currentTimeMillis();
            Log.d(TAG, "PendingIntent 생성 중... (requestCode: " + requestCode + ")");

            // The cast keeps the low 32 bits of the millisecond clock, so requestCode can be
            // negative; distinct codes keep earlier PendingIntents from matching, and
            // CANCEL_CURRENT replaces any that still match.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode,
                    intent, flags);

            // Returning here means no notification is posted at all rather than one that does
            // nothing when tapped.
            if (pendingIntent == null) {
                Log.e(TAG, "❌ PendingIntent가 null입니다! 알림 클릭이 작동하지 않습니다!");
                return;
            }

            Log.d(TAG, "✅ PendingIntent 생성 완료: " + pendingIntent.toString());

            // Build notification
            Log.d(TAG, "알림 빌더 생성 중...");
            // setAutoCancel dismisses the notification on tap; priority and defaults take effect
            // on pre-O devices, which have no channel importance.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info) // Default icon
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL) // 소리, 진동, 라이트 모두 켜기
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE) // 메시지 카테고리
                    .setContentIntent(pendingIntent);

            Log.d(TAG, "✅ 알림 빌더 설정 완료 - PendingIntent 연결됨");

            // Set badge number if supported
            if (badge > 0) {
                // setNumber is only a count hint for launchers that display one; a badge of zero
                // or below leaves it unset.
                builder.setNumber(badge);
                Log.d(TAG, "뱃지 숫자 설정: " + badge);
            }

            // Show notification
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                Log.e(TAG, "❌ NotificationManager가 null입니다!");
                return;
            }

            // Android 8.0+ 채널 확인
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel lookup only logs; a missing channel does not stop the notify call
                // below.
                NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    Log.e(TAG, "❌ 알림 채널이 생성되지 않았습니다! onCreate()에서 생성 필요");
                } else {
                    Log.d(TAG, "✅ 알림 채널 확인 완료: " + channel.getName());
                }
            }

            // Every message uses this same ID, so each new notification replaces the previous one
            // instead of stacking.
            int notificationId = 100;
            Log.d(TAG, "알림 표시 시도 - ID: " + notificationId);
            notificationManager.notify(notificationId, builder.build());

            Log.d(TAG, "");
            Log.d(TAG, "========================================");
            Log.d(TAG, "✅ 알림 표시 완료!");
            Log.d(TAG, "  - 알림 ID: " + notificationId);
            Log.d(TAG, "  - 제목: " + title);
            Log.d(TAG, "  - PendingIntent: 연결됨");
            Log.d(TAG, "  - 클릭 시 MainActivity 실행 예정");
            Log.d(TAG, "========================================");
            Log.d(TAG, "");
            Log.d(TAG, "=== 알림 표시 종료 ===");

        } catch (Exception e) {
            // Any runtime failure while building or posting is logged and swallowed, so the
            // messaging callback returns normally.
            Log.e(TAG, "❌ 알림 표시 중 오류 발생!", e);
            e.printStackTrace();
        }
    }

    /**
     * Send FCM token to Miveno server
     */
    private void sendTokenToServer(String token) {
        // Network I/O is not allowed on the main thread, so the upload runs on a new unmanaged
        // thread; a failed upload is logged and not retried.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Get device info
                String deviceId = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
                String deviceModel = Build.MODEL;
                String androidVersion = Build.VERSION.RELEASE;

                // Create JSON payload
                JSONObject jsonData = new JSONObject();
                // mb_id is "guest_" plus at most the first 8 characters of ANDROID_ID; for
                // example, "a1b2c3d4e5f6a7b8" gives "guest_a1b2c3d4", and a shorter ID is used
                // whole.
                jsonData.put("mb_id", "guest_" + deviceId.substring(0, Math.min(8, deviceId.length())));
                jsonData.put("token", token);
                jsonData.put("platform", "android");
                jsonData.put("device_name", deviceModel + " Android " + androidVersion);

                Log.d(TAG, "서버로 토큰 전송 시작");

                // Send POST request
                URL url = new URL(SERVER_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // This must be set before getOutputStream so the connection sends a request body.
                conn.setDoOutput(true);

                // try-with-resources closes the stream, completing the body before getResponseCode
                // sends the request and reads the reply.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonData.toString().getBytes("UTF-8"));
                }

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "서버 응답 코드: " + responseCode);

                // Only status 200 counts as success; any other code, 201 or 204 included, is
                // logged as an error.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "토큰 갱신 서버 전송 성공!");
                } else {
                    Log.e(TAG, "서버 응답 오류: " + responseCode);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "토큰 전송 중 오류", e);
            } finally {
                // conn stays null if the failure happens before openConnection, for example while
                // building the JSON, so disconnect is called only on a connection that was opened.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
