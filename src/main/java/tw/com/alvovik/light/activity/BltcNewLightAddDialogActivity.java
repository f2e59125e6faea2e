/*
 * Walks a list of selected light MACs one at a time, moving each from the factory mesh into the
 * app's own mesh and recording it as a light. For the entry at mMacListIdx, a MAC already held by
 * StrangerLights is recorded directly. Any other MAC gets a MAC-filtered scan; a matching scan
 * result triggers a mesh update with a chosen mesh address, and the completed-status event stores
 * the light. Scan results, scan timeouts, status events and a 10 s watchdog each either retry the
 * current entry or advance mMacListIdx. The per-entry arrays are parallel to mMacList, and the
 * result carries the number of lights changed.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * Receives the four Telink event types registered in onStart through performed; those callbacks
 * and the Runnables on its two Handlers drive the per-entry cursor.
 */
public class BltcNewLightAddDialogActivity extends Activity implements EventListener<String> {

    private String TAG = getClass().getSimpleName();

    /**
     * Key under which finishAddLight stores mChangedLightCount in the returned intent.
     */
    public static final String resultUpdateSuccessCount="UPDATE_SUCCESS_COUNT";

    private TelinkLightApplication mApplication;
    /**
     * Holds the delayed scan Runnables, kept apart from mHandlerTimeout so that stopping the
     * watchdog, which clears every callback on that handler, leaves a pending scan in place.
     */
    private Handler mHandler = new Handler();
    /**
     * Counts entries finished through onUpdateCompleted, whether by mesh update or from
     * StrangerLights; reaching mMacList.size() ends the dialog.
     */
    private int mChangedLightCount = 0;
    /**
     * Set in onLeScan to the scan result that updateMesh then gives a mesh address and sends.
     */
    private DeviceInfo mCurrentDeviceInfo;
    private ArrayList<String> mMacList;
    /**
     * Cursor into mMacList for the entry being handled; it advances on success, after retries run
     * out, or on timeout, and can pass the end, so callers check it before indexing.
     */
    private int mMacListIdx;
    /**
     * Per-entry flags indexed like mMacList through getMacListPosition; set when an update is
     * sent, cleared on a failure status.
     */
    private boolean[] isUpdateing;
    /**
     * Per-entry count of retried update failures, capped by UPDATE_MESH_MAX_RETRY_CNT.
     */
    private int updateMeshRetryCnt[];
    /**
     * Per-entry count of timeout retries, shared by the watchdog and onLeScanTimeout, so between
     * them an entry gets one extra scan before it is skipped.
     */
    private int timeOutRetryCnt[];
    private TextView mTvProgress;

    private Handler mHandlerTimeout = new Handler();
    /**
     * The watchdog spans both the 10 s scan and the update after it, since it starts with the scan
     * and stops only on a completed or failed status or a scan timeout.
     */
    private final int UPDATE_MESH_TIME_OUT_MS = 10000;
    private final int UPDATE_MESH_TIME_OUT_MAX_CNT = 1;

    /**
     * With retryCnt<3, failures seen at counts 0, 1 and 2 retry and the fourth moves on, so one
     * MAC gets up to four update attempts on this path.
     */
    private static final int UPDATE_MESH_MAX_RETRY_CNT=3;
    private StrangerLights strangerLights = StrangerLights.getInstance();
    private BltcLights bltcLights = BltcLights.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_new_light_add_dialog);
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The launching intent must carry MAC_LIST; an empty list gives empty per-entry arrays and
        // onStart then starts no scan.
        mMacList=(ArrayList<String>)getIntent()
                .getExtras().get("MAC_LIST");
        mMacListIdx=0;

        isUpdateing= new boolean[mMacList.size()];
        Arrays.fill(isUpdateing,false);
        updateMeshRetryCnt= new int[mMacList.size()];
        Arrays.fill(updateMeshRetryCnt,0);
        timeOutRetryCnt= new int[mMacList.size()];
        Arrays.fill(updateMeshRetryCnt,0);

        mTvProgress=(TextView)findViewById(R.id.tv_progress);
        String message,selectedCntTxt;
        // Shows 0 added out of the selected count; onUpdateCompleted rewrites the text in the same
        // two-line form.
        message ="0";
        selectedCntTxt=Integer.toString(mMacList.size());
        message=getString(R.string.new_light_added_count)+message;
        selectedCntTxt=getString(R.string.new_light_selected_count)+selectedCntTxt;
        message=message+"\n"+selectedCntTxt;
        mTvProgress.setText(message);
    }

    @Override
    protected void onDestroy() {
        mApplication.removeEventListener(this);
        // Cancels pending scans and the watchdog so no Runnable runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerTimeout.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Listeners and pending Runnables are dropped whenever the dialog stops; onStart registers
        // again and restarts at the current mMacListIdx, so an interrupted scan or watchdog is
        // begun anew for that entry.
        mApplication.removeEventListener(this);
        mHandler.removeCallbacksAndMessages(null);
        mHandlerTimeout.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mApplication = TelinkLightApplication.getApp();
        mApplication = (TelinkLightApplication) this.getApplication();

        // performed dispatches on these same four type strings.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR",this);
        // The stranger check runs first because it may complete this entry and move mMacListIdx
        // forward. The scan here only starts when no stranger light was completed.
        if(mMacListIdx < mMacList.size()){
            scanCurrentOrAddStranger(0);
        }


    }

    /**
     * Scans for any device still on the factory mesh, with no MAC filter; the delay is in
     * milliseconds, as postDelayed takes it.
     */
    private void startScan(int delaySec) {
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no mesh set up, nothing is scanned and no watchdog is started.
                if (mApplication.isEmptyMesh()) {
                    Log.d(TAG, "Mesh is empty");
                    return;
                }

                Mesh mesh = mApplication.getMesh();
                LeScanParameters params = LeScanParameters.create();
                params.setMeshName(mesh.factoryName);
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(10);
                params.setScanMode(true);
                TelinkLightService.Instance().startScan(params);
                Log.d(TAG, "Start scan, mesh=" + mesh.factoryName);
                startUpdateMeshTimeoutDetect();

            }
        }, delaySec);

    }

    /**
     * Same scan restricted to scanMac; each retry, and each move to an entry that needs a scan,
     * comes here. The delay is in milliseconds; callers pass 0 or 1000.
     */
    private void startScanWithMac(final String scanMac,int delaySec){
        TelinkLightService.Instance().idleMode(true);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mApplication.isEmptyMesh()) {
                    Log.d(TAG, "Mesh is empty");
                    return;
                }

                Mesh mesh = mApplication.getMesh();
                LeScanParameters params = LeScanParameters.create();
                params.setMeshName(mesh.factoryName);
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(10);
                params.setScanMode(true);
                params.setScanMac(scanMac);
                TelinkLightService.Instance().startScan(params);
                Log.d(TAG, "Start scan with mac, mesh=" + mesh.factoryName
                +",mMacListIdx="+mMacListIdx+",mac="+scanMac);
                // Starts the watchdog only once the scan is issued, replacing any earlier one.
                startUpdateMeshTimeoutDetect();

            }
        }, delaySec);

    }

    @Override
    public void performed(Event<String> event) {
        // Other event types are ignored; each cast assumes the event class that the Telink library
        // sends for that type.
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                onLeScan((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                onLeScanTimeout((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                onMeshEventError((MeshEvent)event);
                break;
        }

    }

    /**
     * Errors are only logged; progress is left to the watchdog and the scan timeout.
     */
    private void onMeshEventError(MeshEvent event){
        Log.d(TAG,"Mesh event error");
    }

    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        switch (deviceInfo.status) {

            // update mesh failure
            case 12:
                setIsUpdateing(deviceInfo.macAddress,false);
                // The counter is looked up by the reported MAC while the retry scans the entry at
                // mMacListIdx; the two agree when the failing device is the current entry.
                int retryCnt=getUpdateMeshRetryCnt(deviceInfo.macAddress);
                if(retryCnt<UPDATE_MESH_MAX_RETRY_CNT) {
                    Log.d(TAG,"Update mesh fail,mac="+deviceInfo.macAddress
                    +",retry cnt="+retryCnt+",try again");
                    if(mMacListIdx<mMacList.size()){
                        setUpdateMeshRetryCnt(deviceInfo.macAddress,++retryCnt);
                        // Retries the current entry after 1 s through the delayed-scan handler.
                        startScanWithMac(mMacList.get(mMacListIdx),1000);
                    }else {
                        Log.d(TAG,"Update mesh failure, and mMacList run out");
                        finishAddLight();
                    }
                }else{
                    Log.d(TAG,"Update mesh fail,mac="+deviceInfo.macAddress
                    +",retry cnt="+retryCnt+", try next");
                    // Retries are used up, so the cursor moves on and the next entry is tried, or
                    // the dialog ends if none remain.
                    if(++mMacListIdx < mMacList.size()){
                        scanCurrentOrAddStranger(1000);
                    }else{
                        finishAddLight();
                    }
                }
                // Stopping the watchdog after posting the delayed scan is fine, because the scan
                // sits on mHandler and restarts the watchdog when it runs a second later.
                stopUpdateMeshTimeoutDetect();
                break;
            // update mesh completed
            case 10:
                Log.d(TAG, "STATUS_UPDATE_MESH_COMPLETED, mac="
                        + deviceInfo.macAddress+",meshID="
                        +Integer.toString(deviceInfo.meshAddress));
                stopUpdateMeshTimeoutDetect();
                onUpdateCompleted(deviceInfo);
                break;
            // scan mesh timeout
            case 41:
                Log.d(TAG, "Scan mesh timeout");
                // Only logged; the scan timeout event and the watchdog drive progress.
                break;
        }
    }

    private void onLeScan(LeScanEvent event) {
        DeviceInfo deviceInfo = event.getArgs();

        Log.d(TAG, "onLeScen,MAC="
                +deviceInfo.macAddress+",meshName="+deviceInfo
                .meshName);

        // A device outside the selection starts the filtered scan for the current entry again at
        // once.
        if(!isExistInMacList(deviceInfo.macAddress)){
            if(mMacListIdx<mMacList.size()) {
                startScanWithMac(mMacList.get(mMacListIdx), 0);
            }else{
                Log.d(TAG,"onLeScan, not in mMacList, and no other device " +
                        "need to update mesh");
                finishAddLight();
            }
            return;
        }

        // A result for any listed MAC, not only the current entry, goes straight to the update.
        mCurrentDeviceInfo = deviceInfo;
        updateMesh(deviceInfo);

    }

    /**
     * Linear search where the first match wins; a MAC not in the list returns 0, so the flag and
     * counter helpers then use the first entry's slot.
     */
    private int getMacListPosition(String macAddress){
        for(int i=0;i<mMacList.size();i++){
            if(mMacList.get(i).equals(macAddress)){
                return i;
            }
        }
        return 0;
    }

    private boolean checkIsUpdating(String macAddress){
        int macListPosition=getMacListPosition(macAddress);
        return isUpdateing[macListPosition];
    }

    private void setIsUpdateing(String macAddress,boolean isUpdating){

        int macListPosition=getMacListPosition(macAddress);
        isUpdateing[macListPosition]=isUpdating;

    }

    private int getUpdateMeshRetryCnt(String macAddress){
        int macListPosition=getMacListPosition(macAddress);
        return updateMeshRetryCnt[macListPosition];

    }

    private void setUpdateMeshRetryCnt(String macAddress,int cnt){
        int macListPosition=getMacListPosition(macAddress);
        updateMeshRetryCnt[macListPosition]=cnt;
    }

    /**
     * Cancel-then-post keeps at most one watchdog pending. When it fires past the end of the list
     * it uses the last slot: with three MACs and mMacListIdx 3, idx is 2.
     */
    private void startUpdateMeshTimeoutDetect(){
        stopUpdateMeshTimeoutDetect();
        mHandlerTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                int idx;
                if(mMacListIdx<mMacList.size()){
                    idx=mMacListIdx;
                }else{
                    idx=mMacList.size()-1;
                }
                int cnt=timeOutRetryCnt[idx];
                // With a limit of 1, the first expiry for an entry rescans it after 1 s and the
                // second skips to the next entry.
                if(cnt<UPDATE_MESH_TIME_OUT_MAX_CNT){
                    Log.d(TAG, "UpdateMesh time out cnt="+cnt
                    +", try again");
                    timeOutRetryCnt[idx]=cnt+1;
                    startScanWithMac(mMacList.get(idx),1000);
                }else{
                    if(++mMacListIdx<mMacList.size()){
                        Log.d(TAG, "UpdateMesh time out cnt="+cnt
                        +", try next");
                        scanCurrentOrAddStranger(1000);
                    }else{
                        Log.d(TAG, "UpdateMesh time out, no next, finish");
                        mHandlerTimeout.removeCallbacksAndMessages(null);
                        finishAddLight();
                    }
                }
            }
        }, UPDATE_MESH_TIME_OUT_MS);
    }

    /**
     * Clears every pending callback on mHandlerTimeout, which holds only watchdog Runnables.
     */
    private void stopUpdateMeshTimeoutDetect(){
        Log.d(TAG,"Stop update mesh time out detect, clear handler callbacks");
        mHandlerTimeout.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the update that moves the scanned device from the factory name and password to the
     * mesh's own name and password.
     */
    private void updateMesh(DeviceInfo deviceInfo) {
        Mesh mesh = mApplication.getMesh();

        // getFreeMesh calls finish when the stored lights are full, hence the isFinishing check
        // before any update is sent.
        int meshAddr = getFreeMesh(deviceInfo);
        if (isFinishing()) return;

        //if mac exist in BltcLights, get original mesh address
        BltcLight bltcLight=bltcLights.getByMacAddress(deviceInfo.macAddress);
        if(bltcLight!=null){
            // A known MAC keeps its stored address, which onUpdateCompleted relies on when it
            // looks that light up by mesh address.
            meshAddr=bltcLight.meshAddress;
        }

        LeUpdateParameters params = Parameters.createUpdateParameters();
        params.setOldMeshName(mesh.factoryName);
        params.setOldPassword(mesh.factoryPassword);

        params.setNewMeshName(mesh.name);
        params.setNewPassword(mesh.password);
        // mCurrentDeviceInfo is the object onLeScan passed in, so the chosen address travels with
        // it in the device list.
        mCurrentDeviceInfo.meshAddress = meshAddr;
        params.setUpdateDeviceList(mCurrentDeviceInfo);

        TelinkLightService.Instance().updateMesh(params);
        setIsUpdateing(mCurrentDeviceInfo.macAddress,true);
        Log.d(TAG, "updateMesh, mesh=" + mesh.name +
                ",MAC=" + mCurrentDeviceInfo.macAddress+
                ",meshAddr="+Integer.toString(mCurrentDeviceInfo.meshAddress));
    }

    /**
     * Tries an address from the MAC's last byte first, then searches upward for one used neither
     * by stored lights nor by stranger lights.
     */
    private int getFreeMesh(DeviceInfo deviceInfo) {
        Mesh mesh = mApplication.getMesh();
        String mac =deviceInfo.macAddress;
        int DEFAULT_BLE_MESH_ADDRESS = 0x01;

        // try the last byte of the MAC address as the default mesh address first
        if(mac!=null) {
            // Takes the last two hex characters: a MAC ending "3C" gives 60, one ending "FC" gives
            // 252, folded below to 2.
            String hexNode = mac.substring(mac.length() - 2);
            try {
                int intNode = Integer.parseInt(hexNode, 16);
                // Values 251 to 255 fold to 1 to 5, keeping the candidate at or below 250.
                if(intNode>250){
                    intNode -= 250;
                }

                // The candidate is used only if it is nonzero and free in both BltcLights and
                // StrangerLights; a tail ending "00" falls through to the search.
                if (!BltcLights.getInstance().isExist(intNode) &&
                        intNode !=0 &&
                        !strangerLights.isExist(intNode)) {
                    Log.d(TAG, "MAC=" + mac+",Default mesh address "+
                    intNode+" is free to use");
                    return intNode;
                }
            }catch (Exception e){
                Log.d(TAG,e.toString());
            }
        }

        // The counter starts at 1 and is incremented before the first test, so the search checks
        // 2, 3, 4 and on; address 1 is reachable only through the MAC byte.
        while (true) {
            if (DEFAULT_BLE_MESH_ADDRESS < 1) {
                DEFAULT_BLE_MESH_ADDRESS=1;
            }else{
                DEFAULT_BLE_MESH_ADDRESS++;
            }

            if (!BltcLights.getInstance().isExist(DEFAULT_BLE_MESH_ADDRESS) &&
                    !strangerLights.isExist(DEFAULT_BLE_MESH_ADDRESS)) {
                Log.d(TAG,"mesh address "+Integer.toString(DEFAULT_BLE_MESH_ADDRESS)
                +" is free to use");
                return DEFAULT_BLE_MESH_ADDRESS;
            } else {
                Log.d(TAG,"mesh address "+Integer.toString(DEFAULT_BLE_MESH_ADDRESS)
                +" already exist");
                // Only when 254 lights are already stored does the dialog close, with no address
                // handed out; otherwise it clears mesh.devices and keeps counting upward, so the
                // address can pass 254.
                if (DEFAULT_BLE_MESH_ADDRESS >= 254) {
                    if (BltcLights.getInstance().size() >= 254) {
                        BltcDialogMessage dialogMsg = new BltcDialogMessage(this);
                        dialogMsg.setTitle(getString(R.string.title_light_full));
                        dialogMsg.setMessage(getString(R.string.message_light_full));
                        dialogMsg.show();
                        finish();
                        return DEFAULT_BLE_MESH_ADDRESS;
                    } else {
                        mesh.devices.clear();
                    }
                }
            }
        }
    }

    /**
     * Exact string equality, so the listed MACs must match the scan result's format and case.
     */
    private boolean isExistInMacList(String macAddress){
        boolean isExist=false;
        for(String mac:mMacList){
            if(mac.equals(macAddress)){
                isExist=true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Shares timeOutRetryCnt with the watchdog, so a retry taken by either one counts for both.
     */
    private void onLeScanTimeout(LeScanEvent event) {
        Log.d(TAG, "onLeScenTimeout");
        stopUpdateMeshTimeoutDetect();
        // All selected entries are done, so nothing is left to scan.
        if(mChangedLightCount>=mMacList.size()){
            Log.d(TAG, "LeScan time out, total "
                    + Integer.toString(mMacList.size())
                    + "lights add complete");
            finishAddLight();
            return;
        }

        if(mMacListIdx>=mMacList.size()){
            Log.d(TAG,"LeScan time out, mMacList all tried");
            finishAddLight();
            return;
        }

        // One retry per entry: at count 0 the entry is scanned again at once and the count becomes
        // 1; at count 1 it is skipped.
        if(timeOutRetryCnt[mMacListIdx]<1){
            Log.d(TAG,"LeScan time out, start scan again, mMacList["
                    +mMacListIdx+"]="+mMacList.get(mMacListIdx));
            timeOutRetryCnt[mMacListIdx]++;
            startScanWithMac(mMacList.get(mMacListIdx),0);
            return;
        }

        mMacListIdx++;
        if(mMacListIdx>=mMacList.size()){
            Log.d(TAG,"LeScan time out, no next");
            finishAddLight();
            return;
        }

        Log.d(TAG,"LeScan time out, start scan next, mMacList["
                +mMacListIdx+"]="+mMacList.get(mMacListIdx));
        scanCurrentOrAddStranger(0);

    }





    /**
     * Records a finished entry in one of two ways: a new MAC becomes a new light, while a known
     * MAC is reset to a bare light at its stored address. Both count towards mChangedLightCount
     * and start the next entry.
     */
    private void onUpdateCompleted(DeviceInfo deviceInfo) {

        if( deviceInfo.meshAddress == 0x4d ){
            BltcDebug.DbgLog(TAG,"77");
        }
        //If mac not exist in light list
        if(!bltcLights.isExist(deviceInfo.macAddress)) {
            BltcLight light = new BltcLight();

            light.macAddress = deviceInfo.macAddress;
            light.meshAddress = deviceInfo.meshAddress;
            light.type = bltcLights.getLightType(deviceInfo.productUUID);

            // Adds a numeric suffix until the name is unused: if "Light" and "Light-1" exist, the
            // new light is named "Light-2".
            String defaultName = BltcLights.getInstance().getDefaultName(light);
            String tmpName=defaultName;
            int idx = 0;

            while(bltcLights.isNameExist(tmpName)){
                idx++;
                tmpName=defaultName+"-"+idx;
            }
            light.name=tmpName;

            // Stored in memory, given the default night scene, then saved to the database with no
            // completion callback.
            bltcLights.add(light);

            BltcSceneController.appendDefaultNightScene(light);

            DatabaseController.getInstance().addLight(light,null);

            Log.d(TAG,"Update mesh completed, macAddress="+light.macAddress+
            ",meshAddress="+Integer.toString(light.meshAddress));
        }else{//if mac exist in light list
            Log.d(TAG,"onUpdateCompleted, macAddress "+deviceInfo.macAddress+" exist in light list");
            // The re-added light leaves every group it belonged to, both in memory and in the
            // database.
            BltcGroups bltcGroups=BltcGroups.getInstance();
            DatabaseController databaseController=DatabaseController.getInstance();

            for(int i=0;i<bltcGroups.size();i++){
                BltcGroup bltcGroup=bltcGroups.get(i);
                if(bltcGroup.isMemberExist(deviceInfo.meshAddress)){
                    bltcGroup.removeMemberAddr(deviceInfo.meshAddress);
                    databaseController.removeMember(bltcGroup.meshAddress,deviceInfo.meshAddress);
                    // A group left with no members also loses its scenes, timers and schedule
                    // sets.
                    if(bltcGroup.isMemberEmpty()){
                        bltcGroup.removeAllScene();
                        bltcGroup.removeAllTimerAndScheduleSet();
                    }
                }
            }

            BltcLights bltcLights=BltcLights.getInstance();
            // Looked up by mesh address; for a MAC found in BltcLights, updateMesh reused its
            // stored address, so this finds that light.
            BltcLight bltcLight=bltcLights.getByMeshAddress(deviceInfo.meshAddress);
            bltcLight.appScenes.clear();
            bltcLight.scenes.clear();

            BltcTimers bltcTimers=BltcTimers.getInstance();
            // remove(timerIdx) shifts later timers down, so the index steps back one to check the
            // timer that moved into this slot.
            for(int timerIdx=0;timerIdx<bltcTimers.size();timerIdx++){
                if(bltcTimers.getTimer(timerIdx).targetMeshAddr==bltcLight.meshAddress){
                    bltcTimers.remove(timerIdx);
                    timerIdx--;
                }
            }

            bltcLight.scheduleSets.clear();
            // The row is deleted and written again with cleared scenes and schedules; the reload
            // that follows only logs the stored lights.
            databaseController.removeLight(bltcLight);
            databaseController.addLight(bltcLight, new LightHelper.SaveLightsCompleteCallback() {
                @Override
                public void onComplete() {
                    DatabaseController.getInstance().loadLights(new LightHelper
                            .LoadLightsCompleteCallback() {
                                @Override
                                public void onComplete(List<BltcLight> lights) {
                                    Log.d(TAG,"onUpdateCompleted, after database controller " +
                                            "addLight, lights.size="+ lights.size());
                                    for(int i=0;i<lights.size();i++) {
                                        BltcDebug.DbgLog(TAG, lights.get(i).name +
                                                ":" + lights.get(i).meshAddress +
                                                ",mac=" + lights.get(i).macAddress);
                                    }
                                }
                            });
                }
            });
        }
        // The count, progress text and cursor advance the same way for both cases.
        mChangedLightCount++;
        if(mChangedLightCount>=mMacList.size()){
            finishAddLight();
        }else{
            String message,selectedCntTxt;
            message =Integer.toString(mChangedLightCount);
            selectedCntTxt=Integer.toString(mMacList.size());
            message=getString(R.string.new_light_added_count)+message;
            selectedCntTxt=getString(R.string.new_light_selected_count)+selectedCntTxt;
            message=message+"\n"+selectedCntTxt;
            mTvProgress.setText(message);

            // Moving on from here can record a stranger light and call back into
            // onUpdateCompleted, so runs of stranger entries recurse one call per entry.
            mMacListIdx++;
            if(mMacListIdx<mMacList.size()) {
                scanCurrentOrAddStranger(0);
            }else{
                finishAddLight();
            }
        }

    }

    /**
     * Puts the count into the intent that started this activity and returns it with result code
     * 100.
     */
    private void finishAddLight(){
        Log.d(TAG,"Add new lights finish, changed lights count="+Integer.toString(mChangedLightCount));
        getIntent().putExtra(resultUpdateSuccessCount,mChangedLightCount);
        setResult(100,getIntent());
        finish();
    }
    /**
     * A MAC already held by StrangerLights is removed there and recorded through onUpdateCompleted
     * with its stored mesh address and type, with no scan or mesh update; mMacListIdx must be
     * inside the list.
     */
    private void checkAddStrangerLight(){
        String mac=mMacList.get(mMacListIdx);
        if(!strangerLights.isExist(mac)){
            return;
        }
        BltcLight bltcLight=strangerLights.getByMacAddress(mac);
        strangerLights.remove(bltcLight);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.meshAddress=bltcLight.meshAddress;
        deviceInfo.macAddress=bltcLight.macAddress;
        // The stored type's code is passed as productUUID, and onUpdateCompleted's getLightType
        // reads it from there.
        deviceInfo.productUUID=bltcLight.type.getTypeCode();
        onUpdateCompleted(deviceInfo);
    }

    /**
     * Comparing the count detects the stranger path; onUpdateCompleted has then already advanced
     * and started the next step, so scanning here as well would handle two entries at once.
     * Callers keep mMacListIdx inside the list.
     */
    private void scanCurrentOrAddStranger(int delayMs){
        int changedCnt=mChangedLightCount;
        checkAddStrangerLight();
        if(changedCnt==mChangedLightCount){
            startScanWithMac(mMacList.get(mMacListIdx),delayMs);
        }
    }
}
