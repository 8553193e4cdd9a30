/*
 * Keeps per-category lists of in-process listeners for MCU events and routes each event from the
 * service to the matching list. Adding the first listener of a category creates its list and
 * registers a fresh ServiceCallback binder for that category's type code through McuClient; later
 * adds only append. The service calls back into ServiceCallback.onEvent, which hands the type and
 * Parcel to dispatch. dispatch decodes the Parcel once per event into the category's data type
 * before calling every listener. resubscribeAll repeats the registration for every category whose
 * list is non-empty and resends each stored frequency.
 */
package app.settings;

import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegistManager {
    /**
     * Each code is used both when registering and as the dispatch case, so registration and
     * delivery for a category use the same number.
     */
    private static final int RADIO = 1;
    private static final int SETTINGS = 2;
    private static final int STATUS = 3;
    private static final int KEY = 4;
    private static final int CAN = 5;
    private static final int SHORT = 6;
    private static final int SHORT_PCM = 7;
    private static final int RESERVED = 4608;
    private static final int DISPLAY = 4864;

    /**
     * Created lazily by getInstance, with double-checked locking on the class object.
     */
    private static RegistManager instance;

    /**
     * Each list stays null until its category is first subscribed. addCanInfoChangedListener and
     * addMcuKeyInfoChangedListener create CopyOnWriteArrayList instances, so dispatch can iterate
     * them while other threads add listeners.
     */
    private List<ShortStreamListener> shortStreamListeners = null;
    private List<CanDataListener> canListeners = null;
    private List<ShortDataListener> shortDataListeners = null;
    private List<McuKeyInfoListener> mcuKeyListeners = null;
    private List<RadioInfoListener> radioListeners = null;
    private List<SearchInfoListener> searchListeners = null;
    private List<ClockInfoListener> clockListeners = null;
    /**
     * resubscribeAll resends these frequencies with command 4352.
     */
    private List<Integer> freqs = null;
    private List<SignalInfoListener> signalListeners = null;
    private List<DisplayInfoListener> displayListeners = null;

    private RegistManager() {
    }

    public static RegistManager getInstance() {
        if (instance == null) {
            synchronized (RegistManager.class) {
                if (instance == null) {
                    instance = new RegistManager();
                }
            }
        }
        return instance;
    }

    /**
     * Treats null and empty alike, so a category that was never created is skipped by
     * resubscribeAll.
     */
    static boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    private void subscribeCan() {
        register(CAN);
    }

    private void subscribeShortData() {
        register(SHORT);
    }

    private void subscribeMcuKey() {
        register(KEY);
    }

    private void subscribeRadio() {
        register(RADIO);
    }

    private void subscribeSearch() {
        register(SETTINGS);
    }

    private void subscribeClock() {
        register(STATUS);
    }

    private void subscribeSignal() {
        register(RESERVED);
    }

    private void subscribeDisplay() {
        register(DISPLAY);
    }

    /**
     * Every call creates a new ServiceCallback, so each registered category gets its own binder
     * object, and all of them deliver into the same dispatch.
     */
    private void register(int type) {
        McuClient.getInstance().registerListener(type, new ServiceCallback());
    }

    /**
     * Returns false only for null; a duplicate is ignored but still reports true. Subscription
     * happens inside the synchronized method when the list is first created, so concurrent adds
     * subscribe CAN only once.
     */
    public synchronized boolean addCanInfoChangedListener(CanDataListener listener) {
        if (listener == null) {
            Log.i("RegistManager", "addCanInfoChangedListener but listener is null");
            return false;
        }
        if (canListeners == null) {
            canListeners = new CopyOnWriteArrayList<CanDataListener>();
            subscribeCan();
        }
        if (canListeners.contains(listener)) {
            return true;
        }
        canListeners.add(listener);
        return true;
    }

    /**
     * Follows the same rules as addCanInfoChangedListener, for key events of type 4.
     */
    public synchronized boolean addMcuKeyInfoChangedListener(McuKeyInfoListener listener) {
        if (listener == null) {
            Log.i("RegistManager", "addMcuKeyInfoChangedListener but listener is null");
            return false;
        }
        if (mcuKeyListeners == null) {
            mcuKeyListeners = new CopyOnWriteArrayList<McuKeyInfoListener>();
            subscribeMcuKey();
        }
        if (mcuKeyListeners.contains(listener)) {
            return true;
        }
        mcuKeyListeners.add(listener);
        return true;
    }

    /**
     * Not synchronized. Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added
     * during delivery are not called for the current event. Unknown types are ignored.
     */
    public void dispatch(int type, Parcel p) {
        switch (type) {
            case CAN: {
                // A null Parcel or an out-of-range size gives null bytes, and then no listener is
                // called.
                byte[] bytes = ParcelUtils.readBytes(p);
                if (bytes != null && canListeners != null) {
                    for (CanDataListener callback : canListeners) {
                        callback.onChanged(bytes);
                    }
                }
                break;
            }
            case SHORT: {
                // SHORT and SHORT_PCM payloads become one unsigned value per byte; for example,
                // byte 0xFF arrives as 255.
                short[] bytes = ParcelUtils.readShorts(p);
                if (bytes != null && shortDataListeners != null) {
                    for (ShortDataListener callback : shortDataListeners) {
                        callback.onChanged(bytes);
                    }
                }
                break;
            }
            case SHORT_PCM: {
                short[] bytes = ParcelUtils.readShorts(p);
                if (bytes != null && shortStreamListeners != null) {
                    for (ShortStreamListener callback : shortStreamListeners) {
                        callback.onChanged(bytes);
                    }
                }
                break;
            }
            case KEY: {
                // Decoding happens only for a non-null Parcel. The McuKeyInfo and RadioInfo
                // creators return an all-zero object for a bad header, so listeners may still be
                // called with default values.
                McuKeyInfo info = p == null ? null : McuKeyInfo.CREATOR
                        .createFromParcel(p);
                if (info != null && mcuKeyListeners != null) {
                    for (McuKeyInfoListener callback : mcuKeyListeners) {
                        callback.onChanged(info);
                    }
                }
                break;
            }
            case RADIO: {
                RadioInfo info = p == null ? null : RadioInfo.CREATOR
                        .createFromParcel(p);
                if (info != null && radioListeners != null) {
                    for (RadioInfoListener callback : radioListeners) {
                        callback.onChanged(info);
                    }
                }
                break;
            }
            case SETTINGS: {
                SettingsInfo info = p == null ? null : SettingsInfo.CREATOR
                        .createFromParcel(p);
                if (info != null && searchListeners != null) {
                    for (SearchInfoListener callback : searchListeners) {
                        callback.onChanged(info);
                    }
                }
                break;
            }
            case STATUS: {
                StatusInfo info = p == null ? null : StatusInfo.CREATOR
                        .createFromParcel(p);
                if (info != null && clockListeners != null) {
                    for (ClockInfoListener callback : clockListeners) {
                        callback.onChanged(info);
                    }
                }
                break;
            }
            case RESERVED: {
                ReservedInfo info = p == null ? null : ReservedInfo.CREATOR
                        .createFromParcel(p);
                if (info != null && signalListeners != null) {
                    for (SignalInfoListener callback : signalListeners) {
                        callback.onChanged(info);
                    }
                }
                break;
            }
            case DISPLAY: {
                DisplayInfo info = DisplayInfo.CREATOR
                        .createFromParcel(p);
                if (info != null && displayListeners != null) {
                    for (DisplayInfoListener callback : displayListeners) {
                        callback.onChanged(info);
                    }
                }
                break;
            }
        }
    }

    /**
     * Each non-empty category registers again with a new callback binder. The list contents are
     * kept, so existing listeners receive events again once the service calls back.
     */
    public void resubscribeAll() {
        if (!isEmpty(radioListeners)) {
            subscribeRadio();
        }
        if (!isEmpty(searchListeners)) {
            subscribeSearch();
        }
        if (!isEmpty(canListeners)) {
            subscribeCan();
        }
        if (!isEmpty(shortDataListeners)) {
            subscribeShortData();
        }
        if (!isEmpty(clockListeners)) {
            subscribeClock();
        }
        if (!isEmpty(mcuKeyListeners)) {
            subscribeMcuKey();
        }
        if (!isEmpty(signalListeners)) {
            subscribeSignal();
        }
        if (!isEmpty(displayListeners)) {
            subscribeDisplay();
        }
        if (!isEmpty(freqs)) {
            // Frequencies are resent one command per entry, in list order.
            for (int i = 0; i < freqs.size(); i++) {
                McuClient.getInstance().sendCommand(4352, freqs.get(i).intValue(), 0);
            }
        }
    }

    /**
     * The service calls into this Binder stub. The mask and msg arguments are dropped, and only
     * the type selects the dispatch case.
     */
    class ServiceCallback extends DataChangedListener.Stub {
        public void onEvent(int type, int mask, int msg, Parcel para) {
            dispatch(type, para);
        }
    }

    /**
     * Each listener interface receives the decoded form of one category: raw bytes for CAN,
     * unsigned values for the short types, and a parsed info object for the rest.
     */
    public interface CanDataListener {
        void onChanged(byte[] data);
    }

    public interface ShortStreamListener {
        void onChanged(short[] data);
    }

    public interface ShortDataListener {
        void onChanged(short[] data);
    }

    public interface McuKeyInfoListener {
        void onChanged(McuKeyInfo info);
    }

    public interface RadioInfoListener {
        void onChanged(RadioInfo info);
    }

    public interface SearchInfoListener {
        void onChanged(SettingsInfo info);
    }

    public interface ClockInfoListener {
        void onChanged(StatusInfo info);
    }

    public interface SignalInfoListener {
        void onChanged(ReservedInfo info);
    }

    public interface DisplayInfoListener {
        void onChanged(DisplayInfo info);
    }
}
