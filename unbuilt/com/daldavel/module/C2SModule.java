/*
 * Base for the feature modules, keeping their shared state in static fields. Each subclass
 * instance registers itself through the constructor in a list of weak references. The static
 * lifecycle methods forward each Activity event, in registration order, to every module still
 * alive. C2SModuleCompletionHandlerList keeps a FIFO queue of callbacks per API: Push adds a
 * handler when a call starts, and Pop runs the oldest on the UI thread when the result arrives.
 * The shared Gson parses C2SModuleArgument through the custom deserializer.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvivo.HiveActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Vector;

public abstract class C2SModule implements C2SModuleActivityInterface
{

  /**
   * Turns a JSON object into a C2SModuleArgument key by key: arrays become Object[], nested
   * objects recurse into C2SModuleArgument, and anything else goes through plain Object. For
   * {"a":[1],"b":{"c":true}}, "a" maps to an Object[] and "b" maps to a nested argument holding
   * "c".
   */
  public static class C2SModuleArgumentDeserializer implements JsonDeserializer<C2SModuleArgument> {

	@Override
	public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
	{
		if ( json.isJsonObject() ) {
			final JsonObject jobj = json.getAsJsonObject();
			C2SModuleArgument arg = new C2SModuleArgument();
			for (Map.Entry<String, JsonElement> entry : jobj.entrySet()) {
				String key = entry.getKey();
				JsonElement value = entry.getValue();
				if (value.isJsonArray()) {
					arg.put(key, context.deserialize(value, Object[].class));
				} else if (value.isJsonObject()) {
					arg.put(key, context.deserialize(value, C2SModuleArgument.class));
				} else {
					arg.put(key, context.deserialize(value, Object.class));
				}
			}
			return arg;
		}
		// Any JSON that is not an object, such as an array or a primitive, produces null rather
		// than an argument.
		return null;
	}
		
  }

  public static class C2SModuleCompletionHandlerList {
    private SparseArray<Vector<C2SModuleCompletionHandler>> container;
    /**
     * Holds the most recently pushed handler for each API, indexed by ordinal, and serves as the
     * fallback when that API's queue is empty.
     */
    C2SModuleCompletionHandler[] dummyCompletionHandlers;

    public C2SModuleCompletionHandlerList() {
      // Creates one empty queue for each ordinal from 0 up to, but not including, MAX.
      container = new SparseArray<Vector<C2SModuleCompletionHandler>>(C2SModuleApi.MAX.ordinal());
      dummyCompletionHandlers = new C2SModuleCompletionHandler[C2SModuleApi.MAX.ordinal()];
      for ( int i=0; i<C2SModuleApi.MAX.ordinal(); i++ ) {
        container.put(i, new Vector<C2SModuleCompletionHandler>());
      }
    }

    public void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
      Vector<C2SModuleCompletionHandler> v = container.get(api.ordinal());
      v.add(handler);
      // Overwrites the fallback each time, so it always holds the latest handler pushed for this
      // API.
      dummyCompletionHandlers[api.ordinal()] = handler;
    }

    public void Pop(final C2SModuleApi api, final C2SModuleArgument arg, final C2SModuleError error) {
      try {
        // Removes the oldest handler, so results are matched to calls in the order they were
        // pushed.
        final C2SModuleCompletionHandler completionHandler = container.get(api.ordinal()).remove(0);
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
          public void run() {
            completionHandler.onComplete(arg, error);
          }
        });
      } catch ( IndexOutOfBoundsException e ) {
        // An empty queue lands here; the last pushed handler is reused and never cleared. After
        // Push h1, Push h2, three Pops call h1, then h2, then h2 again.
        e.printStackTrace();
        final C2SModuleCompletionHandler completionHandler = dummyCompletionHandlers[api.ordinal()];
        if ( completionHandler != null ) {
          HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
              completionHandler.onComplete(arg, error);
            }
          });
        }
      } catch ( Exception e ) {
        e.printStackTrace();
      }
    }

    /**
     * Runs the given handler on the UI thread without touching any queue.
     */
    public static void Run(final C2SModuleCompletionHandler completionHandler, final C2SModuleArgument arg, final C2SModuleError error) {
      HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
        public void run() {
          completionHandler.onComplete(arg, error);
        }
      });
    }
  }

  /**
   * Shared by every module, so a Push made by one module can be popped by another.
   */
  protected static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

  protected static C2SModuleResultDelegate delegate;

  protected static C2SModuleSocial social = null;
  protected static C2SModuleSns sns = null;
  protected static C2SModuleInapp inapp = null;
  protected static C2SModuleInappV4 inappV4 = null;
  protected static C2SModulePush push = null;
  protected static C2SModulePromotion promotion = null;
  protected static C2SModuleHivePromotion hivePromotion = null;
  protected static C2SModuleTracker tracking = null;
  protected static C2SModuleEngagement engagement = null;

  public static WeakReference<Activity> weakActivity;

  /**
   * Registering the deserializer routes every C2SModuleArgument parse through it, including the
   * nested objects it deserializes.
   */
  public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();
  
  /**
   * Weak references let modules be collected; dead entries stay in the vector and are skipped
   * during the loops.
   */
  protected static Vector<WeakReference<C2SModuleActivityInterface>> activityInterface = new Vector<WeakReference<C2SModuleActivityInterface>>();

  public static String getVID() {
    try {
      // If social is null, the exception is caught below and the method returns null; an empty vid
      // also returns null.
      String vid = social.vid;
      return !TextUtils.isEmpty(vid) ? vid : null;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public static void onResume() {
    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onResumeInternal();
      }
    }
  }

  public static void onPause() {
    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onPauseInternal();
      }
    }
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onActivityResultInternal(requestCode, resultCode, data);
      }
    }
  }

  public static void onStart() {
    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onStartInternal();
      }
    }
  }

  public static void onStop() {
    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onStopInternal();
      }
    }
  }

  public static void onRestart() {
    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onRestartInternal();
      }
    }
  }

  public static void onWindowFocusChanged(boolean hasFocus) {
    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onWindowFocusChangedInternal(hasFocus);
      }
    }
  }

  public static void onNewIntent(Intent i) {
    for ( int k=0; k<activityInterface.size(); k++) {
      C2SModuleActivityInterface csmai = activityInterface.get(k).get();
      if ( csmai != null ) {
        csmai.onNewIntentInternal(i);
      }
    }
  }

  public static void onDestroy() {
    // Cleared before the modules are notified, so getVID returns null from inside their
    // onDestroyInternal callbacks.
    social = null;

    for ( int i=0; i<activityInterface.size(); i++) {
      C2SModuleActivityInterface csmai = activityInterface.get(i).get();
      if ( csmai != null ) {
        csmai.onDestroyInternal();
      }
    }
  }
  
  public static void onRequestPermissionsResult(String[] permissions, int[] grantResults, int requestCode) {
      for (int i = 0; i < activityInterface.size(); i++) {
          C2SModuleActivityInterface csmai = activityInterface.get(i).get();
          if (csmai != null) {
              // The callee takes requestCode first, unlike this method's own parameter order.
              csmai.onRequestPermissionsResult(requestCode, permissions, grantResults);
          }
      }
  }
  
  protected C2SModule() {
    // Registration happens for every subclass instance, and no code here ever removes an entry.
    activityInterface.add(new WeakReference(this));
  }
  
  public native static void VMInitialize();
}
