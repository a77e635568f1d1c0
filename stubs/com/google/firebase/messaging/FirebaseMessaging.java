/*
 * Stand-in for Firebase Cloud Messaging, a Google service that is not rebuilt here: no push
 * service can be reached, so the token task fails.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public class FirebaseMessaging {
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return new FirebaseMessaging();
    }

    /**
     * Always fails here, unlike Firebase.
     */
    public Task<String> getToken() {
        return Tasks.forException(new IOException("No push service can be reached"));
    }
}
