/*
 * Walks through the game-facing calls in order: init the SDK, list the catalogue, look up two
 * items, then pay for one, printing every answer instead of asserting it. Each step's answers are
 * posted to the main looper, so the looper is idled before the next step depends on them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.flyplay.a.GamePayApi.GetPayItemCallback;
import com.flyplay.a.GamePayApi.ListPayItemsCallback;
import com.flyplay.a.GamePayApi.PayCallbackEx;
import com.flyplay.a.GamePayItem;
import com.flyplay.a.InitSdkCallback;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.pay.gateway.PayManager;
import sdk.init.SdkInitManager;

/**
 * The game's side of the SDK, in short: init, list, get, pay. Run with
 * mvn -B test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sdk.init")
public class PayExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Init answers through the main looper, so this line prints only once the looper is idled
        // below.
        SdkInitManager.getInstance().init(app, app.getPackageName(), new InitSdkCallback() {
            @Override
            public void onResult(int code, String message) {
                System.out.println("init: " + code);
            }
        });
        // Idling here makes the SDK ready first. Queries made before that would be held and
        // retried rather than answered at once.
        shadowOf(Looper.getMainLooper()).idle();

        PayManager pay = PayManager.getInstance();
        pay.queryPayItems(new ListPayItemsCallback() {
            @Override
            public void onResult(List<GamePayItem> items) {
                System.out.println("items: " + items);
            }
        });
        GetPayItemCallback printItem = new GetPayItemCallback() {
            @Override
            public void onResult(GamePayItem item) {
                System.out.println("item: " + item);
            }
        };
        pay.queryItem("coins_550", printItem);
        // If this id is not in the catalogue, the callback still runs, with a null item.
        pay.queryItem("gems_9999", printItem);
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The result arrives after the began and transaction callbacks. NativeBridge's paid flag
        // is left off, so the code printed is UNPAID.
        pay.pay(activity, "coins_100", new PayCallbackEx() {
            @Override
            public void onPaymentBegan() {
                System.out.println("payment began");
            }

            @Override
            public void onPaymentTRX(String trxId) {
                System.out.println("transaction: " + trxId);
            }

            @Override
            public void onResult(int code, String message) {
                System.out.println("pay: " + code + " " + message);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Prints the text of the latest toast, which the unpaid payment shows.
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
    }
}
