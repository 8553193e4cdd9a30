/*
 * Extends SttCore with a level lookup and start, pause and release controls.
 */
package stt.aidl.callback;

public interface SttController extends SttCore {

    int getLevel(int level);

    void start();

    void pause();

    void release();
}
