/*
 * Finds lights that are not yet saved in the user's mesh and lets the user pick which ones to add.
 * On resume it loads the saved mesh, connects to it, asks every device for its MAC for five
 * seconds, then scans under the factory mesh name for ten seconds. Each device found goes into the
 * shared newLights list, which a multi-select grid adapter redraws. Two MAC listeners work on that
 * list: one stays registered for the activity's lifetime, and the other only during the query
 * window. Confirm passes the selected MACs to BltcNewLightAddDialogActivity, and when that
 * activity returns, this one finishes with result 101.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcNewLightSelectActivity extends Activity implements EventListener<String>{
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Used both as the scan timeout in seconds and, multiplied by 1000, as the delay before the
	 * busy dialog is dismissed, so the dialog stays up about as long as the scan runs.
	 */
	private static final int SCAN_NEW_LIGHT_SECOND = 10;
	/**
	 * Carries the timed query and scan steps; onPause and onDestroy clear it, which cancels any
	 * step not yet run.
	 */
	private Handler mHandler = new Handler();
	private Handler mCountingHandler = new Handler();
	private ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
	private ArrayList<String> deviceStringList = new ArrayList<String>();
	private DeviceInfo directConnectDevice;
	
	
	/**
	 * Shared by both MAC listeners, collectDevice and the adapter; it is cleared in onResume and
	 * again in collectNewLight before each new search.
	 */
	private ArrayList<BltcNewLight> newLights = new ArrayList<>();

	/**
	 * Singleton holding lights reported by MAC query that are not saved; it is emptied at the
	 * start of every search.
	 */
	private StrangerLights strangeLights = StrangerLights.getInstance();

	private boolean isScaning = false;
	private int scanStage = 0;
	private final int SCAN_SECONEDS = 10;

	private final int STAGE_MESH_SETTING_NOT_READY = 0;
	private final int STAGE_MESH_READY = 1;
	private final int STAGE_SCANNIGN = 2;
	private final int STAGE_SCAN_COMPLETE = 3;

	private EditText editTextUid;
	private EditText editTextPassword;
	private Button btnConfirm;
	/**
	 * Static so that the static setAllCheckBox can reach it; it is only valid after onCreate has
	 * run.
	 */
	private static CheckBox allCheckBox;
	private TextView tvInfo;

	private ImageView imageBack;
	private ImageView imageRefresh;
	private ListView listViewNewDevice;

	private BltcNewLightGridListAdapter newLightGridListAdapter;
	private final BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

	/**
	 * Registered in onCreate and removed in onDestroy, this listener only updates lights already
	 * in newLights and never adds one.
	 */
	private BltcMeshCommand.GetMacListener getMacListener = new BltcMeshCommand.GetMacListener() {
		@Override
		public void receivceMac(int meshAddress, String macAddress, BltcLight.LightType type, BltcLight.SType sType) {
			BltcDebug.DbgLog(TAG,
					String.format("Get MAC %s, for mMesh ID %d", macAddress, meshAddress));

			// A light already listed under this mesh address that reports a different MAC means
			// two devices share one address, so the newly reported one is moved to a free address
			// with setDeviceId, and its listing follows it there.
			for (BltcLight o : newLights) {
				if (o.meshAddress == meshAddress) {
					// A stored MAC of 12 or more characters counts as known; a null or shorter one
					// is filled in from the report below.
					if (o.macAddress != null && o.macAddress.length() >= 12) {
						if (!BltcUtil.isMacMatch(o.macAddress, macAddress)) {
							// this case come from get mac and then scan
							// if this case is happened, we should change the mMesh address
							int newMeshAddress = getFreeMeshAddress();
							// With no free address left, the clashing light keeps its address and
							// only a log line is written.
							if (newMeshAddress != NO_FREE_MESH_ADDR) {
								BltcMeshCommand.getInstance().setDeviceId(meshAddress, macAddress, newMeshAddress);
								for (BltcLight moved : newLights) {
									if (BltcUtil.isMacMatch(moved.macAddress, macAddress))
										moved.meshAddress = newMeshAddress;
								}
								BltcDebug.DbgLog(TAG,
										String.format("dulplicate mac address %s and %s, belong to meshAddress %d",
												o.macAddress, macAddress, meshAddress));
							} else {
								BltcDebug.DbgLog(TAG,
										String.format("MAC %s, can't get free meshaddress",
												macAddress));
							}
						}
					} else {
						// The light was listed before its MAC was known, so it takes the reported
						// MAC and type, and the grid is redrawn to show its icon.
						o.macAddress = macAddress;
						o.type = type;
						o.sType = sType;
						newLightGridListAdapter.notifyListDataChanged();
					}
				}
			}
		}
	};

	private Mesh mMesh;
	private TelinkLightApplication mApplication;
	private DatabaseController databaseController;
	private BltcDialogConfirm dialogConfirm;
	private BltcBusyDialog busyDialog;
	private Context mContext;

	private ArrayList<BltcLight> deviceAddrList;
	public static boolean AllChecked;
	public static final int REQUEST_QR_CODE = 111;
	public static final int GET_UPDATE_SUCCESS_COUNT = 100;

	private String scanName;

	@Override
	protected void onDestroy() {
		// Listeners and pending handler callbacks are removed so that no event or timed step
		// reaches this activity after it is gone.
		mApplication.removeEventListener(this);
		mCountingHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		BltcMeshCommand.getInstance().removeGetMacListener(getMacListener);
		BltcMeshCommand.getInstance().removeGetMacListener(mGetMacListener);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_bltc_new_light_select);
		databaseController = DatabaseController.getInstance();

		newLightGridListAdapter = new BltcNewLightGridListAdapter(this);
		listViewNewDevice = (ListView) findViewById(R.id.list_new_device);
		listViewNewDevice.setAdapter(newLightGridListAdapter);

		imageBack = (ImageView) findViewById(R.id.button_back_select_new_light);
		imageBack.setOnClickListener(onClickListener);

		imageRefresh = (ImageView) findViewById(R.id.image_refresh);
		imageRefresh.setOnClickListener(onClickListener);

		btnConfirm = (Button) findViewById(R.id.button_confirm);
		btnConfirm.setOnClickListener(onClickListener);

		allCheckBox = (CheckBox) findViewById(R.id.check_box_new_light);
		allCheckBox.setSelected(true);
		allCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (allCheckBox.isChecked()) {
					newLightGridListAdapter.setAllSelect();
				} else {
					newLightGridListAdapter.clearAllSelect();
				}
				newLightGridListAdapter.notifyDataSetChanged();
			}
		});

		BltcMeshCommand.getInstance().addGetMacListener(getMacListener);

		mContext = this;

		busyDialog = new BltcBusyDialog(mContext);
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Old results are cleared at once, because the mesh loads asynchronously and the list
		// would otherwise show stale lights until the new search fills it.
		newLights.clear();
		newLightGridListAdapter.notifyListDataChanged();

		databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
			@Override
			public void onComplete(Mesh mesh) {
				mMesh = mesh;
				// When no factory name is stored, fixed defaults are used so that the later scan
				// has a mesh name to search under.
				if (mMesh.factoryName == null) {
					mMesh.factoryName = "Smart_mesh";
					mMesh.factoryPassword = "8888";
				}
				// The mesh must be set on the application first, because collectNewLight connects
				// using mApplication.getMesh().
				mApplication.setupMesh(mesh);
				collectNewLight();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mApplication is set here rather than in onCreate; onResume's load callback relies on it
		// being set by then.
		mApplication = (TelinkLightApplication)this.getApplication();

		mApplication.addEventListener(LeScanEvent.LE_SCAN, this);
		mApplication.addEventListener(LeScanEvent.LE_SCAN_TIMEOUT, this);
		mApplication.addEventListener("com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED", this);
		mApplication.addEventListener(DeviceEvent.STATUS_CHANGED, this);
		mApplication.addEventListener(NotificationEvent.ONLINE_STATUS, this);
		mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
		mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
		mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending query and scan steps; onResume starts the whole search again from
		// the beginning.
		mHandler.removeCallbacksAndMessages(null);
		mCountingHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Connects with the factory name and password, and only when new lights are listed; the notify
	 * refresh (2 repeats, 1000 ms apart) is requested whenever the service exists.
	 */
	private void autoConnectToDefaultMesh() {
		if (TelinkLightService.Instance() != null) {
			if (mApplication != null) {
				if (newLights.size() > 0) {
					Mesh mesh = mApplication.getMesh();
					LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
					connectParams.setMeshName(mesh.factoryName);
					connectParams.setPassword(mesh.factoryPassword);
					connectParams.autoEnableNotification(true);
					TelinkLightService.Instance().autoConnect(connectParams);
				}
			}
			LeRefreshNotifyParameters refreshParams = Parameters.createRefreshNotifyParameters();
			refreshParams.setRefreshRepeatCount(2);
			refreshParams.setRefreshInterval(1000);
			TelinkLightService.Instance().autoRefreshNotify(refreshParams);
		}
	}

	/**
	 * Connects to the user's own mesh by its saved name and password, so MAC queries sent
	 * afterwards go to the devices of that mesh.
	 */
	private void autoConnectToUserMesh() {
		if (TelinkLightService.Instance() != null) {
			Mesh mesh = mApplication.getMesh();
			LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
			connectParams.setMeshName(mesh.name);
			connectParams.setPassword(mesh.password);
			connectParams.autoEnableNotification(true);
			TelinkLightService.Instance().autoConnect(connectParams);

			LeRefreshNotifyParameters refreshParams = Parameters.createRefreshNotifyParameters();
			refreshParams.setRefreshRepeatCount(2);
			refreshParams.setRefreshInterval(1000);
			TelinkLightService.Instance().autoRefreshNotify(refreshParams);
		}
	}

	@Override
	public void performed(Event<String> event) {
		switch (event.getType()) {
			case LeScanEvent.LE_SCAN:
				LeScanEvent meshName = (LeScanEvent) event;
				DeviceInfo deviceInfo = meshName.getArgs();
				collectDevice(deviceInfo);
				break;
			case LeScanEvent.LE_SCAN_TIMEOUT:
				BltcDebug.DbgLog("AddNewLigth", "falcon, LE_SCAN_Time_out");
				busyDialog.dismiss();
				break;
			case NotificationEvent.ONLINE_STATUS:
				onlineStatusNotify((NotificationEvent) event);
				break;

			case DeviceEvent.STATUS_CHANGED:
				this.onDeviceStatusChanged((DeviceEvent) event);
				break;

			case "com.telink.bluetooth.light.EVENT_OFFLINE":
			case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
				break;
			case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
				BltcDebug.DbgLog(TAG, "Service Connected");
				break;
			case "com.telink.bluetooth.light.GET_DEVICE_STATE":
				BltcDebug.DbgLog(TAG, "Get Device State");
				break;
			default:
				BltcDebug.DbgLog(TAG, "default, event type=" + event.getType());
				// unused event type
				break;
		}
	}

	/**
	 * Turns one scan result into a list entry; a MAC already listed is skipped, so repeated
	 * advertisements of the same device add it only once.
	 */
	private void collectDevice(DeviceInfo deviceInfo) {
		// 如果已經有的就不用加了
		if (isNewLightsExistMac(deviceInfo.macAddress))
			return;

		BltcNewLight newLight = new BltcNewLight();
		newLight.macAddress = deviceInfo.macAddress;
		newLight.meshAddress = deviceInfo.meshAddress;
		newLight.type = BltcLights.getInstance().getLightType(deviceInfo.productUUID);
		Log.d("productUUID", " collectDevice, deviceInfo.productUUID: " + deviceInfo.productUUID +
				" BltcLights: " + BltcLights.getInstance().getLightType(deviceInfo.productUUID));

		// A device that is already saved keeps its saved name; otherwise it gets a unique default
		// name.
		BltcLight light = BltcLights.getInstance().getByMacAddress(newLight.macAddress);
		if (light != null) {
			Log.d("HEPLog NewLightSelect", "collectDevice newLight.name=" + light.name);
			newLight.name = light.name;
		} else {
			Log.d("HEPLog NewLightSelect", "collectDevice newLight.name=" + getNewLightDefaultName(newLight));
			newLight.name = getNewLightDefaultName(newLight);
		}

		// Devices whose product UUID maps to UNKNOW are not listed; the grid is still refreshed.
		if(!BltcLights.getInstance().getLightType(deviceInfo.productUUID).equals(BltcLight.LightType.UNKNOW)) {
			newLightGridListAdapter.addLight(newLight);
		}

        newLightGridListAdapter.
                notifyListDataChanged();
		BltcDebug.DbgLog("productUUID",
				"collectDevice,macAddress=" + deviceInfo.macAddress
				+ ",productUUID=0x"+Integer.toHexString(deviceInfo.productUUID)
				+ ",meshName=" + deviceInfo.meshName
				+ ",deviceName=" + deviceInfo.deviceName
		);
	}

	/**
	 * Starts from the default name for the light's type and appends -1, -2 and so on until the
	 * name is used neither in newLights nor by saved lights. For example, if base and base-1 are
	 * both taken, base-2 is returned.
	 */
	private String getNewLightDefaultName(BltcNewLight newLight) {
		String name = BltcLights.getInstance().getDefaultName(newLight);

		int index = 0;
		String nameNew = name;
		while (isNewLightsExistName(nameNew) ||
				BltcLights.getInstance().isNameExist(nameNew)) {
			index++;
			nameNew = name + "-" + index;
		}
		return nameNew;
	}

	/**
	 * Compares names exactly, case included; the log lines only record the comparison.
	 */
	private boolean isNewLightsExistName(String name) {
		for (BltcNewLight o : newLights) {
			if (o.name.equals(name)) {
				if (newLights.size() > 0)
					BltcDebug.DbgLog(TAG, "isNewLightsExistName," + o.name + " vs " + name + ",true");
				return true;
			}
		}
		if (newLights.size() > 0)
			BltcDebug.DbgLog(TAG, "isNewLightsExistName," + newLights.get(0).name + " vs " + name + ",false");
		return false;
	}

	/**
	 * Matching goes through BltcUtil.isMacMatch rather than equals, so MAC formatting is left to
	 * that helper.
	 */
	private boolean isNewLightsExistMac(String macAddress) {
		for (BltcNewLight o : newLights) {
			if (BltcUtil.isMacMatch(o.macAddress, macAddress)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only logs each device's mesh address and connection state, with states other than OFFLINE,
	 * ON and OFF shown as NONE; the list is not changed.
	 */
	private synchronized  void onlineStatusNotify(NotificationEvent event) {
		List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();

		if(notificationInfoList != null && notificationInfoList.size() > 0) {
			for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : notificationInfoList) {
				int meshAddress = notificationInfo.meshAddress;
				int brightness = notificationInfo.brightness;
				String status = "NONE";
				if (notificationInfo.connectionStatus == ConnectionStatus.OFFLINE)
					status = "OFF LINE";
				else if (notificationInfo.connectionStatus == ConnectionStatus.ON)
					status = "ON";
				else if (notificationInfo.connectionStatus == ConnectionStatus.OFF)
					status = "OFF";
				BltcDebug.DbgLog("AddNewLight",
						String.format("On line notify, meshAddress=%d,status=%s,reserve=%d",
								meshAddress, status, notificationInfo.reserve));
			}
		}
	}

	/**
	 * Returns the lowest address from 1 to 254 that is used neither by a saved light nor by any
	 * entry in newLights. For example, if saved lights hold 1 and 2 and a new light holds 3, the
	 * result is 4. If every address is taken, NO_FREE_MESH_ADDR is returned.
	 */
	private int getFreeMeshAddress() {
		BltcLights lights = BltcLights.getInstance();
		for (int REV = 1; REV <= 254; REV++) {
			boolean used = lights.isExist(REV);
			for (int i = 0; i < newLights.size(); i++) {
				int meshAddress = newLights.get(i).meshAddress;
				// The whole list is checked, so a duplicate address anywhere marks the candidate
				// as used.
				used |= meshAddress == REV;
			}

			if (!used)
				return REV;
		}
		return NO_FREE_MESH_ADDR;
	}

	private void onDeviceStatusChanged(DeviceEvent e) {

		DeviceInfo deviceInfo = e.getArgs();

		// Only statuses 3, 10 and 12 are acted on; 3 records the directly connected device, and 10
		// and 12 start a scan after a delay of 1000.
		switch (deviceInfo.status) {
			case 3:
				directConnectDevice = mApplication.getConnectDevice();
				if (directConnectDevice != null)
					BltcDebug.DbgLog(TAG, String.format("direct connect device\nMesh Addr=%d,MAC=%s\n",
							directConnectDevice.meshAddress, directConnectDevice.macAddress));
				break;

			case 5:
				break;

			case 10:
				BltcDebug.DbgLog("AddNewLight",
						"connect mMesh address=" + Integer.toString(mApplication.getConnectDevice().meshAddress));

				startScan(1000);
				break;

			case 12:
				startScan(1000);
				break;

			default:
				BltcDebug.DbgLog(TAG, "unprocessed status=" + Integer.toString(deviceInfo.status));
				break;

		}
	}

	/**
	 * The argument is passed straight to postDelayed, so it is a delay in milliseconds. The
	 * service is put into idle mode first, then the scan starts after the delay.
	 */
	private void startScan(int afterSeconds) {
		TelinkLightService.Instance().idleMode(true);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				int mode = TelinkLightService.Instance().getMode();
				BltcDebug.DbgLog(TAG, "at startScan, LightAdapter mode=" + mode);

				// When the application has no mesh, the scan is skipped and nothing else happens.
				if (mApplication.isEmptyMesh()) {
					BltcDebug.DbgLog(TAG, "EmptyMesh");
					return;
				}

				// Scans under the factory mesh name, which onResume guarantees is not null, with a
				// timeout of SCAN_NEW_LIGHT_SECOND seconds.
				String meshName = mMesh.factoryName;
				LeScanParameters params = LeScanParameters.create();
				params.setMeshName(meshName);
				params.setOutOfMeshName("kick");
				params.setTimeoutSeconds(SCAN_NEW_LIGHT_SECOND);
				TelinkLightService.Instance().startScan(params);
				BltcDebug.DbgLog(TAG, "StartScan,name=" + meshName);
			}
		}, afterSeconds);
	}
	

	/**
	 * Entry type for lights found on this screen; newLights holds only this type.
	 */
	private class BltcNewLight extends BltcLight{
		boolean isChecked;

	}

	/**
	 * adapter
	 */
	private class BltcNewLightGridListAdapter extends BltcIconListAdapter implements BltcIconListAdapter.OnItemClickListener {
		/** The lights setData draws, at their positions in the list. */
		private ArrayList<BltcLight> shownLights;

		/**
		 * setData runs here once so the grid starts with whatever newLights holds, which is empty
		 * before the first search.
		 */
		public BltcNewLightGridListAdapter(Context context) {
			super(context);
			this.setData();
		}

		/**
		 * Selection is checked by position among the lights that setData draws.
		 */
		public ArrayList<BltcLight> getSelectedDeviceAddrList(){
			ArrayList<BltcLight> select = new ArrayList<>();
			for(int i= 0 ; i<shownLights.size() ; i++){
				if(isSelected(i)){
					select.add(shownLights.get(i));
				}
			}
			return select;
		}

		/**
		 * Rebuilds the grid from newLights. Only Single_Color, Dual_Color, SC, CCT and Switch
		 * lights get a row, with SC drawn like Single_Color and CCT like Dual_Color.
		 */
		public void setData() {
			setItemType(ItemType.NEW_LIGHT_ADD);
			setSelectedMode(SelectMode.MULTI_SELECT);
			setSelectedIcon(R.drawable.icon_mark_plus);

			ArrayList<Integer> imgArray = new ArrayList<Integer>();
			ArrayList<String> nameArray = new ArrayList<String>();
			ArrayList<BltcLight> lightArray = new ArrayList<BltcLight>();

			for (int i = 0; i < newLights.size(); i++) {
				BltcLight bulb = newLights.get(i);
				if (bulb.type == BltcLight.LightType.Single_Color) {
					nameArray.add(bulb.name);
					imgArray.add(R.drawable.icon_single_lamp);
				}else if (bulb.type == BltcLight.LightType.Dual_Color) {
					nameArray.add(bulb.name);
					imgArray.add(R.drawable.icon_dual_lamp);
				}else if (bulb.type == BltcLight.LightType.SC) {
					nameArray.add(bulb.name);
					imgArray.add(R.drawable.icon_single_lamp);
				}else if (bulb.type == BltcLight.LightType.CCT) {
					nameArray.add(bulb.name);
					imgArray.add(R.drawable.icon_dual_lamp);
				} else if (bulb.type == BltcLight.LightType.Switch) {
					nameArray.add(bulb.name);
					imgArray.add(R.drawable.switch_logo);
				}
				// lightArray grows only when a name was just added, so it stays aligned with the
				// names and images. For example, from [single, other-type, CCT], positions 0 and 1
				// map to the first and third light.
				if (lightArray.size() < nameArray.size()) {
					lightArray.add(bulb);
				}
			}
			// getSelectedDeviceAddrList reads this list, so selection positions map to lights that
			// are actually drawn.
			shownLights = lightArray;

			String[] names = new String[nameArray.size()];
			nameArray.toArray(names);

			Integer[] images = new Integer[imgArray.size()];
			imgArray.toArray(images);

			super.setData(images, names);
		}

		@Override
		public void onItemClick(int position, View itemView) {

		}

		/**
		 * Goes through newLights rather than the adapter's own data, then redraws, so the list is
		 * the only source of rows.
		 */
		public void addLight(BltcNewLight newLight) {
			newLights.add(newLight);
			notifyListDataChanged();
		}

		/**
		 * setData and notifyDataSetChanged are both posted to the UI thread, because callers
		 * come from scan and mesh callbacks.
		 */
		public void notifyListDataChanged() {
			BltcNewLightSelectActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setData();
					newLightGridListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.button_back_select_new_light:
					onBackPressed();
					break;

				case R.id.image_refresh:
					collectNewLight();
					break;

				case R.id.button_confirm:
					// Selection is read at the moment of the tap, from the rows drawn at that
					// time.
					deviceAddrList = newLightGridListAdapter.getSelectedDeviceAddrList();
					changeSelectedLightToUserMesh();
					break;
			}
		}
	};

	/**
	 * Lies outside the 1 to 254 range that getFreeMeshAddress searches, so it cannot be mistaken
	 * for an address.
	 */
	private final int NO_FREE_MESH_ADDR = -99;
	/**
	 * Registered only during the query window of queryStrangerLight, this listener adds each
	 * reported device that is not saved. Addresses 254 and 255 are ignored.
	 */
	private BltcMeshCommand.GetMacListener mGetMacListener = new BltcMeshCommand.GetMacListener() {
		@Override
		public synchronized void receivceMac(int meshAddress, String macAddress, BltcLight.LightType type, BltcLight.SType sType) {
			if (meshAddress == 255 || meshAddress == 254)
				return;

			BltcLights lights = BltcLights.getInstance();

			// A MAC already saved is not new, so neither list gets it.
			if (!lights.isExist(macAddress)) {
				BltcNewLight newLight = new BltcNewLight();
				newLight.meshAddress = meshAddress;
				newLight.macAddress = macAddress;
				newLight.type = type;
				newLight.sType = sType;
				// A MAC already listed is not added twice, but a fresh entry for it can still
				// reach strangeLights below.
				if (!isNewLightsExistMac(macAddress)) {
					newLight.name = getNewLightDefaultName(newLight);
					newLightGridListAdapter.addLight(newLight);
					String debugInfo =
						newLight.type.name().equals("SC") ?
							"Single_Color(" + newLight.type.getTypeCode() + ")" :
							newLight.type.name().equals("CCT") ?
									"Dual_Color(" + newLight.type.getTypeCode() + ")" :
									",type=" + newLight.type.name() + "(" + newLight.type.getTypeCode() + ")";
					BltcDebug.DbgLog(TAG, "newLights add " + macAddress + debugInfo);
				}

				// strangeLights is filled independently of newLights and keeps its own duplicate
				// check by MAC.
				if (!strangeLights.isExist(macAddress)) {
					strangeLights.add(newLight);
				}
			}
		}
	};

	/**
	 * Sets the static flag and the check box together; it must not be called before onCreate has
	 * assigned allCheckBox.
	 */
	public static void setAllCheckBox(boolean AllChecked){
		BltcNewLightSelectActivity.AllChecked = AllChecked;
		allCheckBox.setChecked(BltcNewLightSelectActivity.AllChecked);
	};

	/**
	 * Starts a full search: it connects to the user mesh, empties both lists, redraws the grid and
	 * shows the busy dialog, then runs the timed MAC query.
	 */
	private void collectNewLight() {

		autoConnectToUserMesh();

		// Clears the list in place, so the adapter and listeners still see the same list object.
		newLights.removeAll(newLights);
		strangeLights.removeAll();
		newLightGridListAdapter.notifyListDataChanged();

		// Shown on the UI thread because this method runs from the mesh load callback as well as
		// from a click.
		BltcNewLightSelectActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				busyDialog.show();
			}
		});

		queryStrangerLight();
	}

	/**
	 * The timeline is: a MAC query to all devices at 0 ms, another at 2000 ms, and at 5000 ms the
	 * listener is removed and the scan begins.
	 */
	private void queryStrangerLight() {
		meshCommand.addGetMacListener(mGetMacListener);
		meshCommand.getMac(BltcMeshCommand.ADDRESS_ALL_DEVICE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The second query gives devices that missed the first one another chance to
				// report.
				meshCommand.getMac(BltcMeshCommand.ADDRESS_ALL_DEVICE);
			}
		}, 2000);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BltcDebug.DbgLog(TAG, "newLights.size()=" + newLights.size());
				// Removing the listener before scanning stops MAC reports from adding lights
				// during the scan; from here on, only collectDevice adds lights.
				meshCommand.removeGetMacListener(mGetMacListener);
				scanNewLight();
			}
		}, 5000);
	}

	/**
	 * The dismissal is scheduled for the same length as the scan timeout, as a fallback to the
	 * LE_SCAN_TIMEOUT event.
	 */
	private void scanNewLight() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				busyDialog.dismiss();
			}
		}, SCAN_NEW_LIGHT_SECOND * 1000);
		startScan(0);
	}

	/**
	 * Builds the list of selected MACs; with none selected it only logs and stays on this screen.
	 */
	private void changeSelectedLightToUserMesh() {
		ArrayList<String> macList = new ArrayList<>();
		for(BltcLight newLight : deviceAddrList) {
			macList.add(newLight.macAddress);
		}

		if(macList.size() <= 0) {
			BltcDebug.DbgLog(TAG, "No selected new lights");
		} else {
			Intent intent = new Intent(this, BltcNewLightAddDialogActivity.class);
			intent.putExtra("MAC_LIST", macList);
			startActivityForResult(intent, GET_UPDATE_SUCCESS_COUNT);
			// Stops taking scan results so the list no longer changes while the add dialog works
			// on the chosen MACs.
			mApplication.removeEventListener(LeScanEvent.LE_SCAN, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the add dialog, whatever its result code, ends this screen.
		if (requestCode == GET_UPDATE_SUCCESS_COUNT) {
			super.onActivityResult(requestCode, resultCode, data);
			finishSelectNewLight();
		}
	}

	private void finishSelectNewLight() {
		// Returns the launching intent with result code 101.
		setResult(101, getIntent());
		finish();
	}

	/**
	 * True only when both the UID and password fields hold at least one character.
	 */
	private boolean isFactoryMeshSettingReady() {
		if (editTextUid.getText().length() == 0 || editTextPassword.getText().length() == 0) {
			return false;
		} else {
			return true;
		}
	}
}
