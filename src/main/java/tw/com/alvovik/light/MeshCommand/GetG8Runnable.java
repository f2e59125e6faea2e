/*
 * Reads the list of group addresses a mesh device belongs to, retrying on timeout. run() registers
 * mListener with the shared BltcMeshCommand, arms a one-shot timeout and only then sends getG8, so
 * the listener is in place before the request goes out. The first reply from the matching address
 * passes its address list to GetG8DoneCallback and signals success on mCallback. After the retry
 * limit is spent, both callbacks hear of failure instead. endGetG8() ends either path by detaching
 * the listener and cancelling the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GetG8Runnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private int mDeviceAddr;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private Timer mTimer;
    private GetG8DoneCallback mGetG8DoneCallback;
    private int retryCnt = 0;
    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int deviceAddr, List<Integer> addrList) {
            if(deviceAddr != mDeviceAddr){
                return;
            }
            if (mGetG8DoneCallback != null) {
                mGetG8DoneCallback.getG8Success(mDeviceAddr, addrList);
            }
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            // Cancelling the timer here stops the retry chain, because each timeout schedules the
            // next one only while mTimer is non-null.
            endGetG8();
        }
    };

    /**
     * With a limit of 3, getG8 is sent four times in all and failure follows 4 × TIME_OUT_MS after
     * run().
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.getG8(mDeviceAddr);
                if(mTimer != null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                }
            } else {
                if (mGetG8DoneCallback != null) {
                    mGetG8DoneCallback.getG8Fail(mDeviceAddr);
                }
                if(mCallback != null){
                    mCallback.onFail();
                }
                endGetG8();
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public interface GetG8DoneCallback {
        void getG8Success(int deviceAddr, List<Integer> addrList);

        void getG8Fail(int deviceAddr);
    }

    public GetG8Runnable(int deviceAddr, GetG8DoneCallback callback) {
        mDeviceAddr = deviceAddr;
        mGetG8DoneCallback = callback;
        // The Timer is made once per instance and set to null in endGetG8(), so run() may be
        // called only once; a second call would schedule on a null timer.
        mTimer = new Timer();
    }


    @Override
    public void run() {
        super.run();
        getG8();
    }

    private void getG8(){
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
        bltcMeshCommand.getG8(mDeviceAddr);
    }

    private void removeListener() {
        // The listener is removed on AsyncTask's background executor, so it may stay registered
        // briefly after endGetG8() returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeReceiveGroupAddressListener(mListener);
            }
        });
    }

    private void endGetG8(){
        removeListener();
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
