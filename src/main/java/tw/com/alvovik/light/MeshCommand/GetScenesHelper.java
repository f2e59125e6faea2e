/*
 * Gathers the scenes that one mesh node holds for a group. start() queues a GetSceneMapRunnable,
 * whose scene ID list is narrowed to the group's ID block; one GetSceneRunnable is then queued per
 * remaining ID. processedMap records each ID as pending (false) or done (true). checkEnd hands the
 * collected scenes to Callback once every ID is done, whether its read succeeded or failed. A
 * failed map read reports GET_SCENE_MAP_FAIL instead.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.util.BltcDebug;

public class GetScenesHelper {
    public static final String MESHADDRESS_INCORRECT = "meshAddress incorrect";
    public static final String GET_SCENE_MAP_FAIL = "get scene map fail";
    private final String TAG = getClass().getSimpleName();
    private int mLightAddr;
    public Callback mCallback;
    private int mGroupAddr;
    private ArrayList<BltcScene> scenes = new ArrayList<>();
    private List<Integer> mSceneIds;
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private GetSceneMapRunnable getSceneMapRunnable;

    private GetSceneMapRunnable.GetSceneMapCallback getSceneMapCallback = new GetSceneMapRunnable.GetSceneMapCallback() {
        @Override
        public void getSceneMapTableSuccess(int meshAddr, List<Integer> sceneIds) {
            // The map runnable reports only its own node's reply; other addresses are dropped here
            // too.
            if (mLightAddr != meshAddr) {
                return;
            }
            // This runs inside the map runnable's success report, before that runnable calls its
            // queue callback. So the scene reads queued below are only enqueued here, and they
            // start one by one after the map command reports to the queue.
            mSceneIds = filterSceneIds(sceneIds);
            getScenes();
        }

        @Override
        public void getSceneMapTableFail(int meshAddr) {
            if (mCallback != null) {
                mCallback.onFail(GET_SCENE_MAP_FAIL);
            }
        }
    };

    public GetScenesHelper(int meshAddr, Callback callback, int groupAddr) {
        mLightAddr = meshAddr;
        mCallback = callback;
        mGroupAddr = groupAddr;
    }

    public void start() {
        // Addresses of 0x8000 and above are rejected with MESHADDRESS_INCORRECT, so only node
        // addresses below that are read.
        if (mLightAddr < 0x8000) {
            getSceneTable();
        } else {
            if (mCallback != null) {
                mCallback.onFail(MESHADDRESS_INCORRECT);
            }
        }
    }

    private void getSceneTable() {
        getSceneMapRunnable = new GetSceneMapRunnable(mLightAddr, getSceneMapCallback);
        MeshCmdQueue.getInstance().Offer(getSceneMapRunnable);
    }

    /**
     * Group addresses 0x8001 to 0x8010 each own an 8-ID block starting at 9. For 0x8003, min = 2 ×
     * 8 + 9 = 25 and max = 32. Any other group address, 0 included, keeps IDs 1 to 8. IDs outside
     * the block are dropped, and the remaining IDs keep their order.
     */
    private ArrayList<Integer> filterSceneIds(List<Integer> sceneIds) {
        int sceneIdMin = 1;
        int sceneIdMax = 8;
        if (mGroupAddr >= 0x8001 && mGroupAddr <= 0x8010) {
            sceneIdMin = (mGroupAddr - 0x8001) * 8 + 9;
            sceneIdMax = sceneIdMin + 7;
        }
        ArrayList<Integer> result = new ArrayList();

        for (int single_id : sceneIds) {
            if (single_id >= sceneIdMin && single_id <= sceneIdMax) {
                result.add(single_id);
            }
        }
        BltcDebug.DbgLog(TAG, "filterSceneIds, meshAddr=" + mLightAddr + ",groupAddr=" + mGroupAddr + ",sceneId=" + sceneIdMin + "~" + sceneIdMax);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < result.size(); i++) {
            builder.append(Integer.toString(result.get(i)) + ",");
        }
        BltcDebug.DbgLog(TAG, "filterSceneIds, ids=" + builder.toString());
        return result;
    }

    /**
     * If the filtered list is empty, no read is queued and checkEnd reports an empty list at once.
     */
    private void getScenes() {
        if (mSceneIds.isEmpty()) {
            checkEnd();
            return;
        }
        for (int id : mSceneIds) {
            GetSceneRunnable getSceneRunnable = new GetSceneRunnable(mLightAddr, id, new GetSceneRunnable.GetSceneDoneCallback() {
                @Override
                public void getSceneSuccess(int meshAddr, BltcScene scene) {
                    // Scenes are appended in arrival order, and a failed read adds nothing, so
                    // this list can be shorter than mSceneIds.
                    scenes.add(scene);
                    processedMap.put(scene.id, true);
                    BltcDebug.DbgLog(TAG, "getSceneSuccess, meshAddress=" + meshAddr + ",received scenes size=" + scenes.size());
                    checkEnd();
                }

                @Override
                public void getSceneFail(int meshAddr, int sceneId) {
                    processedMap.put(sceneId, true);
                    BltcDebug.DbgLog(TAG, "getSceneFail, meshAddress=" + meshAddr + ",sceneId=" + sceneId);
                    checkEnd();
                }
            });
            MeshCmdQueue.getInstance().Offer(getSceneRunnable);
            processedMap.put(id, false);
        }
    }

    /**
     * Returns early while any ID is missing from processedMap or is still false. Duplicate IDs
     * share one map entry, so they count once.
     */
    private void checkEnd() {
        for (int id : mSceneIds) {
            Boolean record = processedMap.get(id);
            if (record == null) {
                return;
            } else if (record == false) {
                return;
            }
        }

        //all process are done.
        if (mCallback != null) {
            mCallback.getScenes(mLightAddr, scenes);
        }
    }

    public interface Callback {
        void getScenes(int meshAddr, ArrayList<BltcScene> scenes);

        void onFail(String message);
    }
}
