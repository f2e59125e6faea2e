/*
 * Adds one alarm to one mesh device and confirms it by reading that alarm back. Running it
 * registers an alarm listener, arms a retry timer, sends the add command and, 100 ms later,
 * requests the same alarm id. A reply from the target device that carries that id reports success.
 * Each timer expiry resends the add until the inherited retry limit is reached, then reports
 * failure. Both outcomes go through endAddAlarm, which detaches the listener and cancels the
 * pending timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import tw.com.alvovik.light.model.BltcAlarmInfo;

public class AddAlarmRunnable extends MeshCmdRunnable {
    private BltcMeshCommand bltcMeshCommand;
    private int retryCnt = 0;
    private int mDeviceAddr;
    private byte[] mAlarmParams = null;
    private int mAlarmId;
    private Handler mHandler;
    private String TAG = getClass().getSimpleName();

    public AddAlarmRunnable(int deviceMeshAddr, byte[] alarmParams) {
        bltcMeshCommand = BltcMeshCommand.getInstance();
        // The Handler binds to the Looper of the thread that builds this object, so construction
        // must happen on a thread that has one; all timer and read-back posts run there.
        mHandler = new Handler();
        mDeviceAddr = deviceMeshAddr;
        mAlarmParams = alarmParams;
        // The alarm id comes from byte 1 of the parameters, masked to 0..255; for example, a byte
        // of -1 gives id 255. The array must hold at least two bytes.
        mAlarmId = mAlarmParams[1] & 0xFF;
    }

    @Override
    public void run() {
        super.run();
        addAlarm();
    }

    private void addAlarm() {

        bltcMeshCommand.alarmReceiveListenerAdd(mListener);
        // Armed before sending; unless a matching reply cancels it, timeOutRunnable fires after
        // TIME_OUT_MS.
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
        bltcMeshCommand.alarmAdd(mDeviceAddr, mAlarmParams);

        // read the alarm back shortly after adding it
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmId);
            }
        }, 100);

        Log.d(TAG, "Start add alarm" + mAlarmId + " to device " + mDeviceAddr);

    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // retryCnt starts at 0, so the add is sent once plus up to RETRY_CNT_LIMIT resends
            // before failure is reported.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.alarmAdd(mDeviceAddr, mAlarmParams);
                mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
                Log.d(TAG, "Add alarm " + mAlarmId + " to device " +
                        mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {

                Log.d(TAG, "Add alarm " + mAlarmId + " to device " +
                        mDeviceAddr + ",Time-out , Retry count over");
                if (mCallback != null) {
                    mCallback.onFail();
                }
                endAddAlarm();
            }
        }
    };

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo alarmInfo, int retreiveMeshAddr) {
            // Replies from other devices or for other alarm ids are ignored and leave the timer
            // running.
            if (retreiveMeshAddr == mDeviceAddr) {
                if (mAlarmId == alarmInfo.id) {
                    if (mCallback != null) {
                        mCallback.onSuccess();
                    }
                    endAddAlarm();
                }
            }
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

    private void endAddAlarm() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }

}
