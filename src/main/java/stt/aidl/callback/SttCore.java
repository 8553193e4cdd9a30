/*
 * Declares dispatch of a numbered message with a Bundle, plus connect and disconnect.
 */
package stt.aidl.callback;

import android.os.Bundle;

public interface SttCore {

    Bundle dispatch(boolean ui, int what, Bundle data);

    void connect();

    void disconnect();
}
