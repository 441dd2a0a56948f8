package example.adserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Bounded waits for the SDK's threads and the stand-in ad server. */
public final class Await {
    /** Polls for up to ten seconds, running the main looper's messages between polls. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The first report of this type that the stand-in received after the first `since` requests. */
    public static AdServer.Request report(String type, int since) throws InterruptedException {
        AdServer.Request[] found = new AdServer.Request[1];
        until(() -> {
            List<AdServer.Request> all = AdServer.requests();
            for (AdServer.Request r : all.subList(since, all.size())) {
                if (type.equals(r.fields.get("type"))) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
