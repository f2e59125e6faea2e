/*
 * Adds a list of devices to one group and reports when every device has an outcome. run queues one
 * AddGroupRunnable per member on the shared command queue. Each result is sorted into a success
 * list, a full-group-table list or a failure list, and checkEnd fires the callback when the three
 * sizes add up to the member count.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class AddGroupHelper {
    private final String TAG = getClass().getSimpleName();
    private ResultCallback mCallback;
    private int mGroupAddr;
    private ArrayList<Integer> mMemberList;
    private ArrayList<Integer> successList = new ArrayList();
    private ArrayList<Integer> failList = new ArrayList();
    private ArrayList<Integer> fullList = new ArrayList();

    public AddGroupHelper(int groupAddr, ArrayList<Integer> memberList, ResultCallback callback) {

        mGroupAddr = groupAddr;
        mMemberList = memberList;
        mCallback = callback;
    }


    public void run() {
        // A duplicate address gets its own command and is counted separately. An empty list queues
        // nothing, so addGroupEnd is never called.
        for (int i = 0; i < mMemberList.size(); i++) {
            int meshAddr = mMemberList.get(i);

            AddGroupRunnable addGroupRunnable = new AddGroupRunnable(meshAddr, mGroupAddr, new AddGroupRunnable.AddGroupResultCallback() {
                @Override
                public void onSuccess(int meshAddr) {
                    successList.add(meshAddr);
                    checkEnd();
                }

                @Override
                public void onFail(int meshAddr, String msg) {
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
                    BltcDebug.DbgLog(TAG, "addGroup onFail, " + light.name + "(" + meshAddr + ")," + msg);

                    // Only the GROUP_REGISTER_FULL message goes to fullList; any other failure
                    // text lands in failList.
                    if (msg.equals(AddGroupRunnable.GROUP_REGISTER_FULL)) {
                        fullList.add(meshAddr);
                    } else {
                        // MESSAGE of ADD_GROUP_FAIL
                        failList.add(meshAddr);
                    }
                    checkEnd();
                }
            });

            MeshCmdQueue.getInstance().Offer(addGroupRunnable);
        }
    }

    private void checkEnd() {
        // Checked after each result; for example, with 3 members, 2 successes plus 1 full reply
        // sum to 3 and end the batch.
        if (successList.size() + failList.size() + fullList.size() == mMemberList.size()) {
            if (mCallback != null) {
                mCallback.addGroupEnd(mGroupAddr, successList, failList, fullList);
            }
        }
    }

    public interface ResultCallback {
        void addGroupEnd(int groupAddr, ArrayList<Integer> successList, ArrayList<Integer> failList, ArrayList<Integer> fullList);
    }
}
