/*
 * Connects to the logic service through a ServiceConnector and fans its callbacks out to four
 * listener lists: state, key, source and service. getInstance lazily builds one shared instance,
 * whose constructor asks the connector for the service. onConnected then stores the binder proxy,
 * registers callback type 1, 2 or 3 only for the lists that already hold listeners, and tells the
 * service listeners. The two Stub callbacks turn event strings into typed listener calls, walking
 * each list under its own lock object. The getters and setSourceId read the current service
 * reference and fall back to default values while it is null.
 */
package app.logic;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.logic.aidl.LogicCallback;
import app.logic.aidl.LogicInterface;
import zenvira.service.connector.ServiceConnector;
import app.service.connector.callback.ConnectionCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogicHelper implements ConnectionCallback {
   /**
    * Volatile so that the unsynchronized first read in getInstance sees a fully built instance.
    */
   private static volatile LogicHelper instance;
   /**
    * Every read of keyListeners in this class happens while holding this lock, in onConnected and
    * in the onKeyEvent dispatch.
    */
   public Object keyLock = new Object();
   public List<KeyListener> keyListeners = new ArrayList<>();
   private Object serviceLock = new Object();
   /**
    * Serves both the state events and the key events: registerLogicCallback (type 1) and
    * registerKeyCallback (type 3) hand over this same object, and it picks the branch by the event
    * name.
    */
   private LogicCallback logicCallback = new LogicCallback.Stub() {
      @Override
      public void onEventChanged(String event, String value, String extraValue) {
         Log.i("LogicHelper", "onEventChanged event = " + event + " value = " + value + " extraValue = " + extraValue);
         Iterator iterator;
         if ("onAccStateChanged".equals(event)) {
            synchronized(LogicHelper.this.stateLock) {
               iterator = LogicHelper.this.stateListeners.iterator();

               while(iterator.hasNext()) {
                  StateListener listener = (StateListener)iterator.next();
                  // Boolean.parseBoolean yields true only for "true" ignoring case, so any other
                  // value, null included, reaches the listeners as false.
                  listener.onAccStateChanged(Boolean.parseBoolean(value));
               }
            }
         } else if ("onAuxStateChanged".equals(event)) {
            synchronized(LogicHelper.this.stateLock) {
               iterator = LogicHelper.this.stateListeners.iterator();

               while(iterator.hasNext()) {
                  StateListener listener = (StateListener)iterator.next();
                  listener.onAuxStateChanged(Boolean.parseBoolean(value));
               }
            }
         } else if ("onAvmStateChanged".equals(event)) {
            synchronized(LogicHelper.this.stateLock) {
               iterator = LogicHelper.this.stateListeners.iterator();

               while(iterator.hasNext()) {
                  StateListener listener = (StateListener)iterator.next();
                  // Unlike the boolean events, a null or non-numeric value makes Integer.parseInt
                  // throw NumberFormatException here, leaving the loop and the callback.
                  listener.onAvmStateChanged(Integer.parseInt(value));
               }
            }
         } else if ("onBackStateChanged".equals(event)) {
            synchronized(LogicHelper.this.stateLock) {
               iterator = LogicHelper.this.stateListeners.iterator();

               while(iterator.hasNext()) {
                  StateListener listener = (StateListener)iterator.next();
                  listener.onBackStateChanged(Boolean.parseBoolean(value));
               }
            }
         } else if ("onIllStateChanged".equals(event)) {
            synchronized(LogicHelper.this.stateLock) {
               iterator = LogicHelper.this.stateListeners.iterator();

               while(iterator.hasNext()) {
                  StateListener listener = (StateListener)iterator.next();
                  listener.onIllStateChanged(Boolean.parseBoolean(value));
               }
            }
         } else if ("onPowerStateChanged".equals(event)) {
            synchronized(LogicHelper.this.stateLock) {
               iterator = LogicHelper.this.stateListeners.iterator();

               while(iterator.hasNext()) {
                  StateListener listener = (StateListener)iterator.next();
                  listener.onPowerStateChanged(Boolean.parseBoolean(value));
               }
            }
         } else if ("onRunningStateChanged".equals(event)) {
            synchronized(LogicHelper.this.stateLock) {
               iterator = LogicHelper.this.stateListeners.iterator();

               while(iterator.hasNext()) {
                  StateListener listener = (StateListener)iterator.next();
                  listener.onRunningStateChanged(Boolean.parseBoolean(value));
               }
            }
         } else if ("onKeyEvent".equals(event)) {
            synchronized(LogicHelper.this.keyLock) {
               iterator = LogicHelper.this.keyListeners.iterator();

               while(iterator.hasNext()) {
                  KeyListener listener = (KeyListener)iterator.next();
                  // value becomes the key and extraValue the action, both parsed as ints; for
                  // example value "24" and extraValue "1" call onKeyEvent(24, 1).
                  listener.onKeyEvent(Integer.parseInt(value), Integer.parseInt(extraValue));
               }
            }
         }

      }
   };
   /**
    * Read under stateLock; onConnected registers the type 1 callback only if this list is
    * non-empty at connection time.
    */
   public List<StateListener> stateListeners = new ArrayList<>();
   public Object stateLock = new Object();
   private ServiceConnector serviceManager = new ServiceConnector(null);
   /**
    * Registered as callback type 2; handles source changes, focus changes and media button presses
    * for the source listeners.
    */
   private LogicCallback sourceCallback = new LogicCallback.Stub() {
      @Override
      public void onEventChanged(String event, String value, String extraValue) {
         Log.i("LogicHelper", "onEventChanged event = " + event + " value = " + value + " extaValue = " + extraValue);
         Iterator iterator;
         if ("onSourceChanged".equals(event)) {
            synchronized(LogicHelper.this.sourceLock) {
               iterator = LogicHelper.this.sourceListeners.iterator();

               while(iterator.hasNext()) {
                  LogicHelper.SourceListener listener = (LogicHelper.SourceListener)iterator.next();
                  // value is passed as the new source id and extraValue as the second argument,
                  // both parsed as ints, to every source listener.
                  listener.onSourceChanged(Integer.parseInt(value), Integer.parseInt(extraValue));
               }
            }
         } else {
            int sourceId;
            if ("onFoucsStateChanged".equals(event)) {
               // The event's source id is parsed once from extraValue, before the loop, and
               // compared with each listener's own id.
               sourceId = Integer.parseInt(extraValue);
               synchronized(LogicHelper.this.sourceLock) {
                  iterator = LogicHelper.this.sourceListeners.iterator();

                  while(iterator.hasNext()) {
                     LogicHelper.SourceListener listener = (LogicHelper.SourceListener)iterator.next();
                     // Only a listener whose getSourceId matches extraValue gets the parsed value;
                     // every other gets -1, and value is parsed only in the matching case. For
                     // example extraValue "3" and value "1" give the listener for source 3 a focus
                     // of 1 and the rest -1.
                     listener.onFocusChanged(sourceId == listener.getSourceId() ? Integer.parseInt(value) : -1);
                  }
               }
            } else if ("receiverFoucsStateChanged".equals(event)) {
               // Handled exactly like the branch above, with the same matching rule.
               sourceId = Integer.parseInt(extraValue);
               synchronized(LogicHelper.this.sourceLock) {
                  iterator = LogicHelper.this.sourceListeners.iterator();

                  while(iterator.hasNext()) {
                     LogicHelper.SourceListener listener = (LogicHelper.SourceListener)iterator.next();
                     listener.onFocusChanged(sourceId == listener.getSourceId() ? Integer.parseInt(value) : -1);
                  }
               }
            } else if ("onMediaButtonPressed".equals(event)) {
               sourceId = Integer.parseInt(extraValue);
               synchronized(LogicHelper.this.sourceLock) {
                  iterator = LogicHelper.this.sourceListeners.iterator();

                  while(true) {
                     if (!iterator.hasNext()) {
                        break;
                     }

                     // only the listener owning the source receives the button press
                     LogicHelper.SourceListener listener = (LogicHelper.SourceListener)iterator.next();
                     if (sourceId == listener.getSourceId()) {
                        listener.onMediaButtonPressed(Integer.parseInt(value));
                        // The break stops at the first matching listener, so if two listeners
                        // report the same source id only the earlier one in the list is told.
                        break;
                     }
                  }
               }
            }

         }
      }
   };
   /**
    * Read under sourceLock; its size at connection time decides whether callback type 2 is
    * registered and whether a reconnect resets the source state.
    */
   public List<SourceListener> sourceListeners = new ArrayList<>();
   public Object sourceLock = new Object();
   /**
    * Walked under serviceLock on each connect and each disconnect.
    */
   private List<ServiceListener> serviceListeners = new ArrayList<>();
   /**
    * Null until onConnected and again after onDisconnected; each remote call first copies it to a
    * local, so the null check and the call see the same reference even if another thread clears
    * the field in between.
    */
   private LogicInterface logicService;

   public LogicHelper() {
      // Only starts the lookup; logicService stays null until the connector calls onConnected,
      // with this object passed as its callback.
      this.serviceManager.getServiceByName("_logic_service", this);
   }

   // Pushes the current source and focus state to the source listeners; 4096 means no known source.
   private void resetSource() {
      // Both remote reads happen before sourceLock is taken, so the lock is not held across them.
      int sourceId = this.getSourceId();
      if (4096 != sourceId) {
         int focusState = this.getFocusState();
         synchronized(this.sourceLock) {
            Iterator iterator = this.sourceListeners.iterator();

            while(iterator.hasNext()) {
               SourceListener listener = (SourceListener)iterator.next();
               // The second argument is fixed at 4096 here, where the service event passes its own
               // extraValue.
               listener.onSourceChanged(sourceId, 4096);
               listener.onFocusChanged(sourceId == listener.getSourceId() ? focusState : -1);
            }

         }
      }
   }

   private int getFocusState() {
      LogicInterface service = this.logicService;
      if (service == null) {
         return -1;
      } else {
         try {
            // Only RemoteException is caught; a null or non-numeric reply makes parseInt throw
            // NumberFormatException to the caller.
            return Integer.parseInt(service.getProperty("getFocusState", null));
         } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
         }
      }
   }

   /**
    * Double-checked locking: the unsynchronized null check skips the lock once the instance
    * exists, and the second check inside the lock keeps two racing threads from both constructing
    * one.
    */
   public static LogicHelper getInstance() {
      if (instance == null) {
         synchronized(LogicHelper.class) {
            if (instance == null) {
               instance = new LogicHelper();
            }
         }
      }

      return instance;
   }

   /**
    * As in the other register methods, a null service or a RemoteException leaves the callback
    * unregistered, with the error only printed.
    */
   private void registerKeyCallback() {
      Log.i("LogicHelper", "registerKeyCallback ");
      LogicInterface service = this.logicService;
      if (service != null) {
         try {
            service.registerCallback(3, this.logicCallback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }

   }

   private void registerLogicCallback() {
      Log.i("LogicHelper", "registerLogicCallback ");
      LogicInterface service = this.logicService;
      if (service != null) {
         try {
            service.registerCallback(1, this.logicCallback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Synchronized on this and reads the field directly, where the other two register methods copy
    * logicService to a local first.
    */
   private synchronized void registerSourceCallback() {
      Log.i("LogicHelper", "registerSourceCallback ");
      if (this.logicService != null) {
         try {
            this.logicService.registerCallback(2, this.sourceCallback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   public void onDisconnected() {
      // Cleared before the listeners run, so during onServiceDisconnected getSourceId returns
      // 4096, getFocusState -1 and setSourceId false.
      this.logicService = null;
      synchronized(this.serviceLock) {
         Iterator iterator = this.serviceListeners.iterator();

         while(iterator.hasNext()) {
            ServiceListener listener = (ServiceListener)iterator.next();
            listener.onServiceDisconnected();
         }
      }
   }

   @Override
   public void onConnected(IBinder binder, boolean reconnect) {
      // asInterface gives the service object itself when it lives in this process and a Proxy
      // otherwise.
      this.logicService = LogicInterface.Stub.asInterface(binder);
      synchronized(this.stateLock) {
         if (this.stateListeners.size() > 0) {
            this.registerLogicCallback();
         }
      }

      // Becomes true only on a reconnect while source listeners exist.
      boolean shouldReset = false;
      synchronized(this.sourceLock) {
         if (this.sourceListeners.size() > 0) {
            this.registerSourceCallback();
            shouldReset = reconnect;
         }
      }

      synchronized(this.keyLock) {
         if (this.keyListeners.size() > 0) {
            this.registerKeyCallback();
         }
      }

      synchronized(this.serviceLock) {
         Iterator iterator = this.serviceListeners.iterator();

         while(iterator.hasNext()) {
            ServiceListener listener = (ServiceListener)iterator.next();
            listener.onServiceConnected(reconnect);
         }
      }

      // resetSource runs last, after the service listeners have heard of the connection, and
      // outside every lock, since it makes remote calls and then takes sourceLock itself.
      if (shouldReset) {
         this.resetSource();
      }

   }

   public int getSourceId() {
      LogicInterface service = this.logicService;
      if (service == null) {
         return 4096;
      } else {
         try {
            // The reply string is parsed as an int; only RemoteException falls back to 4096, so a
            // non-numeric reply throws NumberFormatException.
            return Integer.parseInt(service.getProperty("getSourceId", null));
         } catch (RemoteException e) {
            e.printStackTrace();
            return 4096;
         }
      }
   }

   public boolean setSourceId(int sourceId) {
      LogicInterface service = this.logicService;
      if (service == null) {
         return false;
      } else {
         try {
            StringBuilder builder = new StringBuilder();
            // The id is sent as a decimal string, 5 becoming "5", with null as the extra value;
            // true only means the call returned without a RemoteException.
            service.setProperty("setSourceId", builder.append("").append(sourceId).toString(), null);
            return true;
         } catch (RemoteException e) {
            e.printStackTrace();
            return false;
         }
      }
   }

   /**
    * Each listener names its source through getSourceId, which the focus and media button dispatch
    * compare with the event's source id; onMediaButtonPressed does nothing unless overridden.
    */
   public abstract static class SourceListener {
      public abstract int getSourceId();

      public abstract void onFocusChanged(int focusState);

      public abstract void onSourceChanged(int sourceId, int extra);

      public void onMediaButtonPressed(int button) {
      }
   }

   public interface KeyListener {
      void onKeyEvent(int key, int action);
   }

   /**
    * Hears the state events (callback type 1); the value of each event arrives as its argument.
    */
   public interface StateListener {
      void onAccStateChanged(boolean on);

      void onAuxStateChanged(boolean on);

      void onAvmStateChanged(int state);

      void onBackStateChanged(boolean on);

      void onIllStateChanged(boolean on);

      void onPowerStateChanged(boolean on);

      void onRunningStateChanged(boolean running);
   }

   /**
    * Told of each connect, with reconnect as the connector passes it, and of each disconnect after
    * logicService has been cleared.
    */
   public interface ServiceListener {
      void onServiceDisconnected();

      void onServiceConnected(boolean reconnect);
   }
}
