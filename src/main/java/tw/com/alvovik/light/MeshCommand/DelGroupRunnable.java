/*
 * Removes one mesh device from one group address and confirms it from the group list the device
 * reports back. Running it registers a group-address listener, arms a retry timer and sends the
 * delete command. A reply from the device that no longer lists the group counts as success. A
 * reply that still lists it resends and restarts the timer, and each timer expiry resends as well;
 * both paths draw on one retry count. Past the inherited retry limit, failure is reported, and
 * endDelGroup detaches the listener and cancels the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class DelGroupRunnable extends MeshCmdRunnable {

    private BltcMeshCommand bltcMeshCommand;
    private String TAG = getClass().getSimpleName();
    private int mTargetGroupAddr = 0;
    private int mDeviceAddr;
    private int retryCnt = 0;

    private android.os.Handler mHandler;

    public DelGroupRunnable(int srcMeshAddr, int groupAddr) {
        bltcMeshCommand = BltcMeshCommand.getInstance();

        mHandler = new android.os.Handler();
        // The address checks only log. Device addresses are expected below 32768 and group
        // addresses at or above it, yet the given values are still used.
        if (srcMeshAddr >= 32768) {
            Log.d(TAG, "device meshAddr=" + srcMeshAddr + ", no correct");
        }

        if (groupAddr < 32768) {
            Log.d(TAG, "groupAddr=" + groupAddr + ", no correct");

        }
        mDeviceAddr = srcMeshAddr;
        mTargetGroupAddr = groupAddr;
    }

    @Override
    public void run() {
        super.run();
        delGroup();
    }

    private void delGroup() {
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
        bltcMeshCommand.delGroup(mDeviceAddr, mTargetGroupAddr);
        Log.d(TAG, "Start del " + mDeviceAddr + " from group " + mTargetGroupAddr);
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.delGroup(mDeviceAddr, mTargetGroupAddr);
                mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);

                Log.d(TAG, "Del " + mDeviceAddr + " from group " + mTargetGroupAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Del " + mDeviceAddr + " from group " + mTargetGroupAddr + ",Time-out, Retry count over");
                if (mCallback != null) {
                    mCallback.onFail();
                }
                endDelGroup();
            }
        }
    };

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int srcMeshAddr, List<Integer> groupAddrs) {

            if (srcMeshAddr != mDeviceAddr) {
                return;
            }

            // A group that is still present means the delete has not taken effect, so this branch
            // retries rather than succeeds.
            if (groupAddrs.contains(mTargetGroupAddr)) {
                if (retryCnt < RETRY_CNT_LIMIT) {
                    retryCnt++;
                    bltcMeshCommand.delGroup(srcMeshAddr, mTargetGroupAddr);
                    // The pending timer is removed before reposting, so only one timeout stays
                    // queued and the resend gets a full TIME_OUT_MS window.
                    mHandler.removeCallbacks(timeOutRunnable);
                    mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);

                    Log.d(TAG, "Del " + srcMeshAddr + " from group " + mTargetGroupAddr + ",Receive NG, retryCnt=" + retryCnt);
                } else {
                    Log.d(TAG, "Del " + srcMeshAddr + " from group " + mTargetGroupAddr + ",Retry count over");
                    if (mCallback != null) {
                        mCallback.onFail();
                    }
                    endDelGroup();
                }
            } else {
                // Any reply from this device without the target group counts as success, including
                // one from a device that was never in the group.
                Log.d(TAG, "Del " + srcMeshAddr + " from group " + mTargetGroupAddr + ",success");
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
                endDelGroup();
            }
        }
    };

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeReceiveGroupAddressListener(mListener);
            }
        });
    }

    private void endDelGroup() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }
}
