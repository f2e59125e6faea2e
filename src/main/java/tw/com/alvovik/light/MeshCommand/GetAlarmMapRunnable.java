/*
 * Fetches the alarm-id list from one mesh device using a Timer-driven retry loop. Once the
 * listener is attached, the request is sent and a Timer fires timeOutRunnable repeatedly. Each
 * firing resends until the inherited retry limit is reached, then reports failure to both
 * callbacks. A map-table reply from the queried device passes its alarm ids to both callbacks.
 * Either ending goes through endGetAlarmMapTable, which detaches the listener and stops the Timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the list of alarm ids stored on one device; its map-table reply counts as success.
 */
public class GetAlarmMapRunnable extends MeshCmdRunnable {
    private GetAlarmMapCallback mGetAlarmMapCallback;
    private BltcMeshCommand meshCommand;
    private int retryCnt = 0;
    private int mMeshAddr;
    private String TAG = getClass().getSimpleName();

    /**
     * A java.util.Timer runs its tasks on its own background thread, so timeout handling here does
     * not use the Android main looper.
     */
    private Timer mTimer;

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public GetAlarmMapRunnable(int meshAddr, GetAlarmMapCallback getAlarmMapCallback) {
        meshCommand = BltcMeshCommand.getInstance();
        mMeshAddr = meshAddr;
        mGetAlarmMapCallback = getAlarmMapCallback;

        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        // The listener is registered when the command runs, so a reply that comes in while it
        // waits in the queue does not end it before its own request.
        meshCommand.alarmReceiveMapTableListenerAdd(mListener);
        getAlarmMapTable();
    }

    private void getAlarmMapTable() {
        meshCommand.alarmGetMapTable(mMeshAddr);

        // The first timeout fires 100 ms after the request and then every TIME_OUT_MS, so the
        // first resend comes after 100 ms rather than after a full timeout.
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {

            // No rescheduling is needed here because the Timer is periodic; only the retry count
            // stops it.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                meshCommand.alarmGetMapTable(mMeshAddr);
            } else {
                Log.d(TAG, "Get MAC fail, deviceAddr=" + mMeshAddr);
                if (mCallback != null) {
                    mCallback.onFail();
                }

                if (mGetAlarmMapCallback != null) {
                    mGetAlarmMapCallback.getAlarmMapTableFail(mMeshAddr);
                }
                endGetAlarmMapTable();
            }
        }
    };

    private BltcMeshCommand.AlarmReceiveMapTableListener mListener = new BltcMeshCommand.AlarmReceiveMapTableListener() {
        // Only the queried device's map table completes this request.
        @Override
        public void receiveAlarmIds(int meshAddr, List<Integer> alarmIds) {
            if (meshAddr != mMeshAddr) {
                return;
            }
            if (mGetAlarmMapCallback != null) {
                mGetAlarmMapCallback.getAlarmMapTableSuccess(mMeshAddr, alarmIds);
            }

            if (mCallback != null) {
                mCallback.onSuccess();
            }
            endGetAlarmMapTable();
        }
    };

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                meshCommand.alarmReceiveMapTableListenerRemove(mListener);
            }
        });
    }

    private void endGetAlarmMapTable() {
        removeListener();
        // The null check and reset make a second call a no-op for the Timer; a cancelled Timer
        // cannot be scheduled again.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public interface GetAlarmMapCallback {
        public void getAlarmMapTableFail(int meshAddr);

        public void getAlarmMapTableSuccess(int meshAddr, List<Integer> alarmIds);
    }
}
