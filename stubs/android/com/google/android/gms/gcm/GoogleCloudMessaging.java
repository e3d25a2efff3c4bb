// Stand-in for Google Cloud Messaging (push service): register() makes a registration id here, no network.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String register(String... senderIds) throws IOException {
        // There is no main-thread check here, whereas the library's register throws IOException
        // MAIN_THREAD when it is called on the main thread.
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        return "gcm-" + String.join(",", senderIds) + "-" + UUID.randomUUID();
    }
}
