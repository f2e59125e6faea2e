/*
 * Base class for queued mesh commands. MeshCmdQueue sets mCallback before run(), and subclasses
 * call onSuccess or onFail on it to start the next command.
 */
package tw.com.alvovik.light.MeshCommand;

public class MeshCmdRunnable implements Runnable {
    public final int TIME_OUT_MS = 4000;

    public final int RETRY_CNT_LIMIT = 8;

    protected RunCmdCallback mCallback;

    public void setRunCmdCallback(RunCmdCallback callback) {
        mCallback = callback;
    }

    @Override
    public void run() {

    }

    public interface RunCmdCallback {
        void onSuccess();

        void onFail();
    }
}
