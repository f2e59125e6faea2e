package tw.com.alvovik.light.MeshCommand;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs mesh commands one after another. The next command starts only when the current one reports
 * success or failure through its RunCmdCallback.
 */
public class MeshCmdQueue {
    private static volatile MeshCmdQueue meshCmdQueue;
    /**
     * The queue and isRunning have no locking. Offer and the completion callbacks arrive from
     * different threads, including Timer threads.
     */
    Queue<MeshCmdRunnable> mQueue = new LinkedList<>();
    private boolean isRunning = false;

    public static MeshCmdQueue getInstance() {
        if (meshCmdQueue == null) {
            synchronized (MeshCmdQueue.class) {
                if (meshCmdQueue == null) {
                    meshCmdQueue = new MeshCmdQueue();
                }
            }
        }
        return meshCmdQueue;
    }

    public void Offer(MeshCmdRunnable runnable) {
        MeshCmdRunnable.RunCmdCallback callback = new MeshCmdRunnable.RunCmdCallback() {
            @Override
            public void onSuccess() {
                runQueue();
            }

            @Override
            public void onFail() {
                runQueue();
            }
        };
        runnable.setRunCmdCallback(callback);
        mQueue.offer(runnable);
        if (!isRunning) {
            runQueue();
        }
    }

    private void runQueue() {
        if (mQueue.isEmpty()) {
            isRunning = false;
        } else {
            // run() is called before isRunning is set, so if a command completes synchronously,
            // isRunning can be left true while the queue is empty.
            mQueue.poll().run();
            isRunning = true;
        }
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }
}
