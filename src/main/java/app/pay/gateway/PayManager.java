/*
 * Wraps an external game-payment SDK behind a singleton that starts payments and looks up
 * purchasable items, returning every result through caller callbacks posted on the main thread. A
 * payment checks that the SDK is ready and refuses a second request within 10 seconds. It then
 * builds a JSON request and calls the SDK with a main-looper Handler, whose PayCallbackHandler
 * turns the SDK's reply messages into callback calls. Item queries run as RetryableTask instances
 * that poll SDK readiness and then issue the call. Their handlers parse the JSON reply into
 * GamePayItem objects. The only shared mutable state is lastRequestTime, guarded by the
 * synchronized payWithExtra.
 */
package app.pay.gateway;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.flyplay.a.GamePayApi.GetPayItemCallback;
import com.flyplay.a.GamePayApi.ListPayItemsCallback;
import com.flyplay.a.GamePayApi.PayCallback;
import com.flyplay.a.GamePayApi.PayCallbackEx;
import com.flyplay.a.GamePayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.receiver.ProxyException;
import sdk.init.SdkInitManager;
import app.bridge.api.NativeBridge;

public class PayManager
{
  /**
   * Created eagerly, so the null check in getInstance only matters if this field is ever cleared.
   */
  private static PayManager instance = new PayManager();
  /**
   * Epoch milliseconds of the last accepted payment; starting at 0 means the first payment always
   * passes the 10-second check.
   */
  private long lastRequestTime;
  
  private PayManager()
  {
    this.lastRequestTime = 0L;
  }
  
  /**
   * Returns null when the text is not a JSON object or lacks the expected array: the
   * ProxyExceptions thrown inside land in the outer catch. Bad entries are skipped one by one, so
   * an array of three whose second entry is not an object yields a list of two.
   */
  private List<GamePayItem> parseItemList(String json)
  {
	  List<GamePayItem> items = null;
    try
    {
      JSONObject jsonObject;
      try
      {
        jsonObject = new JSONObject(json);
      }
      catch (Throwable e)
      {
        throw new ProxyException(NativeBridge.mrr(22) + e);
      }
      JSONArray jsonArray = null;
      try
      {
    	  jsonArray = jsonObject.getJSONArray(NativeBridge.mrr(16));

      }
      catch (Throwable e)
      {
        throw new ProxyException(NativeBridge.mrr(24) + e);
      }
      items = new ArrayList<GamePayItem>();
      // Each element has its own try so one malformed entry does not discard the rest.
      for (int i = 0; i < jsonArray.length(); i++)
        try
        {
          GamePayItem item = buildItem(jsonArray.getJSONObject(i));
          if (item != null)
            items.add(item);
        }
        catch (Throwable e)
        {
        }
    }
    catch (Throwable e)
    {
    	items = null;
    }
    return items;
  }
  
  /**
   * Yields null for text that is not a JSON object, so GetPayItemCallback can receive null.
   */
  private GamePayItem parseItem(String json)
  {
	  GamePayItem item = null;
    try
    {
      item = buildItem(new JSONObject(json));
    }
    catch (Throwable e)
    {
    	item = null;
    }
    return item;
  }
  
  /**
   * Copies every top-level key as a string via optString, so numbers or nested objects are stored
   * in their string form; a key that throws is skipped rather than failing the item.
   */
  private GamePayItem buildItem(JSONObject json)
  {
	  GamePayItem item = null;
    try
    {
      item = new GamePayItem();
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        try
        {
          String key = keys.next();
          item.put(key, json.optString(key));
        }
        catch (Throwable e) {}
      }
    }
    catch (Throwable e)
    {
    	item = null;
    }
    return item;
  }
  
  /**
   * Uses extraData as the base object when it parses as a JSON object; null, empty or invalid text
   * falls back to an empty object. The item id is then put under a fixed key, replacing any
   * same-named key from extraData: {"a":1} becomes {"a":1, key: itemId}.
   */
  private String buildRequestJson(String itemId, String extraData)
  {
	  JSONObject requestObject = null;
    try
    {
      if (extraData != null && !"".equals(extraData)) {
        requestObject = new JSONObject(extraData);
      }
    }
    catch (Throwable e) {}
    if (requestObject == null) {
      requestObject = new JSONObject();
    }
    try
    {
      requestObject.put(NativeBridge.mrr(19), itemId);
    }
    catch (Throwable e) {}
    return requestObject.toString();
  }
  
  /**
   * Only PayCallbackEx implementations receive the began and transaction notifications; a plain
   * PayCallback silently skips them.
   */
  private void notifyPaymentBegan(final PayCallback callback)
  {
    if (callback instanceof PayCallbackEx)
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          ((PayCallbackEx)callback).onPaymentBegan();
        }
      });
    }
  }
  
  private void notifyTrx(final PayCallback callback, final String trxId)
  {
    if (callback instanceof PayCallbackEx)
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          ((PayCallbackEx)callback).onPaymentTRX(trxId);
        }
      });
    }
  }
  
  /**
   * Posting to the main looper means callbacks run on the UI thread whatever thread the SDK reply
   * or the caller used.
   */
  private void notifyResult(final PayCallback callback, final int result, final String message)
  {
    if (callback != null)
    {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
              callback.onResult(result, message);
          }
      });
    }
  }
  
  private void deliverItems(final ListPayItemsCallback callback, final List<GamePayItem> items)
  {
    if (callback != null)
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          // A null list, from a parse failure or cancellation, is replaced with an empty list, so
          // list callbacks never see null.
          List<GamePayItem> list = items;
          if (list == null) {
            list = new ArrayList<GamePayItem>();
          }
          callback.onResult(list);
        }
      });
    }
  }
  
  private void deliverItem(final GetPayItemCallback callback, final GamePayItem item)
  {
    if (callback != null)
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          callback.onResult(item);
        }
      });
    }
  }
  
  public static synchronized PayManager getInstance()
  {
    if (instance == null) {
      instance = new PayManager();
    }
    return instance;
  }
  
  public void queryPayItems(ListPayItemsCallback callback)
  {
    // The first attempt runs synchronously on the caller's thread; only retries are posted to the
    // main looper.
    new ItemsQueryTask(callback).run();
  }
  
  public void pay(Activity activity, String itemId, PayCallback callback)
  {
    payWithExtra(activity, itemId, null, callback);
  }
  
  /**
   * Synchronized so the read and update of lastRequestTime cannot interleave between two threads.
   */
  public synchronized void payWithExtra(Activity activity, String itemId, String extraData, PayCallback callback)
  {
    if (!SdkInitManager.getInstance().isReady())
    {
      // Unlike item queries, a payment does not wait for the SDK; it fails at once with -2001.
      notifyResult(callback, -2001, NativeBridge.mrr(25));
      return;
    }
    long now = System.currentTimeMillis();
    // Reject a payment started within 10 seconds of the previous one
    if (now - this.lastRequestTime < 10000L)
    {
      notifyResult(callback, -1001, NativeBridge.mrr(20));
      return;
    }
    // Recorded before the SDK call, so a call that then throws still starts the window: a failure
    // at t=0 followed by a retry at t=5000 gets -1001.
    this.lastRequestTime = now;
    String requestJson = buildRequestJson(itemId, extraData);
    try
    {
      Handler handler = new Handler(Looper.getMainLooper(), new PayCallbackHandler(callback));
      // Argument order is operation code, activity, request JSON and the reply handler.
      SdkInitManager.getInstance().call(new Object[] { 200010, activity, requestJson, handler });
    }
    catch (Throwable e)
    {
      notifyResult(callback, -1, NativeBridge.mrr(18));
    }
  }
  
  public void queryItem(String itemId, GetPayItemCallback callback)
  {
    new ItemQueryTask(itemId, callback).run();
  }
  
  private class ItemQueryHandler
    implements Handler.Callback
  {
    GetPayItemCallback callback;
    
    public ItemQueryHandler(GetPayItemCallback callback)
    {
      this.callback = callback;
    }
    
    /**
     * Codes 200019 and 200020 are handled identically; a non-string payload or unparsable JSON
     * delivers null.
     */
    public boolean handleMessage(Message message)
    {
      boolean handled = true;
      switch (message.what)
      {
      case 200019: 
        if (message.obj instanceof String)
        {
          deliverItem(this.callback, parseItem((String)message.obj));
          break;
        }
        deliverItem(this.callback, null);
        
        break;
      case 200020: 
        if (message.obj instanceof String)
        {
          deliverItem(this.callback, parseItem((String)message.obj));
          break;
        }
        deliverItem(this.callback, null);
        
        break;
      default: 
        // Returning false lets the Handler fall back to its own handleMessage for unknown codes.
        handled = false;
        break;
      }
      return handled;
    }
  }
  
  private class ItemQueryTask
    extends RetryableTask
  {
    private String itemId;
    private GetPayItemCallback callback;
    
    public ItemQueryTask(String itemId, GetPayItemCallback callback)
    {
      this.itemId = itemId;
      this.callback = callback;
    }
    
    protected void execute()
    {
      // A fresh reply handler is built on each execution, bound to this task's callback.
      Handler handler = new Handler(Looper.getMainLooper(), new ItemQueryHandler(this.callback));
      SdkInitManager.getInstance().call(new Object[] { 200020, this.itemId, handler });
    }
    
    /**
     * Called once retries are exhausted, so the caller still gets a single null result.
     */
    protected void onCancel()
    {
      deliverItem(this.callback, null);
    }
  }
  
  private class ItemsQueryTask
    extends RetryableTask
  {
    private ListPayItemsCallback callback;
    
    public ItemsQueryTask(ListPayItemsCallback callback)
    {
      this.callback = callback;
    }
    
    protected void execute()
    {
      Handler sdkHandler = new Handler(Looper.getMainLooper(), new ItemsResultHandler(this.callback));
      
      SdkInitManager.getInstance().call(new Object[] { 200030, sdkHandler });
    }
    
    protected void onCancel()
    {
      deliverItems(this.callback, null);
    }
  }
  
  private class ItemsResultHandler implements Handler.Callback {
      private ListPayItemsCallback callback;
      
      public ItemsResultHandler(ListPayItemsCallback callback) {
          this.callback = callback;
      }
      
      /**
       * Codes 200029, 200030 and 200031 are all treated as a final list result; any other code is
       * left unhandled.
       */
      public boolean handleMessage(Message message) {
          boolean handled = false;
          switch (message.what) {
          case 200029:
              if (message.obj instanceof String) {
                  deliverItems(callback, parseItemList((String)message.obj));
              } else {
                  deliverItems(callback, null);
              }
              handled = true;
              break;
          case 200030:
              if (message.obj instanceof String) {
                  deliverItems(callback, parseItemList((String)message.obj));
              } else {
                  deliverItems(callback, null);
              }
              handled = true;
              break;
          case 200031:
              if (message.obj instanceof String) {
                  deliverItems(callback, parseItemList((String)message.obj));
              } else {
                  deliverItems(callback, null);
              }
              handled = true;
              break;
          default: break;
          }
          return handled;
      }
  }
  
  private class PayCallbackHandler implements Handler.Callback {
      private PayCallback callback;
      
      public PayCallbackHandler(PayCallback callback) {
          this.callback = callback;
      }
      
      /**
       * Codes 200006 to 200009 expect a Context in obj and only show a toast; 200010 carries the
       * final result code in arg1. 200011 marks the start of payment and 200012 carries a
       * transaction id in obj.
       */
      public boolean handleMessage(Message message) {
          switch (message.what) {
          case 200006:
              Toast.makeText((Context)message.obj, NativeBridge.mrr(17), Toast.LENGTH_SHORT).show();
              break;
          case 200007:
              Toast.makeText((Context)message.obj, NativeBridge.mrr(21), Toast.LENGTH_SHORT).show();
              break;
          case 200008:
              Toast.makeText((Context)message.obj, NativeBridge.mrr(17), Toast.LENGTH_SHORT).show();
              break;
          case 200009:
              Toast.makeText((Context)message.obj, NativeBridge.mrr(21), Toast.LENGTH_SHORT).show();
              break;
          case 200010:
              int resultCode = message.arg1;
              String resultMsg;
              try {
                  // A non-string obj raises ClassCastException and falls back to the fixed
                  // message; a null obj passes through as null.
                  resultMsg = (String) message.obj;
              } catch (Throwable ex) {
                  resultMsg = NativeBridge.mrr(23);
              }
              notifyResult(callback, resultCode, resultMsg);
              break;
          case 200011:
              notifyPaymentBegan(callback);
              break;
          case 200012:
              notifyTrx(callback, (String) message.obj);
              break;
          default: return false;
          }
          return false;
      }
  }
  
  // Runs execute() once the SDK is ready, retrying every RETRY_DELAY_MS and
  // calling onCancel() after MAX_RETRIES attempts.
  private abstract class RetryableTask implements Runnable {
      private static final int MAX_RETRIES = 30;
      private static final long RETRY_DELAY_MS = 2000L;
      /**
       * The same task instance is reposted on each retry, so this count accumulates across
       * attempts.
       */
      private int retryCount;
      
      private RetryableTask() {
          retryCount = 0;
      }
      
      @Override
      public final void run() {
          // Counting before the readiness check makes the first run attempt 1. If the SDK never
          // becomes ready, onCancel fires on the 30th run, about 58 seconds later (29 delays of
          // 2000 ms).
          ++retryCount;
          if (!SdkInitManager.getInstance().isReady()) {
              if (retryCount >= MAX_RETRIES) {
                  onCancel();
              } else {
                  new Handler(Looper.getMainLooper()).postDelayed(this, RETRY_DELAY_MS);
              }
              return;
          }
          // Runs at most once per task: after execute the task is not reposted.
          execute();
      }
      
      protected abstract void execute();
      
      protected abstract void onCancel();
  }
}
