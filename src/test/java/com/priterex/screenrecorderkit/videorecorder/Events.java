/*
 * A test listener that implements every listener interface of the kit and stores each callback as
 * a string in heard, so a test can assert the exact order of events. Each entry also records the
 * thread: callbacks that arrive off the main looper get a suffix, so equality checks fail if the
 * kit calls back from another thread.
 */
package com.priterex.screenrecorderkit.videorecorder;

import android.os.Looper;

import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderErrorListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecordingAvailabilityListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Every listener of the kit in one, writing down what it hears, in order.
 */
public class Events implements IActionCompleteListener, ISaveRecordingListener, IRecordingAvailabilityListener,
        IRecorderErrorListener, IRecorderStateChangeListener {
    /**
     * Tests read, slice and clear this list directly.
     */
    public final List<String> heard = new ArrayList<>();
    /**
     * When true, each event is also printed, which helps to follow a test run.
     */
    private final boolean echo;

    public Events(boolean echo) {
        this.echo = echo;
    }

    /**
     * Example: OnPause heard on a worker thread is stored as "OnPause off the main thread", while
     * the printed line leaves out the suffix.
     */
    private synchronized void hear(String event) {
        heard.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main thread");
        if (echo) {
            System.out.println("[kit] " + event);
        }
    }

    /**
     * Gives null before any event, so a test can call it at any time.
     */
    public synchronized String last() {
        return heard.isEmpty() ? null : heard.get(heard.size() - 1);
    }

    public void OnSuccess() { hear("OnSuccess"); }
    public void OnFailure(String code, String message) { hear("OnFailure " + code + " " + message); }
    public void OnSaveSuccess(String path) { hear("OnSaveSuccess " + path); }
    /**
     * Save failures and errors store only the code, so assertions don't depend on message wording;
     * OnFailure keeps the message.
     */
    public void OnSaveFailed(String code, String message) { hear("OnSaveFailed " + code); }
    public void OnAvailable(String path) { hear("OnAvailable " + path); }
    public void OnError(String code, String message) { hear("OnError " + code); }
    public void OnPrepare() { hear("OnPrepare"); }
    public void OnRecord() { hear("OnRecord"); }
    public void OnPause() { hear("OnPause"); }
    public void OnStop() { hear("OnStop"); }
    public void OnInvalid() { hear("OnInvalid"); }
}
