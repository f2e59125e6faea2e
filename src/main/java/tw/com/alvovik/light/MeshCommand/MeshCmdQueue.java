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
     * The queue and isRunning are guarded by this instance's lock. Offer and the completion
     * callbacks arrive from different threads, including Timer threads.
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

    public synchronized void Offer(MeshCmdRunnable runnable) {
        MeshCmdRunnable.RunCmdCallback callback = new MeshCmdRunnable.RunCmdCallback() {
            // A command that reports twice, as on a repeated reply, moves the queue on once.
            private boolean isReported = false;

            @Override
            public void onSuccess() {
                runQueueOnce();
            }

            @Override
            public void onFail() {
                runQueueOnce();
            }

            private void runQueueOnce() {
                synchronized (MeshCmdQueue.this) {
                    if (!isReported) {
                        isReported = true;
                        runQueue();
                    }
                }
            }
        };
        runnable.setRunCmdCallback(callback);
        mQueue.offer(runnable);
        if (!isRunning) {
            runQueue();
        }
    }

    private synchronized void runQueue() {
        if (mQueue.isEmpty()) {
            isRunning = false;
        } else {
            // isRunning is set before run() is called, so a command that completes synchronously
            // leaves the correct state behind.
            isRunning = true;
            mQueue.poll().run();
        }
    }

    public synchronized boolean isEmpty() {
        return mQueue.isEmpty();
    }
}
