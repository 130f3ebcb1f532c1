/*
 * Stand-in for Firebase's FirebaseInstanceId: the device token comes from the FirebaseMessaging
 * stand-in.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // This task is already complete, whereas the SDK's task finishes later.
        return Task.forResult(new InstanceIdResult(FirebaseMessaging.getInstance().getToken().getResult()));
    }
}
