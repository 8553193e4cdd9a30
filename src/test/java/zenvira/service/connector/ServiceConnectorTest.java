/*
 * Tests ServiceConnector's lookup by service name. Asked for "zenvira.mcu" before that service
 * exists, it returns null and keeps retrying on its own thread. Once McuStandIn is installed, the
 * next retry connects with reconnect false. After the bound binder's death recipient fires, it
 * reports disconnected and then connects again with reconnect true. runConnectorRetries moves
 * those retries forward by advancing the connector threads' loopers.
 */
package zenvira.service.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.service.connector.callback.ConnectionCallback;
import standin.McuStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {
    @Test
    public void findsServiceByNameOnceItAppearsAndReconnectsAfterDeath() {
        List<String> heard = new ArrayList<>();
        // An array, so the callback can hand the bound binder back to the test.
        IBinder[] bound = new IBinder[1];
        ServiceConnector connector = new ServiceConnector(null);
        assertNull(connector.getServiceByName("zenvira.mcu", new ConnectionCallback() {
            public void onConnected(IBinder binder, boolean reconnect) {
                bound[0] = binder;
                heard.add("connected " + reconnect);
            }

            public void onDisconnected() {
                heard.add("disconnected");
            }
        }));
        McuStandIn.install();
        // The lookup only sees the new service on a retry, so the retries have to run before
        // bound[0] is set.
        runConnectorRetries();
        ((ShadowBinder) Shadow.extract(bound[0])).getDeathRecipients().get(0).binderDied();
        // Runs the retry that looks the service up again after the death.
        runConnectorRetries();
        assertEquals(Arrays.asList("connected false", "disconnected", "connected true"), heard);
    }

    /** Runs the retries that every ServiceConnector has pending on its thread. */
    public static void runConnectorRetries() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live threads named "zh_service_connector" are advanced by 2 s; loopers of
            // threads that have ended are skipped.
            if (looper.getThread().isAlive() && "zh_service_connector".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofSeconds(2));
            }
        }
    }
}
