/*
 * Fetches one alarm entry from a single mesh device and reports the outcome through two callbacks:
 * the base mCallback and a GetAlarmDoneCallback. run() registers mListener with the shared
 * BltcMeshCommand, sends alarmGet, and starts a repeating Timer whose ticks resend the request
 * until the retry limit runs out. The first reply whose device address and alarm id both match
 * ends the job with success. If no such reply arrives, the tick after the last retry reports
 * failure. Both paths finish in end(), which detaches the listener and cancels the timer, so each
 * instance is meant to run only once.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.util.BltcDebug;

public class GetAlarmRunnable extends MeshCmdRunnable {
    /**
     * Holds this object's toString() as taken at construction, so log lines from different
     * instances can be told apart.
     */
    private String TAG = toString();
    private int mDeviceAddr;
    private int mAlarmId;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private Timer mTimer;
    private GetAlarmDoneCallback mGetAlarmDoneCallback;
    private int retryCnt = 0;

    /**
     * Runs on the Timer's thread for every tick. With TIME_OUT_MS as T and a limit of 3, resends
     * go out at 100 ms, 100+T and 100+2T, and the tick at 100+3T reports failure. The first resend
     * therefore follows the original request by only 100 ms.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if(retryCnt < RETRY_CNT_LIMIT){
                retryCnt++;
                bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmId);
                BltcDebug.DbgLog(TAG , toString() + ",Get alarm try again, alarmId=" + mAlarmId + ", meshAddr=" + mDeviceAddr + ", time out, retryCnt=" + retryCnt);
            }
            else{
                BltcDebug.DbgLog(TAG , toString() + ",Get scene fail, alarmId=" + mAlarmId + ", meshAddr=" + mDeviceAddr);
                if(mCallback != null){
                    mCallback.onFail();
                }
                if (mGetAlarmDoneCallback != null) {
                    mGetAlarmDoneCallback.getAlarmFail(mDeviceAddr, mAlarmId);
                }
                end();
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo bltcAlarmInfo, int meshAddress) {
            // Both the sender and the alarm id must match. Replies for other alarms or other
            // devices are ignored, and the ticks keep running.
            if (meshAddress == mDeviceAddr && bltcAlarmInfo.id==mAlarmId) {
                BltcDebug.DbgLog(TAG , toString() + ",onSuccess,meshAddress=" + meshAddress +",alarmId=" + bltcAlarmInfo.id);
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
                if (mGetAlarmDoneCallback != null) {
                    mGetAlarmDoneCallback.getAlarmSuccess(mDeviceAddr, bltcAlarmInfo);
                }
                // Cancelling the timer here stops any further retry ticks after a success.
                end();
            }
        }
    };

    public GetAlarmRunnable(int deviceAddr, int alarmId, GetAlarmDoneCallback callback) {
        mDeviceAddr = deviceAddr;
        mAlarmId = alarmId;
        mGetAlarmDoneCallback = callback;
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getAlarm();
    }

    private void getAlarm() {
        bltcMeshCommand.alarmReceiveListenerAdd(mListener);
        bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmId);
        // Periodic timeout: each tick retries until the retry limit is reached
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
    }


    private void removeListener() {
        // Listener removal is queued on AsyncTask's background executor instead of being done
        // inline, so the listener may stay registered briefly after end() returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmReceiveListenerRemove(mListener);
            }
        });
    }

    private void stopTimeoutTask(){
        // The null check turns a repeated call into a no-op, since both the success path and the
        // failure path reach end().
        if(mTimer!=null){
            mTimer.cancel();
            mTimer = null;
            BltcDebug.DbgLog(TAG , ",Stop timer");
        }
    }

    private void end(){
        removeListener();
        stopTimeoutTask();
    }

    public interface GetAlarmDoneCallback {
        void getAlarmSuccess(int deviceAddr, BltcAlarmInfo bltcAlarmInfo);

        void getAlarmFail(int deviceAddr, int alarmId);
    }
}
