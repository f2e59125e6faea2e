/*
 * Requests a mesh device's firmware version and retries on a one-shot timeout until an answer
 * arrives or the retry limit is spent. run() sends the request, creates a Timer and then registers
 * mListener with the shared BltcMeshCommand. Each timeout resends the request and schedules the
 * next timeout on the same Timer. A reply from the matching address delivers the version string
 * and its major and minor numbers to GetFwVerCallback, and mCallback is told of success or failure
 * as well. endGetFwVer() closes both paths by removing the listener and cancelling the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class GetFwVerRunnable extends MeshCmdRunnable {

    private String TAG = this.getClass().getSimpleName();
    private int mDeviceAddr;
    private Timer mTimer;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;
    private GetFwVerCallback mFwVerCallback = null;

    /**
     * Each tick schedules only the next one, so the null check on mTimer ends the chain once
     * endGetFwVer() has run. With a limit of 3, the request is sent four times and failure is
     * reported after 4 × TIME_OUT_MS.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if(retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.getFwVer(mDeviceAddr);
                if (mTimer != null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                }
                Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
            }
            else{
                Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt over" );
                if (mCallback != null) {
                    mCallback.onFail();
                }
                if(mFwVerCallback != null){
                    mFwVerCallback.onFail(mDeviceAddr);
                }
                endGetFwVer();
            }

        }
    };

    private BltcMeshCommand.FwVerListener mListener = new BltcMeshCommand.FwVerListener() {
        @Override
        public void updateFwVer(int deviceAddr, String fwVer, int majorVer, int minorVer) {
            if(deviceAddr != mDeviceAddr){
                return;
            }
            Log.d(TAG, "Received FwVer=" + fwVer + ",MeshAddr=" + deviceAddr);
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            if(mFwVerCallback != null){
                mFwVerCallback.onSuccessed(mDeviceAddr, fwVer, majorVer, minorVer);
            }
            endGetFwVer();
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public GetFwVerRunnable(int deviceAddr, GetFwVerCallback callback) {
        mDeviceAddr = deviceAddr;
        mFwVerCallback = callback;
    }

    @Override
    public void run() {
        super.run();
        // Addresses of 0x8000 and above fail at once through mFwVerCallback, which must then be
        // non-null. In that branch nothing is sent, no timer starts and mCallback is not called.
        if(mDeviceAddr < 0x8000){
            getFwVer();
            bltcMeshCommand.addFwVerListener(mListener);
        }
        else{
            mFwVerCallback.onFail(mDeviceAddr);
        }
    }


    private void getFwVer(){
        bltcMeshCommand.getFwVer(mDeviceAddr);
        Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
        // The Timer is created here rather than in the constructor, so mTimer stays null until
        // getFwVer() runs.
        mTimer = new Timer();
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
    }

    private void endGetFwVer(){
        bltcMeshCommand.removeFwVerListener(mListener);
        if (mTimer != null) {
            // Setting the field to null makes a timeout that is already running skip its
            // rescheduling.
            mTimer.cancel();
            mTimer = null;
        }
    }

    public interface GetFwVerCallback{
        void onSuccessed(int deviceAddr, String fwVer, int majorVer, int minorVer);
        void onFail(int deviceAddr);
    }
}
