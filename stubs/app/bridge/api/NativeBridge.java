package app.bridge.api;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the closed native core librctlsr, which cannot be had here. It keeps the core's
 * surface as the Java layer calls it, and does the core's work in plain Java.
 */
public class NativeBridge {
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

    public Object invokeCall(Object[] args) {
        return null;
    }
}
