/*
 * Reads one scene's settings from one mesh node as a queued command. run() registers mListener and
 * starts a Timer whose ticks send the scene request. A reply matching both mDeviceAddr and
 * mSceneId reports success, and running out of retries reports failure. Both paths notify
 * mCallback, so MeshCmdQueue moves on, then the optional GetSceneDoneCallback; end() then detaches
 * the listener and stops the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.util.BltcDebug;

public class GetSceneRunnable extends MeshCmdRunnable {
    private String TAG = getClass().getSimpleName();

    private Timer mTimer;
    private int mDeviceAddr;
    private int mSceneId;
    private GetSceneDoneCallback mGetSceneDoneCallback;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;

    /**
     * The request is sent only from here. The first tick, after 100 ms, sends it, and ticks 1 to 8
     * each send it. Tick 9, at 100 + 8 × 4000 = 32100 ms, gives up.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.scene_Get(mDeviceAddr, mSceneId);
            } else {
                if (mCallback != null) {
                    mCallback.onFail();
                }

                if (mGetSceneDoneCallback != null) {
                    mGetSceneDoneCallback.getSceneFail(mDeviceAddr, mSceneId);
                }

                end();
            }
        }
    };

    private BltcMeshCommand.Scene_GetSceneListener mListener = new BltcMeshCommand.Scene_GetSceneListener() {
        @Override
        public void receiveScene(int lightAddr, BltcScene scene) {
            // Both address and scene id must match, so replies for other scenes read from the same
            // node do not end this command.
            if (lightAddr == mDeviceAddr && scene.id == mSceneId) {
                if (mCallback != null) {
                    mCallback.onSuccess();
                }

                if (mGetSceneDoneCallback != null) {
                    mGetSceneDoneCallback.getSceneSuccess(mDeviceAddr, scene);
                }
                end();
            }
        }
    };

    public GetSceneRunnable(int deviceAddr, int sceneID, GetSceneDoneCallback getSceneDoneCallback) {
        mTimer = new Timer();

        mDeviceAddr = deviceAddr;
        mSceneId = sceneID;
        mGetSceneDoneCallback = getSceneDoneCallback;
    }

    @Override
    public void run() {
        super.run();
        getScene();
    }

    private void getScene() {
        bltcMeshCommand.scene_addGetSceneListener(mListener);
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
        Log.d(TAG, "getScene, timer schedule start");
    }

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.scene_removeGetSceneListener(mListener);
            }
        });
    }

    /**
     * Nulling mTimer after the cancel means a second end() call skips the cancel and the log line.
     */
    private void end() {
        removeListener();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            BltcDebug.DbgLog(TAG, "Stop timer");
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public interface GetSceneDoneCallback {
        void getSceneSuccess(int lightAddr, BltcScene scene);

        void getSceneFail(int lightAddr, int sceneId);
    }
}
