/*
 * Adds one mesh device to one group address and confirms it from the group list the device reports
 * back. Running it registers a group-address listener, arms a retry timer and sends the add
 * command. A reply from the device that includes the group counts as success. A reply without it
 * either fails as full, when the device already lists eight or more groups, or resends and
 * restarts the timer. The timer fails at once for a device marked offline and otherwise resends
 * until the inherited retry limit. Every outcome reports to both the inherited callback and the
 * result callback, then calls endAddGroup.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.List;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class AddGroupRunnable extends MeshCmdRunnable {

    private BltcMeshCommand bltcMeshCommand;
    private String TAG = getClass().getSimpleName();
    private int mTargetGroupAddr = 0;
    private int mDeviceAddr;
    private String deviceName;
    private int retryCnt = 0;

    private android.os.Handler mHandler;
    private AddGroupResultCallback mResultCallback;
    private BltcLight mDevice;

    /**
     * These two strings are the messages passed to AddGroupResultCallback.onFail; callers compare
     * against them to tell a full group table from other failures.
     */
    public static final String GROUP_REGISTER_FULL = "group register full";
    public static final String ADD_GROUP_FAIL = "add group fail";

    public AddGroupRunnable(int srcMeshAddr, int groupAddr, AddGroupResultCallback resultCallback) {
        bltcMeshCommand = BltcMeshCommand.getInstance();

        mHandler = new android.os.Handler();
        // The address checks only log. Device addresses are expected below 32768 (0x8000) and
        // group addresses at or above it, but out-of-range values are still used.
        if (srcMeshAddr >= 32768) {
            BltcDebug.DbgLog(TAG, "device meshAddr=" + srcMeshAddr + ", no correct");
        }

        if (groupAddr < 32768) {
            BltcDebug.DbgLog(TAG, "groupAddr=" + groupAddr + ", no correct");

        }
        mDeviceAddr = srcMeshAddr;
        // The device is looked up once here; the timer reads its status later to detect an offline
        // device.
        mDevice = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        mTargetGroupAddr = groupAddr;
        mResultCallback = resultCallback;
    }


    @Override
    public void run() {
        super.run();
        addGroup();
    }


    private void addGroup() {
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);

        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);

        bltcMeshCommand.addGroup(mDeviceAddr, mTargetGroupAddr);

        // name for log
        deviceName = BltcLights.getInstance().getByMeshAddress(mDeviceAddr).name + "(" + mDeviceAddr + ")";
        ;
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {

            // An offline device ends with ADD_GROUP_FAIL without using any retries.
            if (mDevice.status.equals(ConnectionStatus.OFFLINE)) {
                if (mCallback != null) {
                    mCallback.onFail();
                }

                if (mResultCallback != null) {
                    mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                }

                endAddGroup();
            } else {
                if (retryCnt < RETRY_CNT_LIMIT) {
                    retryCnt++;
                    bltcMeshCommand.addGroup(mDeviceAddr, mTargetGroupAddr);
                    mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
                } else {
                    if (mCallback != null) {
                        mCallback.onFail();
                    }

                    if (mResultCallback != null) {
                        mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                    }
                    endAddGroup();
                }
            }
        }
    };

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int srcMeshAddr, List<Integer> groupAddrs) {

            if (srcMeshAddr != mDeviceAddr) {
                return;
            }

            // Success is judged from the device's whole group list, so a device that was already
            // in the group also succeeds.
            if (groupAddrs.contains(mTargetGroupAddr)) {
                BltcDebug.DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",success");

                if (mCallback != null) {
                    mCallback.onSuccess();
                }

                if (mResultCallback != null) {
                    mResultCallback.onSuccess(mDeviceAddr);
                }
                endAddGroup();

            } else {

                // device already holds the maximum number of groups
                if (groupAddrs.size() >= 8) {
                    if (mCallback != null) {
                        mCallback.onFail();
                    }

                    if (mResultCallback != null) {
                        mResultCallback.onFail(mDeviceAddr, GROUP_REGISTER_FULL);
                    }
                    endAddGroup();
                    return;
                }

                // retryCnt is shared with the timer, so resends from replies and from time-outs
                // together count toward one limit. Removing the pending timer before reposting
                // gives the resend a full TIME_OUT_MS window.
                if (retryCnt < RETRY_CNT_LIMIT) {
                    retryCnt++;
                    bltcMeshCommand.addGroup(srcMeshAddr, mTargetGroupAddr);
                    mHandler.removeCallbacks(timeOutRunnable);
                    mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
                } else {
                    if (mCallback != null) {
                        mCallback.onFail();
                    }

                    if (mResultCallback != null) {
                        mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                    }
                    endAddGroup();
                }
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


    /**
     * Detaches the listener and cancels any pending timer; called on every terminal path.
     */
    private void endAddGroup() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }


    public interface AddGroupResultCallback {
        public void onFail(int meshAddr, String msg);

        public void onSuccess(int meshAddr);
    }
}
