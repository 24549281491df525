/*
 * Tests of SdkInitManager's init life cycle. Success is reported as 0 through the main looper and
 * failure as -1; a null context is ignored; calls queued before readiness are replayed afterwards.
 * Each test first drops the singleton through its private instance field. Tests that carry
 * instrumentedPackages keep the native library load from really running; the last test omits it,
 * so there the load runs and fails.
 */
package sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.flyplay.a.InitSdkCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SdkInitManagerTest {
    /**
     * The Robolectric application context; after init, getContext returns this same object.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<Object>();
    private final InitSdkCallback callback = new InitSdkCallback() {
        @Override
        public void onResult(int code, String message) {
            results.add(code);
            results.add(message);
        }
    };

    @Before
    public void freshManager() throws Exception {
        Field instance = SdkInitManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void init(String pkg) {
        SdkInitManager.getInstance().init(context, pkg, callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(instrumentedPackages = "sdk.init")
    public void initReachesReadyAndAnswersZeroOnTheMainLooper() {
        SdkInitManager.getInstance().init(context, context.getPackageName(), callback);
        // Nothing is heard until the main looper runs, so the callback is not called from within
        // init itself.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.get(0));
        assertTrue(SdkInitManager.getInstance().isReady());
        assertEquals(context, SdkInitManager.getInstance().getContext());
        assertEquals(context.getPackageName(), SdkInitManager.getInstance().getPackageName());

        results.clear();
        // A second init after a success answers 0 again, and the manager stays ready.
        init(context.getPackageName());
        assertEquals(0, results.get(0));
        assertTrue(SdkInitManager.getInstance().isReady());
    }

    @Test
    @Config(instrumentedPackages = "sdk.init")
    public void failedRunsEndInFailedAfterTheThird() {
        // An empty package name fails the run with -1 and leaves the manager not ready.
        init("");
        assertEquals(-1, results.get(0));
        assertFalse(SdkInitManager.getInstance().isReady());
        init("");
        init("");
        results.clear();
        // After three failed runs, even a valid package name is answered with -1 and "already
        // failed".
        init(context.getPackageName());
        assertEquals(-1, results.get(0));
        assertEquals("already failed", results.get(1));
        assertFalse(SdkInitManager.getInstance().isReady());
    }

    @Test
    @Config(instrumentedPackages = "sdk.init")
    public void nullContextIsIgnored() {
        // With a null context, no callback fires at all, not even a failure.
        SdkInitManager.getInstance().init(null, context.getPackageName(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertFalse(SdkInitManager.getInstance().isReady());
    }

    @Test
    @Config(instrumentedPackages = "sdk.init")
    public void queuedCallIsReplayedOnceReady() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                results.add(msg.what);
                return true;
            }
        });
        // While the SDK is not ready, dispatchCall with true returns null and holds the call; the
        // handler hears nothing yet.
        assertEquals(null, SdkInitManager.getInstance().dispatchCall(new Object[]{200030, handler}, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        // Init makes the manager ready, and the held call is then replayed; its reply reaches the
        // handler with what set to the call code.
        SdkInitManager.getInstance().init(context, context.getPackageName(), null);
        // The replay runs on a thread of its own.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop stops at the first reply or after at most 100 waits of 50 ms, five seconds in
        // all, idling each time so the reply posted from the replay thread is handled.
        assertEquals(200030, results.get(0));
    }

    // Without instrumentedPackages, System.loadLibrary really runs and finds no librctlsr.
    @Test
    public void missingNativeLibraryFailsTheRun() {
        // With the load not shadowed, init fails with -1 and "failed".
        init(context.getPackageName());
        assertEquals(-1, results.get(0));
        assertEquals("failed", results.get(1));
        results.clear();
        // A run after that failure still answers -1, and the manager stays not ready.
        init(context.getPackageName());
        assertEquals(-1, results.get(0));
        assertFalse(SdkInitManager.getInstance().isReady());
    }
}
