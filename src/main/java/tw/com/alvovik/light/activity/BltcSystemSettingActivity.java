/*
 * Settings menu screen that turns each tapped row into a page launch, a confirmation chain or a
 * device operation. Remove-all checks the shared light list for offline entries, sends a mesh
 * kick-out to the all-device address, then empties the light, group and timer singletons and the
 * database. Sharing serializes the settings and advertises them through a lazily created
 * AdvertiseSetting, whose listener callbacks swap the wait, progress, completion and failure
 * dialogs. The cancel buttons on the wait and progress dialogs, the end of a transfer and
 * onDestroy all stop the advertising.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.AdvertiseSetting;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogSimpleMessage;

public class BltcSystemSettingActivity extends Activity implements 	View.OnClickListener,
																	                                  AdapterView.OnItemClickListener{
	//Debug
	private String TAG = this.getClass().getSimpleName();
	//Other value
	private Handler mHandler = new Handler();
	/**
	 * Labels are cached so onItemClick compares against the exact strings the menu was built from.
	 */
	private String stringSetupGuide, stringShareData, stringAbout, stringTestPage, stringRemoveAllDevices, stringPasswordManage;
  private String stringReceiveData;
	private String stringSQL;
	//Widget
	private BltcMenuAdapter adapter;
	private ListView listSetting;
	private ImageView imageBack;
	private BltcDialogSimpleMessage dialogComplete;
	//Dialog
	private BltcDialogMessage waitConnectDialog;
	private BltcDialogMessage progressDialog;
	//Share Data
	private boolean isAdvertising = false;
	private AdvertiseSetting advertiseSetting;
	private String[] editAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bltc_system_setting);

		stringSetupGuide = getString(R.string.setup_guide);
		stringShareData = getString(R.string.share_data);
		stringAbout = getString(R.string.about_app);
		// Fixed text rather than a resource; onItemClick only reaches its branch if the label is
		// placed in editAction.
		stringTestPage = "Test Page";
		stringRemoveAllDevices = getString(R.string.light_edit_remove_all_devices);
		stringPasswordManage = getString(R.string.password_manage);
		stringReceiveData = getString(R.string.receive_data);
		stringSQL = "SQLite";

    // The order of this array is the menu order, and onItemClick reads it by the tapped position,
    // so the adapter must be built from this same array.
    editAction = new String[] {
      stringSetupGuide,
      stringPasswordManage,
      stringRemoveAllDevices,
      stringShareData,
      stringReceiveData,
      stringAbout};

		listSetting = (ListView) findViewById(R.id.list_light_edit);
		adapter = new BltcMenuAdapter(this,editAction);
		listSetting.setAdapter(adapter);
		listSetting.setOnItemClickListener(this);

		imageBack = (ImageView) findViewById(R.id.image_back);
		imageBack.setOnClickListener(this);

		//Dialog
		waitConnectDialog = new BltcDialogMessage(this);
		progressDialog = new BltcDialogMessage(this);
		dialogComplete = new BltcDialogSimpleMessage(this);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when its activity is destroyed leaks its window, so both are
		// dismissed before super.onDestroy.
		if(waitConnectDialog != null ){
			waitConnectDialog.dismiss();
		}
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		// Stops any advertising still running so it does not go on after this screen is gone.
		stopShareData();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatch matches the tapped label, not the position, so reordering editAction needs no
		// change here; a label in no branch does nothing.
		if(editAction[position].equals(stringSetupGuide)){
			startGuidePage();
		}
		else if(editAction[position].equals(stringShareData)){
			prepareShareData();
		}
		else if(editAction[position].equals(stringReceiveData)){
			prepareReceiveData();
		}
		else if(editAction[position].equals(stringTestPage)){
			startTestPage();
		}
		else if(editAction[position].equals(stringAbout)){
			startAboutPage();
		}
		else if(editAction[position].equals(stringRemoveAllDevices)){
			showRemoveAllWarning();
		}
		else if(editAction[position].equals(stringPasswordManage)){
			startPasswordManage();
		}
		else if(editAction[position].equals(stringSQL)){
			startSQLite();
		}
	}

  /**
   * 準備接收資料
   */
  private void prepareReceiveData(){
    // Receiving, like sharing, is offered only from API level 21; older systems get the version
    // warning instead.
    if(Build.VERSION.SDK_INT >= 21){
      showReceiveDataConfirmDialog();
    }
    else{
      showAndroid5Warning();
    }
  }

  /**
   * 顯示Android版本警告訊息
   */
  private void showAndroid5Warning(){
    BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
    dialogMessage.setTitle(getString(R.string.warnning_title));
    dialogMessage.setMessage(getString(R.string.loliloop_above_warnning_message));
    dialogMessage.setButtonName(getString(R.string.button_i_know));
    dialogMessage.show();
  }

  private void showReceiveDataConfirmDialog(){
    BltcDialogConfirm dialog = new BltcDialogConfirm(this);
    dialog.setTitle(getString(R.string.attention_title));
    dialog.setMessage(getString(R.string.receive_data_confirm_message));
    dialog.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
    // Only the positive button acts; cancel leaves nothing started.
    dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
      @Override
      public void onPositiveButtonClick(View view) {
        startReceiveData();
      }

      @Override
      public void onNegativeButtonClick(View view) {
      }
    });
    dialog.show();
  }

	@Override
	public void onClick(View v) {
		// The back image is the only view registered with this listener.
		switch (v.getId()){
			case R.id.image_back:
				onBackPressed();
				break;
		}
	}

	private void restoreAllLightDefault(){
		BltcMeshCommand.getInstance().setColor(BltcMeshCommand.ADDRESS_ALL_DEVICE, -1);
		BltcMeshCommand.getInstance().setBrightness(BltcMeshCommand.ADDRESS_ALL_DEVICE,100);
		BltcMeshCommand.getInstance().setColorTemperature(BltcMeshCommand.ADDRESS_ALL_DEVICE, 100);
	}

	private void startGuideWeb(){
		Uri uri = Uri.parse("http://www.lightmaker.example/en-us/faq");
		startActivity(new Intent(Intent.ACTION_VIEW,uri));
	}

	private void startCustomServiceWeb(){
		getResources().getConfiguration().locale.getLanguage();
		String url;
		url = getString(R.string.service_web_uri);
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW,uri));
	}

	private void startTestPage(){
		startActivity(new Intent(this,TestNewWidgetActivity.class));
	}

	private void startSQLite(){
		startActivity(new Intent(this,ShowSQLite.class));
	}

	private void startAboutPage(){
		startActivity(new Intent(this,BltcAboutActivity.class));
	}

	private void startGuidePage(){
		// The extra is false when the guide is opened from settings, and finish() removes this
		// screen so leaving the guide does not return here.
		Intent intent = new Intent(this,BltcGuidePage1.class);
		intent.putExtra("is_show_guide_page_checkbox",false);
		startActivity(intent);
		finish();
	}

	/**
	 * Start the activity to receive data
	 */
	private void startReceiveData(){
		startActivity(new Intent(this,BltcReceiveDataActivity.class));
	}

	/**
	 * 顯示移除所有裝置警告
	 */
	private void showRemoveAllWarning(){
		BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
		dialogConfirm.setTitle(getString(R.string.attention_title));
		dialogConfirm.setMessage(getString(R.string.message_remove_all_devices));
		dialogConfirm.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
		dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				checkAllOnLine();
			}

			@Override
			public void onNegativeButtonClick(View view) {

			}
		});
		dialogConfirm.show();
	}

	/**
	 * 檢查是否所有裝置都在線上
	 */
	private void checkAllOnLine(){
		BltcLights allLight = BltcLights.getInstance();
		// Scans for the first light whose status is OFFLINE; e.g. statuses [online, offline,
		// offline] stop the loop at i = 1, so only light 1 is reported. An empty list leaves
		// isAllOnLine true and removes at once.
		boolean isAllOnLine = true;
		int offLineIndex = 0;
		for(int i=0;i<allLight.size();i++){
			if(allLight.get(i).status.equals(ConnectionStatus.OFFLINE)){
				isAllOnLine = false;
				offLineIndex = i;
				break;
			}
		}

		if(isAllOnLine){
			removeAllDevices();
		}
		else{
			showOffLineWarning(offLineIndex);
		}
	}

	/**
	 * 顯示有現有項燈具為離線的警告
	 */
	private void showOffLineWarning(int offLineIndex){
		// offLineIndex is the first offline light found, and its name fills the format placeholder
		// in the message.
		BltcLight offLight = BltcLights.getInstance().get(offLineIndex);
		BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
		dialogConfirm.setTitle(getString(R.string.target_offline_title));
		dialogConfirm.setMessage(String.format(getString(R.string.target_offline_message),offLight.name));
		dialogConfirm.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
		dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				// Confirming removes everything anyway; offline lights do not receive the kick-out
				// but are still erased from the local records.
				removeAllDevices();
			}

			@Override
			public void onNegativeButtonClick(View view) {

			}
		});
		dialogConfirm.show();
	}

	/**
	 * 移除所有裝置
	 */
	private void removeAllDevices(){
		// The kick-out goes to every mesh device before the local records are cleared; the info
		// dialog shows for 3 seconds while it runs.
		BltcMeshCommand.getInstance().newKickOut(BltcMeshCommand.ADDRESS_ALL_DEVICE,3, true);
		showRemoveAllRunningDialog(3);
		//清除所有記錄
		BltcLights bltcLights = BltcLights.getInstance();
		// Removing index 0 until size is 0 empties the list whatever its length; groups and timers
		// are cleared the same way.
		while(bltcLights.size()>0){
			bltcLights.remove(0);
		}

		BltcGroups bltcGroups = BltcGroups.getInstance();
		while (bltcGroups.size()>0){
			bltcGroups.remove(0);
		}

		BltcTimers bltcTimers = BltcTimers.getInstance();
		while(bltcTimers.size()>0){
			bltcTimers.remove(0);
		}

		// 移除資料庫中所有裝置
		DatabaseController.getInstance().removeAllDevices();
	}

	/**
	 * 顯示移除所有裝置執行訊息
	 */
	private void showRemoveAllRunningDialog(int showTime){
		final BltcDialogInfo dialogInfo = new BltcDialogInfo(this);
		dialogInfo.setTitle(getString(R.string.title_remove_all_running));
		dialogInfo.setMessage(getString(R.string.message_remove_all_running));
		dialogInfo.show();

		// showTime is in seconds and is converted to milliseconds; removeAllDevices passes 3, so
		// the dialog closes after 3000 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialogInfo.dismiss();
			}
		},showTime*1000);
	}

	/**
	 * 開啟密碼管理頁面
	 */
	private void startPasswordManage(){
		startActivity(new Intent(this,BltcPasswordManageActivity.class));
	}

	/**
	 * 顯示確認分享資料提示窗
	 */
	private void showShareDataDialog(){
		BltcDialogConfirm dialog = new BltcDialogConfirm(this);
		dialog.setTitle(getString(R.string.attention_title));
		dialog.setMessage(getString(R.string.share_data_confirm_message));
		dialog.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
		dialog.show();

		dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				// The wait dialog is shown before advertising starts, so onConnected or the first
				// progress update finds it open and can dismiss it.
				showWaitConnectDialog();
				startShareData();
			}

			@Override
			public void onNegativeButtonClick(View view) {

			}
		});
	}

	/**
	 * 顯示等待連線
	 */
	private void showWaitConnectDialog(){
		waitConnectDialog.setTitle(getString(R.string.attention_title));
		waitConnectDialog.setMessage(getString(R.string.share_data_wait_connnect_message));
		waitConnectDialog.setButtonName(getString(R.string.button_cancel));
		waitConnectDialog.show();

		// The single button is labelled cancel and stops the advertising.
		waitConnectDialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
			@Override
			public void onPositiveButtonClick(View view) {
				stopShareData();
			}
		});
	}

	/**
	 * 準備分享資料
	 */
	private void prepareShareData(){
		if(Build.VERSION.SDK_INT >= 21){
			showShareDataDialog();
		}
		else{
			showAndroid5Warning();
		}
	}
	/**
	 * 開始廣播
	 */
	private void startShareData(){

		// The settings are serialized once per start, so changes made after sharing begins are not
		// sent.
		String sendingString = ParserSettingData.getSettingString();

		// Created on first use and reused for later shares, always bound to
		// mShareSettingProgressListener.
		if(advertiseSetting == null){
			advertiseSetting = new AdvertiseSetting(this,mShareSettingProgressListener);
		}

		advertiseSetting.start(sendingString);
		isAdvertising = true;
	}

	/**
	 * 停止廣播
	 */
	private void stopShareData(){
		// Guarded like prepareShareData: below API 21 sharing never starts, so there is nothing to
		// stop.
		if(Build.VERSION.SDK_INT >= 21){
			Log.d(TAG,"Stop share data");
			if(advertiseSetting != null ){
				advertiseSetting.stop();
			}
			isAdvertising = false;
		}
	}

	/**
	 * 顯示分享完成訊息
	 */
	private void showShareCompleteDialog(){
		// Posted to the UI thread because it is reached from listener callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BltcDebug.DbgLog(TAG,"showShareCompleteDialog");
				dialogComplete.setTitle(getString(R.string.share_data_complete_title));
				dialogComplete.setButtonName(getString(R.string.button_i_know));
				dialogComplete.show();
			}
		});
	}

	/**
	 * 顯示傳送進度對話框
	 */
	private void showProgressDialog(final int progress){
		// Posted to the UI thread so callbacks can call it directly. The same dialog is reused:
		// progress 42 rewrites the message to "42%...", and show() runs only when it is hidden, so
		// repeated updates edit it in place.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BltcDebug.DbgLog(TAG,"showProgressDialog, progress="+progress);
				progressDialog.setTitle(getString(R.string.wait_transfer_data_title));
				progressDialog.setMessage(progress + "%...");
				progressDialog.setButtonName(getString(R.string.button_cancel));

				progressDialog.setOnButtonClickListener(progressDialogClickListener);
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}

			}
		});
	}

	/**
	 * Receives the share lifecycle: onConnected switches to the progress dialog at 0%,
	 * onProgressChanged updates it and finishes at 100%, onFailed clears every share dialog and
	 * reports the error.
	 */
	AdvertiseSetting.AdvertisSettingProgressListener mShareSettingProgressListener = new AdvertiseSetting.AdvertisSettingProgressListener() {
		@Override
		public void onConnected(){
			BltcDebug.DbgLog(TAG,"分享資料,已被另一隻手機連接");
			waitConnectDialog.dismiss();
			showProgressDialog(0);
		}

		@Override
		public void onProgressChanged(final int progress) {
			// Closes the wait dialog if it is still open, so a progress update replaces it even
			// when onConnected did not close it.
			if(waitConnectDialog != null && waitConnectDialog.isShowing()){
				waitConnectDialog.dismiss();
			}
			showProgressDialog(progress);
			// At 100 percent or more, the complete dialog and the stop are delayed by 1000 ms.
			// Progress values below 100 only update the progress dialog here.
			if(progress >= 100){
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						showShareCompleteDialog();
						stopShareData();
					}
				},1000);
			}
		}

		@Override
		public void onFailed(final String error) {

			// All share dialogs are closed first so the failure message is the only one left
			// showing.
			if(dialogComplete != null && dialogComplete.isShowing()){
				dialogComplete.dismiss();
			}

			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			if(waitConnectDialog != null && waitConnectDialog.isShowing()){
				waitConnectDialog.dismiss();
			}

			// Matched by exact text; this error also gets the receiver-disconnect message.
			if(error.equals("Disconnected while sending")){
				BltcDialogMessage dialogInfo = new BltcDialogMessage(BltcSystemSettingActivity.this);
				dialogInfo.setTitle(getString(R.string.transfer_fail));
				dialogInfo.setMessage(getString(R.string.receiver_disconnect));
				dialogInfo.setButtonName(getString(R.string.button_i_know));
				dialogInfo.show();
			}

			// Compared with the localized resource text; any other error, the disconnect text
			// included, takes the generic transfer-failure branch.
			if(error.equals(getString(R.string.not_support_share_data))){
				BltcDialogSimpleMessage dialogMessage = new BltcDialogSimpleMessage(BltcSystemSettingActivity.this);
				dialogMessage.setTitle(getString(R.string.not_support_share_data));
				dialogMessage.setButtonName(getString(R.string.button_i_know));
				dialogMessage.show();
			}
			else{
				BltcSystemSettingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BltcDialogSimpleMessage dialogInfo = new BltcDialogSimpleMessage(BltcSystemSettingActivity.this);
						dialogInfo.setTitle(getString(R.string.transfer_fail));
						dialogInfo.setButtonName(getString(R.string.button_i_know));
						dialogInfo.show();
					}
				});

			}
		}
	};

	/**
	 * The progress dialog's cancel button stops advertising mid-transfer.
	 */
	BltcDialogMessage.OnButtonClickListener progressDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
		@Override
		public void onPositiveButtonClick(View view) {
			stopShareData();
		}
	};
}
