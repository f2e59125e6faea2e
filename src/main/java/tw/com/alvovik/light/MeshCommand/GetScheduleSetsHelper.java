/*
 * Gathers a mesh node's alarms and turns them into schedule sets for a group. start() queues a
 * GetAlarmMapRunnable; the returned alarm IDs are narrowed to the group's range from
 * BltcScheduleSetController, and one GetAlarmRunnable is queued per remaining ID. processedMap
 * marks each ID as pending (false) or done (true). When none is pending, checkEnd has
 * BltcScheduleSetController build schedule sets from the collected alarm infos, sorts them and
 * passes them to Callback. A failed map read reports GET_ALARM_MAP_FAIL instead.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class GetScheduleSetsHelper {
    public static final String MESHADDRESS_INCORRECT = "meshAddress incorrect";
    public static final String GET_ALARM_MAP_FAIL = "get alarm map fail";
    private final String TAG = getClass().getSimpleName();
    private int mLightAddr;
    private Callback mCallback;
    private int mGroupAddr = 0;
    private ArrayList<BltcAlarmInfo> mBltcAlarmInfos = new ArrayList<>();
    private ArrayList<Integer> mAlarmIds;
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();

    public GetScheduleSetsHelper(int meshAddr, Callback callback, int groupAddr) {
        mLightAddr = meshAddr;
        mCallback = callback;
        mGroupAddr = groupAddr;
    }

    public void start() {
        BltcDebug.DbgLog("SyncTimer", "Start get scheduleSets, mLightAddr=0x" + Integer.toHexString(mLightAddr) + "mGroupAddr=" + mGroupAddr);
        // Only node addresses below 0x8000 are read; anything higher ends at once with
        // MESHADDRESS_INCORRECT.
        if (mLightAddr < 0x8000) {
            getAlarmTable();
        } else {
            if (mCallback != null) {
                mCallback.onFail(MESHADDRESS_INCORRECT);
            }
        }
    }

    private void getAlarmTable() {
        GetAlarmMapRunnable getSceneMapRunnable = new GetAlarmMapRunnable(mLightAddr, new GetAlarmMapRunnable.GetAlarmMapCallback() {
            @Override
            public void getAlarmMapTableSuccess(int meshAddr, List<Integer> alarmIds) {
                // A reply for another address is ignored. An empty ID list, or a list that filters
                // down to nothing, skips the alarm reads and goes straight to checkEnd. checkEnd
                // then reports schedule sets built from no alarm infos.
                if (meshAddr == mLightAddr) {
                    if (alarmIds.size() == 0) {
                        BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess,no alarm");
                        mAlarmIds = new ArrayList<Integer>();
                        checkEnd();
                    } else {
                        mAlarmIds = filterAlarmIds(alarmIds);
                        if (mAlarmIds.size() == 0) {
                            BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, no alarmId match");
                            checkEnd();
                        } else {
                            BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, mAlarmIds=" + BltcUtil.intListToString(mAlarmIds));
                            getAlarms();
                        }
                    }
                }
            }

            @Override
            public void getAlarmMapTableFail(int meshAddr) {
                if (mCallback != null) {
                    mCallback.onFail(GET_ALARM_MAP_FAIL);
                }
            }
        });
        MeshCmdQueue.getInstance().Offer(getSceneMapRunnable);
    }

    /**
     * Keeps the IDs that fall within the inclusive min..max that BltcScheduleSetController gives
     * for mGroupAddr, in their original order.
     */
    private ArrayList<Integer> filterAlarmIds(List<Integer> alarmIds) {
        int alarmIdMax = BltcScheduleSetController.getInstance().getAlarmIdMax(mGroupAddr);
        int alarmIdMin = BltcScheduleSetController.getInstance().getAlarmIdMin(mGroupAddr);
        ArrayList<Integer> result = new ArrayList();

        for (int single_id : alarmIds) {
            if (single_id >= alarmIdMin && single_id <= alarmIdMax) {
                result.add(single_id);
            }
        }
        BltcDebug.DbgLog(TAG, "filterAlarmIds, lightAddr=" + mLightAddr + ",groupAddr=" + mGroupAddr + ",alarmId=" + alarmIdMin + "~" + alarmIdMax);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < result.size(); i++) {
            builder.append(Integer.toString(result.get(i)) + ",");
        }
        BltcDebug.DbgLog(TAG, "filterAlarmIds, ids=" + builder.toString());
        return result;
    }

    private void getAlarms() {
        BltcDebug.DbgLog(TAG, "getAlarms,target alarm");
        for (int id : mAlarmIds) {
            GetAlarmRunnable getAlarmRunnable = new GetAlarmRunnable(mLightAddr, id, new GetAlarmRunnable.GetAlarmDoneCallback() {
                @Override
                public void getAlarmSuccess(int meshAddr, BltcAlarmInfo alarmInfo) {
                    // Success is recorded only for mLightAddr; a report for another address leaves
                    // that ID's entry unchanged.
                    if (mLightAddr == meshAddr) {
                        mBltcAlarmInfos.add(alarmInfo);
                        processedMap.put(alarmInfo.id, true);
                        BltcDebug.DbgLog("SyncTimer", this.toString() + ",getAlarmSuccess, meshAddress=" + meshAddr + ",alarmInfo.id=" + alarmInfo.id + ",received alarm size=" + mBltcAlarmInfos.size());
                        checkEnd();
                    }
                }

                @Override
                public void getAlarmFail(int meshAddr, int alarmId) {
                    // A failed read still marks the ID as done, so one lost alarm does not hold
                    // back the result; that ID simply has no entry in mBltcAlarmInfos.
                    processedMap.put(alarmId, true);
                    BltcDebug.DbgLog("SyncTimer", "getSceneFail, meshAddress=" + meshAddr + ",sceneId=" + alarmId);
                    checkEnd();
                }
            });
            MeshCmdQueue.getInstance().Offer(getAlarmRunnable);
            processedMap.put(id, false);
        }
    }

    /**
     * An ID with no entry or a false entry means reads are still outstanding, so nothing is
     * reported yet.
     */
    private void checkEnd() {
        for (int id : mAlarmIds) {
            Boolean record = processedMap.get(id);
            if (record == null) {
                return;
            } else if (record == false) {
                return;
            }
        }

        //all process are done.
        ArrayList<BltcScheduleSet> bltcScheduleSets = BltcScheduleSetController.getInstance().getScheduleSets(mBltcAlarmInfos, mGroupAddr);
        // Sorting uses BltcScheduleSet's natural ordering, so the callback receives the sets in
        // that order, not in the order the alarms arrived.
        Collections.sort(bltcScheduleSets);
        BltcDebug.DbgLog("SyncTimer", "mLightAddr=" + mLightAddr + ",mGroupAddr=" + mGroupAddr + ", get ScheduleSets, size=" + bltcScheduleSets.size());
        if (mCallback != null) {
            mCallback.getScheduleSets(mLightAddr, bltcScheduleSets);
        }
    }

    public interface Callback {
        void getScheduleSets(int meshAddr, ArrayList<BltcScheduleSet> bltcScheduleSets);

        void onFail(String message);
    }
}
