/*
 * Robolectric tests of PayManager over NativeBridge's catalogue and billing. They cover listing
 * and fetching items, paying with and without extra JSON, refusal codes, and queries held until
 * the SDK is ready. Each test first resets both singletons through their private instance fields.
 * All answers arrive through the main looper, so a test idles it before reading the shared heard
 * list. Instrumenting sdk.init keeps SdkInitManager's native library load from really running.
 */
package app.pay.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flyplay.a.GamePayApi.GetPayItemCallback;
import com.flyplay.a.GamePayApi.ListPayItemsCallback;
import com.flyplay.a.GamePayApi.PayCallback;
import com.flyplay.a.GamePayApi.PayCallbackEx;
import com.flyplay.a.GamePayItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.bridge.api.NativeBridge;
import sdk.init.SdkInitManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sdk.init")
public class PayManagerTest {
    /**
     * Every callback below appends to this one list, so a test reads the answers in arrival order:
     * Integer codes, the markers "began", "trx" or "no trx", item lists, and single items
     * including null.
     */
    private final List<Object> heard = new ArrayList<Object>();
    private Activity activity;

    private final PayCallbackEx payCallback = new PayCallbackEx() {
        @Override
        public void onResult(int code, String message) {
            heard.add(code);
        }

        @Override
        public void onPaymentBegan() {
            heard.add("began");
        }

        @Override
        public void onPaymentTRX(String trxId) {
            // Reduces the transaction id to a fixed marker, because NativeBridge makes a fresh
            // random id for each payment and no assertion could match it.
            heard.add(trxId.isEmpty() ? "no trx" : "trx");
        }
    };
    private final ListPayItemsCallback listCallback = new ListPayItemsCallback() {
        @Override
        public void onResult(List<GamePayItem> items) {
            heard.add(items);
        }
    };
    private final GetPayItemCallback itemCallback = new GetPayItemCallback() {
        @Override
        public void onResult(GamePayItem item) {
            heard.add(item);
        }
    };

    @Before
    public void fresh() throws Exception {
        // Both singletons are dropped so that readiness, and PayManager's refusal of a second
        // payment that comes too soon, never carry over from an earlier test.
        clear(SdkInitManager.class);
        clear(PayManager.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void unpaid() {
        // The paid flag is static in NativeBridge and would otherwise leak into later tests.
        NativeBridge.setPaid(false);
    }

    private static void clear(Class<?> singleton) throws Exception {
        // If the class has no field named instance, getDeclaredField throws NoSuchFieldException
        // and the test fails in setup.
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initSdk() {
        // The callback is null, so the init result goes unheard; idling runs the posted result,
        // and the SDK is ready before the test goes on.
        SdkInitManager.getInstance().init(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageName(), null);
        idle();
    }

    private List<Object> pay(String itemId, String extra) {
        // Cleared first so that the list returned holds only this payment's answers. It is the
        // shared list itself, so a later pay call empties what an earlier one returned.
        heard.clear();
        PayManager.getInstance().payWithExtra(activity, itemId, extra, payCallback);
        idle();
        return heard;
    }

    @Test
    public void listsTheCatalogueWithEachFieldAsText() {
        initSdk();
        PayManager.getInstance().queryPayItems(listCallback);
        idle();
        List<?> items = (List<?>) heard.get(0);
        // Three is the number of entries in the catalogue file NativeBridge reads at each call.
        // Every field arrives as a String, which is why the price is "0.99".
        assertEquals(3, items.size());
        GamePayItem first = (GamePayItem) items.get(0);
        assertEquals("coins_100", first.get("id"));
        assertEquals("0.99", first.get("price"));
    }

    @Test
    public void getsOneItemAndNullForAnUnknownId() {
        initSdk();
        PayManager.getInstance().queryItem("no_ads", itemCallback);
        PayManager.getInstance().queryItem("missing", itemCallback);
        idle();
        assertEquals("Remove ads", ((GamePayItem) heard.get(0)).get("name"));
        // An unknown id is still answered, with null, so the two queries give two entries in
        // order.
        assertNull(heard.get(1));
    }

    @Test
    public void payBeginsGetsATransactionAndAnswersUnpaidUnlessSetPaid() throws Exception {
        initSdk();
        // A found item gives began, then the transaction marker, then the result. With the paid
        // flag off, the result is UNPAID and a toast shows string-table entry 17.
        assertEquals(Arrays.<Object>asList("began", "trx", NativeBridge.UNPAID), pay("coins_100", null));
        assertEquals(NativeBridge.mrr(17), ShadowToast.getTextOfLatestToast());

        // PayManager is reset so that this second payment is not refused for coming too soon after
        // the first.
        clear(PayManager.class);
        NativeBridge.setPaid(true);
        assertEquals(Arrays.<Object>asList("began", "trx", 0), pay("coins_100", null));
    }

    @Test
    public void payWithExtraDropsExtraThatIsNotJsonAndTheItemIdWins() throws Exception {
        initSdk();
        // Extra that is not JSON is dropped and the payment goes on; index 2 is the result that
        // follows began and trx.
        assertEquals(NativeBridge.UNPAID, pay("coins_550", "not json").get(2));
        clear(PayManager.class);
        // The extra names the missing item under key mrr(19), yet coins_550 is still paid for, so
        // the item id argument takes precedence over that key.
        assertEquals(NativeBridge.UNPAID, pay("coins_550", "{\"" + NativeBridge.mrr(19) + "\":\"missing\"}").get(2));
        clear(PayManager.class);
        // An unknown item gets UNKNOWN_ITEM alone, with no began or transaction step.
        assertEquals(Arrays.<Object>asList(NativeBridge.UNKNOWN_ITEM), pay("missing", "{}"));
    }

    @Test
    public void payIsRefusedBeforeInitAndWithinTenSecondsOfTheLast() {
        // Before init the answer is -2001 alone. A second payment straight after the first is
        // refused with -1001 alone.
        assertEquals(Arrays.<Object>asList(-2001), pay("coins_100", null));
        initSdk();
        pay("coins_100", null);
        assertEquals(Arrays.<Object>asList(-1001), pay("coins_100", null));
    }

    @Test
    public void plainPayCallbackHearsOnlyTheResult() {
        initSdk();
        final List<Integer> codes = new ArrayList<Integer>();
        PayManager.getInstance().pay(activity, "coins_100", new PayCallback() {
            @Override
            public void onResult(int code, String message) {
                codes.add(code);
            }
        });
        idle();
        assertEquals(Arrays.asList(NativeBridge.UNPAID), codes);
    }

    @Test
    public void queriesMadeBeforeInitAreDeliveredOnceReady() {
        PayManager.getInstance().queryPayItems(listCallback);
        PayManager.getInstance().queryItem("coins_100", itemCallback);
        idle();
        assertTrue(heard.isEmpty());
        initSdk();
        // Two seconds of looper time are enough for the held queries to be retried and answered
        // now that init has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ((List<?>) heard.get(0)).size());
        assertEquals("100 coins", ((GamePayItem) heard.get(1)).get("name"));
    }

    @Test
    public void queriesGiveUpWhenTheSdkNeverGetsReady() {
        PayManager.getInstance().queryPayItems(listCallback);
        PayManager.getInstance().queryItem("coins_100", itemCallback);
        // After 56 seconds without readiness nothing has arrived. By 58 seconds both queries have
        // given up with an empty list and a null item, so the limit lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.<Object>asList(new ArrayList<GamePayItem>(), null), heard);
    }
}
