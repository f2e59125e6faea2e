/*
 * Reads one mesh node's scene ID list as a queued command. run() registers mListener and sends the
 * map request, and a Timer resends it until a reply for mMeshAddr arrives or the retries run out.
 * Either outcome first notifies the GetSceneMapCallback and then mCallback, so MeshCmdQueue can
 * start its next command. Last, endGetSceneMapTable removes the listener and cancels the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.util.BltcDebug;

public class GetSceneMapRunnable extends MeshCmdRunnable {
    private int mMeshAddr = 0;
    private GetSceneMapCallback mGetSceneMapCallback;
    private String TAG = getClass().getSimpleName();
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

    private Timer mTimer;
    private int retryCnt = 0;
    /**
     * Replies carrying another node address are ignored; only a matching address ends the command.
     */
    private BltcMeshCommand.ReceiveSceneMapListener mListener = new BltcMeshCommand.ReceiveSceneMapListener() {
        @Override
        public void receiveSceneIdList(int meshAddr, List<Integer> sceneIds) {
            if (meshAddr != mMeshAddr) {
                return;
            }
            for (int i = 0; i < sceneIds.size(); i++) {
                BltcDebug.DbgLog("HEPLog", "receiveSceneIdList: " + sceneIds.toString() + ", i: " + i);
            }

            mGetSceneMapCallback.getSceneMapTableSuccess(mMeshAddr, sceneIds);
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            endGetSceneMapTable();
        }
    };

    public GetSceneMapRunnable(int meshAddr, GetSceneMapCallback getSceneMapCallback) {
        mTimer = new Timer();
        mMeshAddr = meshAddr;
        mGetSceneMapCallback = getSceneMapCallback;
    }

    @Override
    public void run() {
        super.run();
        // The listener is registered when the runnable runs, so a reply that comes in while it
        // waits in the queue does not end it before its own request.
        meshCommand.addReceiveSceneMapListener(mListener);
        getSceneMapTable();
    }

    /**
     * Sends the request at once. The timer then fires first after 100 ms and every TIME_OUT_MS
     * after that: ticks 1 to 8 each resend, and tick 9, at 100 + 8 × 4000 = 32100 ms, reports
     * failure. A null timer means the command has already ended, so nothing is sent.
     */
    private void getSceneMapTable() {
        Timer timer = mTimer;
        if (timer == null) {
            return;
        }
        meshCommand.scene_GetMapTable(mMeshAddr);

        timer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
    }

    /**
     * Removal runs on AsyncTask's background executor, so it happens after the listener callback
     * that triggered it returns, not inside it.
     */
    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                meshCommand.removeReceiveSceneMapListener(mListener);
            }
        });
    }

    /**
     * Nulling mTimer after the cancel turns a later getSceneMapTable call into a no-op and skips a
     * second cancel.
     */
    private void endGetSceneMapTable() {
        removeListener();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                meshCommand.scene_GetMapTable(mMeshAddr);
            } else {
                Log.d(TAG, "Get MAC fail, deviceAddr=" + mMeshAddr);
                if (mCallback != null) {
                    mCallback.onFail();
                }
                mGetSceneMapCallback.getSceneMapTableFail(mMeshAddr);
                endGetSceneMapTable();
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public interface GetSceneMapCallback {
        void getSceneMapTableSuccess(int meshAddr, List<Integer> sceneIds);

        void getSceneMapTableFail(int meshAddr);
    }
}
