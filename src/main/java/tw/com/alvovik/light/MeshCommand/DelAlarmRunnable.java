/*
 * Removes one alarm, identified by id, from one mesh device. delAlarm arms a timer and sends the
 * remove command. Each expiry calls delAlarm again, which resends and re-arms, until three retries
 * have been made. After that the inherited callback gets onFail, and endDelAlarm cancels the timer
 * and detaches the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import tw.com.alvovik.light.model.BltcAlarmInfo;

public class DelAlarmRunnable extends MeshCmdRunnable {
    private BltcMeshCommand bltcMeshCommand;
    private int retryCnt = 0;
    private int mDeviceAddr;
    private byte[] mAlarmParams;
    private int mAlarmId;
    private Handler mHandler;
    private String TAG = getClass().getSimpleName();
    private final int RETRY_CNT_LIMIT = 3;

    public DelAlarmRunnable(int deviceMeshAddr, byte[] alarmParams) {
        bltcMeshCommand = BltcMeshCommand.getInstance();
        mHandler = new Handler();
        mAlarmParams = new byte[9];
        mDeviceAddr = deviceMeshAddr;
        mAlarmParams = alarmParams;
        // Only byte 1 of the parameters is used, as the alarm id masked to 0..255.
        mAlarmId = mAlarmParams[1] & 0xFF;
    }

    @Override
    public void run() {
        super.run();
        delAlarm();
    }

    public void delAlarm() {
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
        bltcMeshCommand.alarmRemove(mDeviceAddr, mAlarmId);
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // With retryCnt starting at 0, the command goes out at most four times: the first send
            // plus three resends.
            if (retryCnt < 3) {
                retryCnt++;
                delAlarm();

                Log.d(TAG, "Del alarm  " + mAlarmId + " from light " + mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Del alarm  " + mAlarmId + " from light " + mDeviceAddr + ",Time-out, Retry count over");
                if (mCallback != null) {
                    mCallback.onFail();
                }
                endDelAlarm();
            }
        }
    };

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo alarmInfo, int retreiveMeshAddr) {
            int deviceMeshAddr = mDeviceAddr;
        }
    };

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmReceiveListenerRemove(mListener);
            }
        });
    }

    /**
     * Also cancels any pending timer, so no further resend is posted.
     */
    private void endDelAlarm() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }
}
