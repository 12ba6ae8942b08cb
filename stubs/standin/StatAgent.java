/*
 * Stand-in for the host's analytics SDK: it logs each event (tag "StatAgent") instead of sending it,
 * and derives the m2 device id (a name-based UUID in hex) from the device's Android id, model and brand.
 */
package standin;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.UUID;

public class StatAgent {
    public static final String TAG = "StatAgent";

    /** Logs "id key=value ... count=N", the keys sorted. */
    public static void onEvent(Context context, String id, Bundle attrs, int count) {
        StringBuilder line = new StringBuilder(id);
        for (String key : new TreeSet<>(attrs.keySet())) {
            line.append(' ').append(key).append('=').append(attrs.get(key));
        }
        Log.i(TAG, line.append(" count=").append(count).toString());
    }

    public static String getM2(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.MODEL + Build.BRAND;
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
