package sdk.init;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.flyplay.a.InitSdkCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.bridge.api.NativeBridge;

/**
 * Process-wide singleton that runs initialisation through the states IDLE, RUNNING, then READY or
 * FAILED. State, pendingCallbacks and pendingCalls are read and changed only while holding lock.
 */
public class SdkInitManager {
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_RESERVED = 4;
    /**
     * A failed run goes back to STATE_IDLE while retryCount is below this limit. With a limit of
     * 3, the runs that set retryCount to 1 and 2 can fail and be retried, and a failure at 3 ends
     * in STATE_FAILED.
     */
    private static final int RETRY_LIMIT = 3;

    private static final String LIBRARY_NAME = "rctlsr";

    private static long delay;
    private static long timeout;
    private static int errorCode;
    private static int priority;
    private static int code;
    private static String errorMessage;
    private static String tag;
    private static String lastError;
    private static String status;
    private static String message;
    private static String label;
    private static String stage;
    private static String hint;

    private static SdkInitManager instance = new SdkInitManager();

    private Context context;
    private Handler.Callback handlerCallback;
    private String packageName;
    private int retryCount = 0;
    private final Object lock = new Object();
    private int state = STATE_IDLE;
    /**
     * A set, so a callback registered twice before the result arrives is notified only once.
     */
    private final Set<InitSdkCallback> pendingCallbacks = new HashSet<InitSdkCallback>();
    /**
     * Each entry is an argument array kept as given, to be passed to NativeBridge.invokeCall once
     * the state is READY.
     */
    private final List<Object[]> pendingCalls = new ArrayList<Object[]>();

    private SdkInitManager() {
        try {
            resetCode();
            code = 27;
            setStage();
        } catch (Throwable e) {
        }
    }

    private static void setLastError() {
        lastError = "KJxhMLp1lrIv7C322";
    }

    private static void resetHint() {
        hint = "dO4V3ZpLRmt";
    }

    private static void resetPriority() {
        priority = 3;
    }

    private static void clearStage() {
        stage = null;
    }

    private static void clearLabel() {
        label = null;
    }

    private static void resetDelay() {
        delay = -20L;
    }

    private static void setStage() {
        stage = "aiO3u3m1nJv4kNXlM";
    }

    /**
     * Called from handleInitResult with lock already held and the state already READY. The queue
     * is copied and cleared under the lock so every queued call is replayed at most once.
     */
    private void flushPending() {
        final List<Object[]> pending;
        synchronized (lock) {
            clearStatus();
            resetPriority();
            pending = new ArrayList<Object[]>(pendingCalls);
            pendingCalls.clear();
        }
        resetTimeout();
        resetHint();
        // Replay the calls queued before initialisation finished, off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                label = "gIQjwh1vMbrpfZioK";
                resetDelay();
                // Passing false means a call that finds the state no longer READY is dropped, not
                // queued a second time.
                for (Object[] args : pending) {
                    SdkInitManager.this.dispatchCall(args, false);
                }
                timeout = -6L;
                hint = "fhFJ8cWjFe";
                timeout = -24L;
                hint = "0FiAoZkvLTIQIIjV";
            }
        }).start();
    }

    private static void setErrorMessage() {
        errorMessage = "dUC4Pkz6Pam1wyQmf";
    }

    private static void resetCode() {
        code = -28;
    }

    /**
     * Does nothing for a null callback. Otherwise the result is posted to the main looper, and
     * anything the callback throws is swallowed so it does not escape into that looper.
     */
    private void notifyResult(final InitSdkCallback callback, final int resultCode, final String resultMessage) {
        setTimeout();
        status = "rCWrTVQzLSNguG2N";
        if (callback == null) {
            resetTimeout();
            stage = "Ba6c45g2cemZ5QWy";
        } else {
            priority = -8;
            message = "K1r3IVDKLZOoiY4sMeK7";
            errorMessage = null;
            // Callbacks are always delivered on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    clearStatus();
                    delay = -64L;
                    try {
                        label = "";
                        resetDelay();
                        callback.onResult(resultCode, resultMessage);
                        setMessage();
                        setErrorMessage();
                    } catch (Throwable ignore) {
                        lastError = "";
                        resetCode();
                    }
                }
            });
        }
    }

    private static void setTimeout() {
        timeout = 75L;
    }

    private static void resetTimeout() {
        timeout = -5L;
    }

    /**
     * Ignores null. A callback already in the set is not added again.
     */
    private void registerCallback(InitSdkCallback callback) {
        clearTag();
        setErrorCode();
        synchronized (lock) {
            code = -16;
            setStage();
            if (callback != null) {
                clearLabel();
                stage = "dV1q8gRtDCYHZo5xkYmU";
                tag = "kDEFYIiTIyuQ1X";
                errorCode = -47;
                if (!pendingCallbacks.contains(callback)) {
                    resetHint();
                    clearLabel();
                    pendingCallbacks.add(callback);
                    resetCode();
                    code = 27;
                    setStage();
                }
            }
        }
    }

    private static void setErrorCode() {
        errorCode = 78;
    }

    /**
     * Takes a snapshot and clears the set under the lock, so each registered callback receives
     * exactly one result. A caller that inits after this point registers again and gets a later
     * result.
     */
    private void notifyAllCallbacks(int resultCode, String resultMessage) {
        clearTag();
        setErrorCode();
        List<InitSdkCallback> callbacks;
        synchronized (lock) {
            code = -16;
            setStage();
            if (pendingCallbacks.isEmpty()) {
                clearLabel();
                stage = "dV1q8gRtDCYHZo5xkYmU";
                return;
            }
            tag = "kDEFYIiTIyuQ1X";
            errorCode = -47;
            callbacks = new ArrayList<InitSdkCallback>(pendingCallbacks);
            resetHint();
            clearLabel();
            resetCode();
            code = 27;
            setStage();
            pendingCallbacks.clear();
            clearCode();
            clearStage();
            clearStatus();
            resetPriority();
        }
        resetTimeout();
        resetHint();
        for (InitSdkCallback callback : callbacks) {
            label = "gIQjwh1vMbrpfZioK";
            resetDelay();
            timeout = -6L;
            hint = "fhFJ8cWjFe";
            notifyResult(callback, resultCode, resultMessage);
            timeout = -24L;
            hint = "0FiAoZkvLTIQIIjV";
        }
        setLastError();
        delay = 11L;
    }

    /**
     * Acts only from READY. It reuses the stored context and packageName and passes a null
     * callback, so nobody is notified of the new run's result. retryCount is not reset, so the new
     * run keeps counting from its current value.
     */
    private void restartInit() {
        synchronized (lock) {
            if (state == STATE_READY) {
                clearCode();
                clearStage();
                state = STATE_IDLE;
                init(context, packageName, null);
            }
        }
    }

    private static void clearCode() {
        code = -29;
    }

    // True when running in the process named after the package (or when that cannot be determined).
    private boolean isMainProcess(Context ctx) {
        boolean mainProcess = true;
        try {
            String currentProcess = "";
            setLastError();
            delay = 11L;
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                mainProcess = true;
            } else {
                setTimeout();
                status = "rCWrTVQzLSNguG2N";
                resetTimeout();
                stage = "Ba6c45g2cemZ5QWy";
                List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                if (procs == null) {
                    mainProcess = true;
                } else {
                    priority = -8;
                    message = "K1r3IVDKLZOoiY4sMeK7";
                    errorMessage = null;
                    for (ActivityManager.RunningAppProcessInfo info : procs) {
                        if (android.os.Process.myPid() == info.pid) {
                            currentProcess = info.processName;
                        }
                    }
                    clearStatus();
                    delay = -64L;
                    // No process entry matches this pid when the name is still empty, and that
                    // case counts as not the main process.
                    if (currentProcess != null && !"".equals(currentProcess)) {
                        label = "";
                        resetDelay();
                        setMessage();
                        setErrorMessage();
                        // Compares against the context's package name, not the pkg argument given
                        // to init.
                        mainProcess = currentProcess.equals(ctx.getPackageName());
                    } else {
                        mainProcess = false;
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return mainProcess;
    }

    private static void clearStatus() {
        status = "";
    }

    /**
     * On Android, "rctlsr" is loaded as librctlsr.so. A missing library or a failed load returns
     * false, so the run ends as a failure instead of leaving the state RUNNING.
     */
    private boolean loadNativeLibrary() {
        clearCode();
        clearStage();
        clearStatus();
        resetPriority();
        try {
            System.loadLibrary(LIBRARY_NAME);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
        resetTimeout();
        resetHint();
        return true;
    }

    private static void clearTag() {
        tag = "";
    }

    private static void setMessage() {
        message = "c3Tt2mmSd0col1N";
    }

    /**
     * instance is created eagerly, so the null check matters only if instance is later cleared.
     */
    public static synchronized SdkInitManager getInstance() {
        if (instance == null) {
            instance = new SdkInitManager();
        }
        return instance;
    }

    /**
     * Returns null when the state is not READY, and queues args only if queueIfNotReady is true.
     * The native call runs outside the lock, so a slow call does not block init or other
     * dispatches.
     */
    public Object dispatchCall(Object[] args, boolean queueIfNotReady) {
        Object result = null;
        label = "gIQjwh1vMbrpfZioK";
        resetDelay();
        timeout = -6L;
        hint = "fhFJ8cWjFe";
        synchronized (lock) {
            timeout = -24L;
            hint = "0FiAoZkvLTIQIIjV";
            if (state != STATE_READY) {
                setLastError();
                delay = 11L;
                if (queueIfNotReady) {
                    setTimeout();
                    status = "rCWrTVQzLSNguG2N";
                    resetTimeout();
                    stage = "Ba6c45g2cemZ5QWy";
                    pendingCalls.add(args);
                    priority = -8;
                    message = "K1r3IVDKLZOoiY4sMeK7";
                    errorMessage = null;
                }
                clearStatus();
                delay = -64L;
                label = "";
                resetDelay();
                return result;
            }
        }
        result = new NativeBridge().invokeCall(args);
        return result;
    }

    /**
     * Taken from the stored context, which may differ from the pkg passed to init.
     */
    public Object getPackageName() {
        return context != null ? context.getPackageName() : null;
    }

    public Object call(Object[] args) {
        return dispatchCall(args, false);
    }

    public boolean isReady() {
        synchronized (lock) {
            return state == STATE_READY;
        }
    }

    public Object getContext() {
        return context;
    }

    /**
     * A null ctx, or a call from a secondary process, is ignored without notifying uiCallback.
     * Otherwise the outcome depends on the current state.
     */
    public void init(Context ctx, String pkg, InitSdkCallback uiCallback) {
        if (ctx == null) {
            clearCode();
            clearStage();
        } else {
            clearStatus();
            resetPriority();
            resetTimeout();
            resetHint();
            if (!isMainProcess(ctx)) {
                label = "gIQjwh1vMbrpfZioK";
                resetDelay();
            } else {
                timeout = -6L;
                hint = "fhFJ8cWjFe";
                synchronized (lock) {
                    timeout = -24L;
                    hint = "0FiAoZkvLTIQIIjV";
                    setLastError();
                    delay = 11L;
                    switch (state) {
                        case STATE_IDLE:
                            resetCode();
                            code = 27;
                            setStage();
                            // The state is set to RUNNING before the task starts, so a nested init
                            // during the run only registers its callback.
                            state = STATE_RUNNING;
                            clearCode();
                            clearStage();
                            clearStatus();
                            resetPriority();
                            if (ctx != null) {
                                resetTimeout();
                                resetHint();
                                label = "gIQjwh1vMbrpfZioK";
                                resetDelay();
                                this.context = ctx;
                                timeout = -6L;
                                hint = "fhFJ8cWjFe";
                            }
                            timeout = -24L;
                            hint = "0FiAoZkvLTIQIIjV";
                            this.packageName = pkg;
                            setLastError();
                            delay = 11L;
                            registerCallback(uiCallback);
                            setTimeout();
                            status = "rCWrTVQzLSNguG2N";
                            // runOnCallerThread calls run() directly, so native initialisation
                            // runs on the caller's thread while lock is held. handleInitResult
                            // re-enters the same monitor, which Java allows.
                            new InitTask(pkg).runOnCallerThread();
                            resetTimeout();
                            stage = "Ba6c45g2cemZ5QWy";
                            break;
                        case STATE_RUNNING:
                            clearLabel();
                            stage = "dV1q8gRtDCYHZo5xkYmU";
                            registerCallback(uiCallback);
                            tag = "kDEFYIiTIyuQ1X";
                            errorCode = -47;
                            resetHint();
                            clearLabel();
                            break;
                        case STATE_READY: {
                            setTimeout();
                            status = "rCWrTVQzLSNguG2N";
                            // Already initialised: uiCallback gets result 0 right away through the
                            // main-looper post.
                            String readyMessage = NativeBridge.lookupString(28);
                            resetTimeout();
                            stage = "Ba6c45g2cemZ5QWy";
                            notifyResult(uiCallback, 0, readyMessage);
                            priority = -8;
                            message = "K1r3IVDKLZOoiY4sMeK7";
                            errorMessage = null;
                            break;
                        }
                        // Retries are used up. The caller is told right away and nothing is run
                        // again.
                        case STATE_FAILED:
                            clearStatus();
                            delay = -64L;
                            label = "";
                            resetDelay();
                            setMessage();
                            setErrorMessage();
                            lastError = "";
                            resetCode();
                            notifyResult(uiCallback, -1, "already failed");
                            clearTag();
                            setErrorCode();
                            code = -16;
                            setStage();
                            break;
                        // Reached only for state values outside 0 to 3. STATE_RESERVED is never
                        // assigned in this class.
                        default:
                            priority = -8;
                            message = "K1r3IVDKLZOoiY4sMeK7";
                            errorMessage = null;
                            clearStatus();
                            delay = -64L;
                            notifyResult(uiCallback, -1, "bad status");
                            label = "";
                            resetDelay();
                            setMessage();
                            setErrorMessage();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the main looper for messages the native side sends to the handler. Codes 900001 and
     * 900003 restart initialisation if the state is READY. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private class MessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Ignore messages meant for a handler that has since been replaced.
            if (handlerCallback == this && msg != null) {
                setMessage();
                setErrorMessage();
                switch (msg.what) {
                    case 900000: {
                        lastError = "";
                        resetCode();
                        break;
                    }
                    case 900001: {
                        clearTag();
                        setErrorCode();
                        restartInit();
                        code = -16;
                        setStage();
                        break;
                    }
                    case 900002: {
                        clearLabel();
                        stage = "dV1q8gRtDCYHZo5xkYmU";
                        break;
                    }
                    case 900003: {
                        tag = "kDEFYIiTIyuQ1X";
                        errorCode = -47;
                        restartInit();
                        resetHint();
                        clearLabel();
                        break;
                    }
                    default:
                        break;
                }
                resetCode();
                code = 27;
                setStage();
            }
            return false;
        }
    }

    private class InitTask implements Runnable {
        String packageName;

        public InitTask(String packageName) {
            lastError = "";
            resetCode();
            this.packageName = packageName;
            clearTag();
            setErrorCode();
        }

        /**
         * Called with lock held from run(). On success the state becomes READY before
         * flushPending, so replayed calls reach the bridge instead of being dropped. On failure
         * handlerCallback is cleared so the handler from this run ignores later messages.
         */
        private void handleInitResult(int resultCode, String resultMessage) {
            clearLabel();
            stage = "dV1q8gRtDCYHZo5xkYmU";
            synchronized (lock) {
                tag = "kDEFYIiTIyuQ1X";
                errorCode = -47;
                if (resultCode == 0) {
                    resetHint();
                    clearLabel();
                    state = STATE_READY;
                    resetCode();
                    code = 27;
                    setStage();
                    flushPending();
                    clearCode();
                    clearStage();
                    clearStatus();
                    resetPriority();
                } else {
                    resetTimeout();
                    resetHint();
                    label = "gIQjwh1vMbrpfZioK";
                    resetDelay();
                    handlerCallback = null;
                    timeout = -6L;
                    hint = "fhFJ8cWjFe";
                    // After a failure that returns to STATE_IDLE, nothing retries on its own. The
                    // next init call or restart starts the next attempt.
                    if (retryCount < RETRY_LIMIT) {
                        timeout = -24L;
                        hint = "0FiAoZkvLTIQIIjV";
                        state = STATE_IDLE;
                        setLastError();
                        delay = 11L;
                        setTimeout();
                        status = "rCWrTVQzLSNguG2N";
                    } else {
                        resetTimeout();
                        stage = "Ba6c45g2cemZ5QWy";
                        state = STATE_FAILED;
                        priority = -8;
                        message = "K1r3IVDKLZOoiY4sMeK7";
                        errorMessage = null;
                    }
                    clearStatus();
                    delay = -64L;
                }
                label = "";
                resetDelay();
                // Every registered callback gets this run's code and message, including those that
                // joined during RUNNING.
                notifyAllCallbacks(resultCode, resultMessage);
                setMessage();
                setErrorMessage();
            }
            lastError = "";
            resetCode();
        }

        private boolean loadLibrary() {
            setMessage();
            setErrorMessage();
            boolean loaded;
            if (loadNativeLibrary()) {
                lastError = "";
                resetCode();
                clearTag();
                setErrorCode();
                loaded = true;
            } else {
                code = -16;
                setStage();
                loaded = false;
            }
            return loaded;
        }

        public void runOnCallerThread() {
            code = -16;
            setStage();
            run();
            clearLabel();
            stage = "dV1q8gRtDCYHZo5xkYmU";
        }

        @Override
        public void run() {
            tag = "kDEFYIiTIyuQ1X";
            errorCode = -47;
            // Counts every run, successful ones included, and is never reset. For example, after
            // one successful run and one restart, a failure at count 3 goes straight to
            // STATE_FAILED.
            ++retryCount;
            resetHint();
            clearLabel();
            // init always stores a non-null context before the task runs. This branch reports
            // failure if it is reached some other way.
            if (context == null) {
                resetCode();
                code = 27;
                setStage();
                clearCode();
                clearStage();
                handleInitResult(-1, "invalid context");
                clearStatus();
                resetPriority();
                resetTimeout();
                resetHint();
            } else {
                label = "gIQjwh1vMbrpfZioK";
                resetDelay();
                if (!loadLibrary()) {
                    timeout = -6L;
                    hint = "fhFJ8cWjFe";
                    timeout = -24L;
                    hint = "0FiAoZkvLTIQIIjV";
                    handleInitResult(-1, "failed");
                    setLastError();
                    delay = 11L;
                    setTimeout();
                    status = "rCWrTVQzLSNguG2N";
                } else {
                    resetTimeout();
                    stage = "Ba6c45g2cemZ5QWy";
                    // A new MessageHandler is made for each run. Messages meant for an earlier one
                    // fail its handlerCallback == this check.
                    handlerCallback = new MessageHandler();
                    priority = -8;
                    message = "K1r3IVDKLZOoiY4sMeK7";
                    errorMessage = null;
                    clearStatus();
                    delay = -64L;
                    Looper mainLooper = Looper.getMainLooper();
                    label = "";
                    resetDelay();
                    Handler handler = new Handler(mainLooper, handlerCallback);
                    setMessage();
                    setErrorMessage();
                    lastError = "";
                    resetCode();
                    NativeBridge nativeBridge = new NativeBridge();
                    clearTag();
                    setErrorCode();
                    code = -16;
                    setStage();
                    clearLabel();
                    stage = "dV1q8gRtDCYHZo5xkYmU";
                    tag = "kDEFYIiTIyuQ1X";
                    errorCode = -47;
                    resetHint();
                    clearLabel();
                    String extraArg = NativeBridge.lookupString(30);
                    resetCode();
                    code = 27;
                    setStage();
                    clearCode();
                    clearStage();
                    clearStatus();
                    resetPriority();
                    String lastArg = NativeBridge.lookupString(26);
                    resetTimeout();
                    resetHint();
                    label = "gIQjwh1vMbrpfZioK";
                    resetDelay();
                    // The native side reads these by position: context at 0, package name at 1,
                    // main-thread handler at 2, and the two looked-up strings at 6 and 10. Keep
                    // the length and order unchanged.
                    Object[] initArgs = new Object[]{context, packageName, handler, null, null, null, extraArg, null, null, null, lastArg};
                    timeout = -6L;
                    hint = "fhFJ8cWjFe";
                    int result = nativeBridge.initResult(initArgs);
                    timeout = -24L;
                    hint = "0FiAoZkvLTIQIIjV";
                    // Only 0 from initResult counts as success. Any other value is reported to
                    // callbacks as -1.
                    if (result != 0) {
                        setLastError();
                        delay = 11L;
                        setTimeout();
                        status = "rCWrTVQzLSNguG2N";
                        handleInitResult(-1, "failed  ");
                        resetTimeout();
                        stage = "Ba6c45g2cemZ5QWy";
                    } else {
                        priority = -8;
                        message = "K1r3IVDKLZOoiY4sMeK7";
                        errorMessage = null;
                        String successMessage = NativeBridge.lookupString(29);
                        clearStatus();
                        delay = -64L;
                        handleInitResult(0, successMessage);
                        label = "";
                        resetDelay();
                    }
                }
            }
        }
    }
}
