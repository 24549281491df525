package app.bridge.api;

import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the closed native core librctlsr, which cannot be had here. It keeps the core's
 * surface as the Java layer calls it, and does the core's work in plain Java.
 */
public class NativeBridge {
    /** The catalogue, read anew at each call, so editing it changes the answers. */
    private static final String CATALOGUE = "stubs/pay-items.json";
    /** As a billing stand-in it answers unpaid, unless a test's own call of setPaid says otherwise. */
    public static final int UNPAID = -3001;
    public static final int UNKNOWN_ITEM = -3002;

    private static volatile boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * The core's hidden string table. The stand-in holds no text for it: each index gets one
     * opaque token, the same under both names.
     */
    public static String mrr(int index) {
        return "t" + index;
    }

    public static String lookupString(int index) {
        return mrr(index);
    }

    /**
     * Reads args by position: the Context at 0, the package name at 1, the main-looper Handler at
     * 2. Returns 0 when all three are there.
     */
    public int initResult(Object[] args) {
        if (args == null || args.length < 3 || !(args[0] instanceof Context) || !(args[2] instanceof Handler)) {
            return 1;
        }
        return args[1] instanceof String && !((String) args[1]).isEmpty() ? 0 : 2;
    }

    /**
     * args[0] is the call code; the answers go to the Handler that ends args. Other codes get no
     * reply.
     */
    public Object invokeCall(Object[] args) {
        try {
            switch ((Integer) args[0]) {
                case 200030: {
                    JSONObject reply = new JSONObject().put(mrr(16), catalogue());
                    ((Handler) args[1]).obtainMessage(200030, reply.toString()).sendToTarget();
                    break;
                }
                case 200020: {
                    JSONObject item = find((String) args[1]);
                    ((Handler) args[2]).obtainMessage(200020, item == null ? null : item.toString()).sendToTarget();
                    break;
                }
                case 200010:
                    pay(args[1], new JSONObject((String) args[2]).optString(mrr(19)), (Handler) args[3]);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    private static void pay(Object activity, String itemId, Handler handler) throws Exception {
        if (find(itemId) == null) {
            handler.obtainMessage(200010, UNKNOWN_ITEM, 0, "unknown item " + itemId).sendToTarget();
            return;
        }
        handler.obtainMessage(200006, activity).sendToTarget();
        handler.obtainMessage(200011).sendToTarget();
        handler.obtainMessage(200012, UUID.randomUUID().toString()).sendToTarget();
        if (paid) {
            handler.obtainMessage(200010, 0, 0, "paid").sendToTarget();
        } else {
            handler.obtainMessage(200010, UNPAID, 0, "not paid: billing stand-in").sendToTarget();
        }
    }

    private static JSONArray catalogue() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
    }

    private static JSONObject find(String itemId) throws Exception {
        JSONArray items = catalogue();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString("id").equals(itemId)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
