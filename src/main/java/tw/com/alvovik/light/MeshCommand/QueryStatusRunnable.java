/*
 * Queries one mesh device's status and reports the outcome once, through both the inherited
 * callback and a QueryStatusCallback. run checks the address, then registers a status listener and
 * starts a repeating timer whose ticks re-send the query until the retry limit runs out. The
 * listener and the final timeout path race to finish, and markDone lets only the first of them
 * report. end then unregisters the listener and stops the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.util.BltcDebug;

public class QueryStatusRunnable extends MeshCmdRunnable {

    private String TAG = this.getClass().getSimpleName();

    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private Timer mTimer;
    private int mDeviceAddr;
    private int mSceneId;
    private int retryCnt = 0;
    private boolean mDone = false;

    private QueryStatusCallback mQueryStatusCallback;

    public QueryStatusRunnable(int deviceAddr, QueryStatusCallback queryStatusCallback) {
        mDeviceAddr = deviceAddr;
        mQueryStatusCallback = queryStatusCallback;
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        // Only addresses 0 to 0xff are queried; any other address fails at once, before a listener
        // is registered.
        if (mDeviceAddr < 0 || mDeviceAddr > 0xff) {
            BltcDebug.DbgLog("HEPLogDEBUG", "not lamp");
            mTimer.cancel();
            if (mCallback != null) {
                mCallback.onFail();
            }
            if (mQueryStatusCallback != null) {
                mQueryStatusCallback.getStatusFail(mDeviceAddr);
            }
            return;
        }
        queryStatus();
    }

    private void queryStatus() {
        // The listener is added before the timer starts, so a reply to the first query cannot
        // arrive unheard.
        bltcMeshCommand.addQueryStatusListener(mListener);
        // The first query goes out after 100 ms, not immediately; later ticks follow every
        // TIME_OUT_MS.
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
    }

    private void removeListener() {
        // The listener is removed on a background thread, so end returns without waiting for the
        // removal.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeQueryStatusListener(mListener);
            }
        });
    }

    /**
     * Synchronized because the listener and the timer thread can call it concurrently; only the
     * first caller gets true.
     */
    private synchronized boolean markDone() {
        if (mDone) {
            return false;
        }
        mDone = true;
        return true;
    }

    private void end() {
        removeListener();
        if (mTimer != null) {
            mTimer.cancel();
            // Nulling the field makes any later call to end skip the cancel.
            mTimer = null;
            BltcDebug.DbgLog(TAG, "Stop timer");
        }
    }

    public interface QueryStatusCallback {
        public void getStatusSuccess(int address, int VID, int PID, int MT, byte S0, int Year);
        public void getStatusFail(int address);
    }

    private BltcMeshCommand.QueryStatusListener mListener = new BltcMeshCommand.QueryStatusListener() {
        @Override
        public void onReceivedStatus(int address, int VID, int PID, int MT, byte S0, int Year) {
            // Replies from other devices are ignored, leaving the timer to keep retrying.
            if (address != mDeviceAddr) {
                return;
            }
            if (!markDone()) {
                return;
            }
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            if (mQueryStatusCallback != null) {
                mQueryStatusCallback.getStatusSuccess(address, VID, PID, MT, S0, Year);
            }
            end();
        }
    };

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            timeOutRunnable.run();
        }

    }

    // Re-sends the status query until the retry limit is reached, then reports failure
    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            // With a limit of 3, ticks one to three each send a query and the fourth tick reports
            // failure.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.queryStatus(mDeviceAddr);
            } else {
                if (!markDone()) {
                    return;
                }
                if (mCallback != null) {
                    mCallback.onFail();
                }
                if (mQueryStatusCallback != null) {
                    mQueryStatusCallback.getStatusFail(mDeviceAddr);
                }
                end();
            }
        }
    };
}
