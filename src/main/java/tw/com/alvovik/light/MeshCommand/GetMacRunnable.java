/*
 * Asks a mesh device for its MAC address, light type and sub-type, retrying on a one-shot timeout.
 * run() registers mListener with the shared BltcMeshCommand, arms the timeout and then sends
 * getMac. A reply from the matching address is handed to GetMacDoneCallBack and reported as a
 * success on mCallback. Once the retries are used up, both callbacks are told of failure.
 * endGetMac() closes either path by removing the listener and cancelling the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.model.BltcLight;

public class GetMacRunnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private int mDeviceAddr;
    private Timer mTimer;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;
    /**
     * Both the success path and the failure path call this without a null check, so the
     * constructor must receive a non-null callback.
     */
    private GetMacDoneCallBack mGetMacDoneCallback;

    /**
     * Each timeout resends getMac and arms the next timeout only while mTimer is still set, so
     * endGetMac() breaks the chain. With a limit of 3, the request goes out four times and failure
     * is reported after 4 × TIME_OUT_MS.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if(retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.getMac(mDeviceAddr);
                if (mTimer != null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                }
                Log.d(TAG, "Get MAC of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
            }
            else{
                Log.d(TAG, "Get MAC fail, deviceAddr="+mDeviceAddr);
                if (mCallback != null) {
                    mCallback.onFail();
                }
                mGetMacDoneCallback.getMacFail(mDeviceAddr);
                endGetMac();
            }

        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }


    private BltcMeshCommand.GetMacListener mListener = new BltcMeshCommand.GetMacListener() {

        @Override
        public void receivceMac(int deviceAddr, String macStr, BltcLight.LightType type, BltcLight.SType sType) {
            // Replies from other devices are ignored, and the pending timeout keeps running.
            if(deviceAddr != mDeviceAddr){
                return;
            }
            Log.d(TAG, "Get MAC Success, deviceAddr="+deviceAddr+",MAC=" + macStr);
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            mGetMacDoneCallback.getMacSuccess(mDeviceAddr, macStr, type, sType);
            endGetMac();
        }

    };


    public GetMacRunnable(int deviceAddr, GetMacDoneCallBack callback) {
        mDeviceAddr = deviceAddr;
        mGetMacDoneCallback = callback;
        // The timer is created once here and set to null in endGetMac(), so each instance supports
        // a single run().
        mTimer = new Timer();
    }


    @Override
    public void run() {
        super.run();
        getMac();
    }


    private void getMac(){
        bltcMeshCommand.addGetMacListener(mListener);
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
        bltcMeshCommand.getMac(mDeviceAddr);
        Log.d(TAG, "Get MAC of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
    }

    private void removeListener() {
        // Removal runs on AsyncTask's background executor, so the listener may stay registered
        // briefly after endGetMac() returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeGetMacListener(mListener);
            }
        });
    }

    private void endGetMac(){
        removeListener();
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public interface GetMacDoneCallBack{
        void getMacSuccess(int deviceAddr, String mac, BltcLight.LightType lightType, BltcLight.SType sType);
        void getMacFail(int deviceAddr);
    }

}
