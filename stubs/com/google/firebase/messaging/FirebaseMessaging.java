// Stand-in for Firebase Cloud Messaging's client (Google's server cannot be reached here):
// only the members the app calls. It mints the registration token itself.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The app's registration token, minted on first use as a registration would. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID() + ":" + UUID.randomUUID();
        }
        return Tasks.forResult(token);
    }
}
