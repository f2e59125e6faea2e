/*
 * Lets the user create or edit a lighting timer, which is a named start and stop schedule in date
 * or weekday mode aimed at one light or one group. onCreate wires the views and reads the
 * "meshAddress" and "TIMER_NAME" extras. It then either loads an existing timer into the widgets
 * through applyEditingTimer or asks for a name through prepareAddNewTimer. On confirm,
 * updateEditingTimer or addNewTimer copies the widget state into a BltcScheduleSet via
 * updateScheduleSet, sends alarm commands through BltcMeshCommand, saves the models and the
 * database, and finishes. calendarStart and calendarStop are the shared state read by every picker
 * and by saving. A positive meshAddress fixes the target: below 32768 it is a light, otherwise a
 * group.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogDatePicker;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogTimePicker;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.WeekSelectCircleIncludeLayout;

/**
 * Acts as its own listener for check changes, clicks and mesh events; the online-status event only
 * redraws the target grid.
 */
public class BltcTimerSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EventListener<String> {

	private String TAG = this.getClass().getSimpleName();
	private ImageView imageBack;
	private RelativeLayout layoutempty;
	private ImageView imageTimerNameEdit;
	private RadioButton radioDate;
	private RadioButton radioWeek;
	private CheckBox checkEnable;
	private TextView textTimerName;
	private TextView textMonthStart;
	private TextView textDayStart;
	private TextView textMonthStop;
	private TextView textDayStop;
	private TextView textTimeStart;
	private TextView textTimeStop;
	/**
	 * Start and stop moments being edited; updateScheduleSet reads back only month, day, hour and
	 * minute from them, so the year never reaches a schedule.
	 */
	private Calendar calendarStart;
	private Calendar calendarStop;
	private LinearLayout layoutDateStart;
	private LinearLayout layoutDateStop;
	/**
	 * Created with the activity but bound to their layouts only in onCreate through initView, so
	 * they must not be used before that.
	 */
	private WeekSelectCircleIncludeLayout weekSelectStart = new WeekSelectCircleIncludeLayout();
	private WeekSelectCircleIncludeLayout weekSelectStop = new WeekSelectCircleIncludeLayout();
	private RadioButton radioTargetLight;
	private RadioButton radioTargetGroup;
	private ImageView imageTargetLight;
	private ImageView imageTargetGroup;
	private GridView gridTarget;
	private BltcTimerTargetAdapter gridTargetAdapter;
	private BltcTwoButtonBar twoButtonBar;

	private BltcDialogInputText dialogInputText;
	private BltcDialogMessage dialogMessage;
	private String mTimerName;
	private BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
	/**
	 * Stays null while adding; set only when TIMER_NAME matches a stored timer for mTargetAddress.
	 */
	private BltcTimers.BltcTimer mEditingTimer = null;
	/**
	 * Chooses between updateEditingTimer and addNewTimer when confirm passes its checks.
	 */
	private boolean isEditTimer = false;
	/**
	 * Holds -1 until prepareAddNewTimer or prepareAddNewTimerForTarget stores a free id;
	 * addNewTimer copies it into the new timer.
	 */
	private int freeTimerId = -1;
	/**
	 * The user's light or group choice from the radios; isTargetLight consults it only when
	 * mTargetAddress is 0.
	 */
	private boolean isTargetToLight = true;
	private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
	private BltcTimers bltcTimers = BltcTimers.getInstance();
	/**
	 * Taken from the intent with 0 as default; 0 lets the user pick a target in the grid, and any
	 * positive value fixes it and hides the chooser.
	 */
	private int mTargetAddress;
	
	/**
	 * The left button is confirm and the right is cancel, as named in onCreate.
	 */
	private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
		// Saves only after isTimeSettingLegal passes; on failure it has already shown a dialog and
		// nothing is stored.
		final Runnable go = new Runnable() {
			@Override
			public void run() {
				if (isTimeSettingLegal() == true) {
					// Read when go runs, so it holds the id prepared when the screen opened; the
					// edit path does not use it.
					int newTimerId = freeTimerId;
					if (isEditTimer)
						updateEditingTimer();
					else
						addNewTimer(newTimerId);
				}
			}
		};

		// Cancel path, also passed to the offline warnings as their decline action.
		final Runnable noGo = new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		};

		@Override
		public void clickLeft() {
			// An offline light, or a group with an offline member, asks the user first; the
			// warning helper gets go and noGo so the user's answer decides whether to save or
			// leave.
			if (isTargetLight()) {

				BltcLight selectedLight = getTargetLight();

				// Null when no grid entry is chosen, or when no light matches the chosen name or
				// fixed address.
				if (selectedLight == null) {
					showWarnningDialog(getString(R.string.timer_no_target_title),
							getString(R.string.timer_no_target_message));
					return;
				}

				if (selectedLight.status == ConnectionStatus.OFFLINE) {
					BltcUtil.showOffLineWarning(BltcTimerSettingActivity.this, selectedLight.name, go, noGo);
				} else
					go.run();
			} else {
				// add new timer for group
				BltcGroup selectedGroup = getTargetGroup();
				if (selectedGroup == null) {
					showWarnningDialog(getString(R.string.timer_no_target_title),
							getString(R.string.timer_no_target_message));
					return;
				}

				// A non-null result supplies the member name shown in the warning; null means no
				// offline member was reported and saving proceeds directly.
				BltcLight offlineMember = BltcGroups.getOffLineMember(selectedGroup);
				if (offlineMember != null) {
					BltcUtil.showGroupMemberOffLineWarning(BltcTimerSettingActivity.this, selectedGroup.name, offlineMember.name, go,
							noGo);
				} else
					go.run();
			}
		}

		@Override
		public void clickRight() {
			noGo.run();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bltc_timer_setting);
		layoutempty = (RelativeLayout)findViewById(R.id.layout_empty);
		imageBack = (ImageView) this.findViewById(R.id.image_timer_setting_back);
		imageBack.setOnClickListener(this);

		imageTimerNameEdit = ((ImageView) this.findViewById(R.id.image_timer_name_edit));
		imageTimerNameEdit.setOnClickListener(this);

		radioDate = (RadioButton) this.findViewById(R.id.radio_date);
		radioDate.setOnCheckedChangeListener(this);
		radioWeek = (RadioButton) this.findViewById(R.id.radio_week);
		radioWeek.setOnCheckedChangeListener(this);
		checkEnable = (CheckBox) this.findViewById(R.id.check_enable);
		checkEnable.setOnCheckedChangeListener(this);

		// Copies the layout's initial checked radio into its selected state, which
		// onCheckedChanged and setTimerEnable keep in step afterwards.
		if (radioDate.isChecked()) {
			radioDate.setSelected(true);
		} else if (radioWeek.isChecked()) {
			radioWeek.setSelected(true);
		}
		textTimerName = (TextView) this.findViewById(R.id.text_setting_timer_name);

		
		textMonthStart = (TextView) this.findViewById(R.id.text_start_month);
		textMonthStart.setOnClickListener(this);

		textDayStart = (TextView) this.findViewById(R.id.text_start_day);
		textDayStart.setOnClickListener(this);

		textMonthStop = (TextView) this.findViewById(R.id.text_stop_month);
		textMonthStop.setOnClickListener(this);

		textDayStop = (TextView) this.findViewById(R.id.text_stop_day);
		textDayStop.setOnClickListener(this);

		textTimeStart = (TextView) this.findViewById(R.id.text_time_start);
		textTimeStart.setOnClickListener(this);

		textTimeStop = (TextView) this.findViewById(R.id.text_time_stop);
		textTimeStop.setOnClickListener(this);

		// Stop starts five minutes after start, for example start 08:00 gives stop 08:05, so an
		// untouched new timer does not trip the equal-time check in isTimeSettingLegal.
		calendarStart = Calendar.getInstance();
		calendarStop = Calendar.getInstance();
		calendarStop.add(Calendar.MINUTE, 5);

		layoutDateStart = (LinearLayout) this.findViewById(R.id.layout_date_start);
		layoutDateStop = (LinearLayout) this.findViewById(R.id.layout_date_stop);

		LinearLayout layoutStart = (LinearLayout) this.findViewById(R.id.week_select_start);
		weekSelectStart.initView(layoutStart);
		LinearLayout layoutStop = (LinearLayout) this.findViewById(R.id.week_select_stop);
		weekSelectStop.initView(layoutStop);

		radioTargetLight = (RadioButton) this.findViewById(R.id.radio_target_light);
		radioTargetLight.setOnCheckedChangeListener(this);

		radioTargetGroup = (RadioButton) this.findViewById(R.id.radio_target_group);
		radioTargetGroup.setOnCheckedChangeListener(this);

		imageTargetLight = (ImageView) this.findViewById(R.id.image_target_light);

		imageTargetGroup = (ImageView) this.findViewById(R.id.image_target_group);
		gridTarget = (GridView) this.findViewById(R.id.grid_target);

		// The adapter's constructor calls collectTarget, which asks isTargetLight; mTargetAddress
		// is still 0 here, so the first list comes from isTargetToLight, which starts true.
		BltcTimerTargetAdapter adapter = new BltcTimerTargetAdapter(this);
		this.gridTargetAdapter = adapter;
		gridTarget.setAdapter(adapter);

		
		mTargetAddress = getIntent().getIntExtra("meshAddress", 0);
		// A fixed target needs no chooser, so the radios, icons, grid and its divider are hidden
		// but keep their space.
		if(mTargetAddress > 0){
			imageTargetLight.setVisibility(View.INVISIBLE);
			radioTargetLight.setVisibility(View.INVISIBLE);
			imageTargetGroup.setVisibility(View.INVISIBLE);
			radioTargetGroup.setVisibility(View.INVISIBLE);
			gridTarget.setVisibility(View.INVISIBLE);
			
			LinearLayout divider = ((LinearLayout)this.findViewById(R.id.layout_divider_grid_target));
			divider.setVisibility(View.INVISIBLE);
		}
		
			
		twoButtonBar = (BltcTwoButtonBar) this.findViewById(R.id.two_button_bar_timer_setting);
		twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
		twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
		twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
		
		
		dialogInputText = new BltcDialogInputText(this);
		// Back in the name dialog closes the whole activity, not only the dialog.
		dialogInputText.setOnKeyListener(onKeyListener);
		dialogMessage = new BltcDialogMessage(this);

		mTimerName = this.getIntent().getStringExtra("TIMER_NAME");
		
		// A non-empty name means edit mode; the timer is looked up by name and target, and a miss
		// falls back to adding a new one.
		if (mTimerName != null && mTimerName.length() != 0){
			layoutempty.setVisibility(View.GONE);	
			mEditingTimer = BltcTimers.getInstance().getTimer(mTimerName,mTargetAddress);
			if (mEditingTimer == null) {
				// Can't find timer, add new one
				prepareAddNewTimer();
			} else {
				applyEditingTimer();
				isEditTimer = true;
			}
		}
		else
			prepareAddNewTimer();

		// Run on every path, because only applyEditingTimer fills the labels itself and the add
		// path relies on these calls.
		setTextDateStart();
		setTextDateStop();
		setTextTimeStart();
		setTextTimeStop();
		updateDateOrWeekWidget();

		// Online changes only redraw the grid through onOnlineStatusNotify.
		TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);

	}

	/**
	 * With a fixed target the limit is per target; otherwise at most 8 timers overall, so an 8th
	 * stored timer shows the full dialog and nothing is prepared. On success a free id and its
	 * default name seed the name dialog, whose cancel then finishes the activity.
	 */
	private void prepareAddNewTimer() {
		
		if(mTargetAddress > 0){
			prepareAddNewTimerForTarget();
			return;
		}
		
		if (BltcTimers.getInstance().getTimersCount() >= 8) {
			showTimerFullDialog();
			return;
		}

		isEditTimer = false;
		freeTimerId = BltcTimers.getInstance().getFreeTimerId();
		String freeName = BltcTimers.getInstance().getDefaultTimerName(freeTimerId);

		// Placeholder title until the user accepts a name in the dialog.
		textTimerName.setText(getString(R.string.schedule_title));
		
		inputTimerName(freeName, true);
	}

	/**
	 * The 4 or 8 passed to the message matches the per-target and overall limits; confirming
	 * leaves the screen because no timer can be added.
	 */
	private void showTimerFullDialog() {
		final BltcDialogMessage mDialog = new BltcDialogMessage(BltcTimerSettingActivity.this);
		mDialog.setTitle(getString(R.string.timer_full_title));
		if(mTargetAddress > 0)
			mDialog.setMessage(String.format(getString(R.string.timer_full_message),4));
		else
			mDialog.setMessage(String.format(getString(R.string.timer_full_message),8));

		mDialog.setButtonName(getString(R.string.button_confirm));
		mDialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {

			@Override
			public void onPositiveButtonClick(View view) {
				onBackPressed();

			}
		});
		mDialog.show();
	}

	/**
	 * A free id of 0 is taken to mean this target has no slot left.
	 */
	private void prepareAddNewTimerForTarget() {
		
		freeTimerId = bltcTimers.getFreeTimerId(mTargetAddress);
		if (freeTimerId == 0) {
			// timer full
			showTimerFullDialog();
			return;
		}

		String freeName = BltcTimers.getInstance().getDefaultTimerName(freeTimerId);
		textTimerName.setText(getString(R.string.schedule_title));

		inputTimerName(freeName, true);
		
	}

	
	/**
	 * One dialogInputText is reused, so each call replaces its listener. A rejected name shows a
	 * warning and returns without dismissing, letting the user retry. Duplicates are checked
	 * within the fixed target when there is one, otherwise across all timers. An accepted name
	 * goes into textTimerName and reveals the button bar.
	 */
	private void inputTimerName(String freeName,final boolean isPrepareAddNewTimer) {

		dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
		dialogInputText.setTitle(getString(R.string.timer_name_input_title));
		dialogInputText.setInputText(freeName);
		dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {

			@Override
			public void onPositiveButtonClick(View view) {
				layoutempty.setVisibility(View.GONE);	
				String inputString = dialogInputText.getInputText();

				// check if timer name is legal
				if (BltcTimers.getInstance().isTimerNameLegal(inputString) == false) {
					showWarnningDialog(getString(R.string.timer_name_illegal_title),
							getString(R.string.timer_name_illegal_message));
					return;
				}
				
				// check timer name duplicate
				if(mTargetAddress > 0){
					if(bltcTimers.isTimerNameDuplicateInTarget(inputString, mTargetAddress)){
						showWarnningDialog(getString(R.string.timer_name_duplicate_title),
								getString(R.string.timer_name_duplicate_message));
						return;
					}
				}else if(BltcTimers.getInstance().isTimerNameDuplicate(inputString)){
					showWarnningDialog(getString(R.string.timer_name_duplicate_title),
							getString(R.string.timer_name_duplicate_message));
					return;
				}
				
				textTimerName.setText(inputString);
				dialogInputText.dismiss();
				twoButtonBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNegativeButtonClick(View view) {
				dialogInputText.dismiss();
				
				// Cancelling the first name for a new timer leaves nothing to save, so the
				// activity ends; renaming while editing keeps it open.
				if(isPrepareAddNewTimer)
					finish();
			}
		});
		dialogInputText.show();
	}

	/**
	 * Restores the widgets from the stored timer. The light or group is found from the timer's
	 * target address, and its schedule is matched by alarmIdStart. If no schedule matches, it logs
	 * and returns, so the name, mode and times keep their defaults.
	 */
	private void applyEditingTimer() {
		BltcScheduleSet schedule; 
		// addresses from 32768 on belong to groups
		if(mEditingTimer.targetMeshAddr < 32768){
			
			BltcLight lights = BltcLights.getInstance().getByMeshAddress(mEditingTimer.targetMeshAddr);
			// setChecked fires onCheckedChanged when the state changes, which rebuilds the grid
			// for this target kind before setSelectedName searches it.
			radioTargetLight.setChecked(true);
			gridTargetAdapter.setSelectedName(lights.name);
			schedule = scheduleSetController.getScheduleSetByAlarmIdStart(lights.scheduleSets, mEditingTimer.alarmIdStart);
		}else{
			BltcGroup selectedGroup = BltcGroups.getInstance().getByMeshAddress(mEditingTimer.targetMeshAddr);
			radioTargetGroup.setChecked(true);
			gridTargetAdapter.setSelectedName(selectedGroup.name);
			schedule = scheduleSetController.getScheduleSetByAlarmIdStart(selectedGroup.scheduleSets, mEditingTimer.alarmIdStart);
		}

		if(schedule == null){
			Log.d("EditTimer", "get scheduleSet fail");
			return;
		}

		textTimerName.setText(mEditingTimer.name);
		// Both checked and selected are set because the change handler derives selected from the
		// enable box, which is applied only afterwards.
		if(schedule.isWeekMode){
			radioWeek.setChecked(true);
			radioWeek.setSelected(true);
		}else{
			radioDate.setChecked(true);
			radioDate.setSelected(true);
		}

		checkEnable.setChecked(schedule.enable);

		// Week bits are applied only in week mode; in date mode the circles keep their initial
		// state.
		if(schedule.isWeekMode){
			weekSelectStart.setSelected(schedule.weekSelectStart);
			weekSelectStop.setSelected(schedule.weekSelectStop);
		}

		// Year is not part of a schedule, so the calendars keep the current year and only month,
		// day, hour and minute are replaced.
		calendarStart.set(Calendar.MONTH, schedule.startMonth);
		calendarStart.set(Calendar.DAY_OF_MONTH, schedule.startDay);
		calendarStart.set(Calendar.HOUR_OF_DAY, schedule.startHour);
		calendarStart.set(Calendar.MINUTE, schedule.startMinute);

		calendarStop.set(Calendar.MONTH, schedule.stopMonth);
		calendarStop.set(Calendar.DAY_OF_MONTH, schedule.stopDay);
		calendarStop.set(Calendar.HOUR_OF_DAY, schedule.stopHour);
		calendarStop.set(Calendar.MINUTE, schedule.stopMinute);

		setTextDateStart();
		setTextDateStop();
		setTextTimeStart();
		setTextTimeStop();

		gridTargetAdapter.notifyDataSetChanged();

	}

	/**
	 * Reuses the shared dialogMessage; its button listener does nothing, and every caller returns
	 * right after showing it, so the user stays on the screen.
	 */
	private void showWarnningDialog(String title, String message) {
		dialogMessage.setTitle(title);
		dialogMessage.setMessage(message);
		dialogMessage.setButtonName(getString(R.string.button_i_know));
		dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {

			@Override
			public void onPositiveButtonClick(View view) {

			}
		});
		dialogMessage.show();
	}

	/**
	 * The two mode radios are kept exclusive here by unchecking the other when one becomes
	 * checked; the target radios do the same and also switch isTargetToLight and rebuild the grid.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.check_enable:
			setTimerEnable(isChecked);
			break;
		case R.id.radio_date:
	
			// The selected look of the mode radio follows the enable box, not the radio's own
			// check state.
			if(checkEnable.isChecked())
				radioDate.setSelected(true);
			else
				radioDate.setSelected(false);
			
			if(isChecked)
				radioWeek.setChecked(false);
				
			updateDateOrWeekWidget();
			break;
		case R.id.radio_week:
			if(checkEnable.isChecked())
				radioWeek.setSelected(true);
			else
				radioWeek.setSelected(false);
		
			if(isChecked)
				radioDate.setChecked(false);
			updateDateOrWeekWidget();
			break;
		case R.id.radio_target_light:
			if (isChecked) {
				isTargetToLight = true;
				radioTargetGroup.setChecked(false);
				// update grid
				gridTargetAdapter.reCollectTarget();
				updateTargetSelectWidget();
			}
			break;
		case R.id.radio_target_group:
			if (isChecked) {
				isTargetToLight = false;
				radioTargetLight.setChecked(false);
				// update grid
				gridTargetAdapter.reCollectTarget();
				updateTargetSelectWidget();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every control is enabled with true whatever the box says, so isChecked only changes how
	 * things look. It sets the week circle style, the time label colors and the radios' selected
	 * state. It also refreshes mode visibility and target icons.
	 */
	private void setTimerEnable(boolean isChecked) {

		radioDate.setEnabled(true);
		radioWeek.setEnabled(true);
		textMonthStart.setEnabled(true);
		textDayStart.setEnabled(true);
		textMonthStop.setEnabled(true);
		textDayStop.setEnabled(true);
		weekSelectStart.setEnabled(true, isChecked);
		weekSelectStop.setEnabled(true, isChecked);
		textTimeStart.setEnabled(true);
		textTimeStop.setEnabled(true);
		radioTargetLight.setEnabled(true);
		radioTargetGroup.setEnabled(true);

		gridTargetAdapter.setEnable(true);

		updateDateOrWeekWidget();
		updateTargetSelectWidget();

		if (isChecked) {
			textTimeStart.setTextColor(getResources().getColor(R.color.hep_text_green));
			textTimeStop.setTextColor(getResources().getColor(R.color.hep_text_green));
			radioDate.setSelected(true);
			radioWeek.setSelected(true);
		} else {
			textTimeStart.setTextColor(getResources().getColor(R.color.hep_text_normal));
			textTimeStop.setTextColor(getResources().getColor(R.color.hep_text_normal));
			radioDate.setSelected(false);
			radioWeek.setSelected(false);
		}
	}

	private boolean isDateMode() {
		return radioDate.isChecked();
	}

	private boolean isTimerEnable() {
		return checkEnable.isChecked();
	}

	/**
	 * Date mode shows the month and day rows; week mode shows the weekday circles instead.
	 */
	private void updateDateOrWeekWidget() {
		if (isDateMode()) {
			layoutDateStart.setVisibility(View.VISIBLE);
			layoutDateStop.setVisibility(View.VISIBLE);
			weekSelectStart.setVisibility(View.GONE);
			weekSelectStop.setVisibility(View.GONE);
		} else {
			layoutDateStart.setVisibility(View.GONE);
			layoutDateStop.setVisibility(View.GONE);
			weekSelectStart.setVisibility(View.VISIBLE);
			weekSelectStop.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The icon for the active target kind is colored only while the enable box is checked; the
	 * other kind is always gray. The grid is then rebuilt and redrawn, and the overridden
	 * notifyDataSetChanged recomputes item icons from the selection.
	 */
	private void updateTargetSelectWidget() {
		if (isTargetLight()) {
			// image light/group
			if (isTimerEnable())
				imageTargetLight.setImageResource(R.drawable.icon_light_mono);
			else
				imageTargetLight.setImageResource(R.drawable.icon_light_gray);

			imageTargetGroup.setImageResource(R.drawable.icon_group_gray);

		} else {
			imageTargetLight.setImageResource(R.drawable.icon_light_gray);
			if (isTimerEnable())
				imageTargetGroup.setImageResource(R.drawable.icon_group_orange);
			else
				imageTargetGroup.setImageResource(R.drawable.icon_group_gray);
		}

		gridTargetAdapter.reCollectTarget();
		gridTargetAdapter.notifyDataSetChanged();

		// Debug trace of each grid position's selection state after the rebuild.
		for (int i = 0; i < gridTargetAdapter.getCount(); i++) {
			Log.d("TimerSetting", String.format("Positin %d, isChecked=%b", i, gridTargetAdapter.isSelected(i)));
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.image_timer_setting_back:
			onBackPressed();
			break;
		case R.id.image_timer_name_edit:
			// Passes false so cancelling a rename keeps the activity open.
			inputTimerName(textTimerName.getText().toString(),false);
			break;
		// Month and day labels open the same date picker.
		case R.id.text_start_month:
		case R.id.text_start_day:
			setStartDate();
			break;
		case R.id.text_stop_month:
		case R.id.text_stop_day:
			setStopDate();
			break;
		case R.id.text_time_start:
			setStartTime();
			break;
		case R.id.text_time_stop:
			setStopTime();
			break;
		}
	}

	/**
	 * Builds "yyyy " plus a month label plus " dd", indexing the month array by Calendar.MONTH,
	 * which is zero-based, so month index 0 picks the first entry.
	 */
	private String getDateString(Calendar calendar) {
		Locale loc = this.getResources().getConfiguration().locale;
		String[] monthes = getResources().getStringArray(R.array.array_month_simple);


		String year = "yyyy ";
		SimpleDateFormat sdfYear = new SimpleDateFormat(year);

		String day = " dd";
		SimpleDateFormat sdfDay = new SimpleDateFormat(day);

		String displayString = sdfYear.format(calendar.getTime()) + monthes[calendar.get(Calendar.MONTH)]
				+ sdfDay.format(calendar.getTime());

		return displayString;
	}

	/**
	 * Month and day text come from BltcTimers helpers so these labels share that class's
	 * formatting.
	 */
	private void setTextDateStart() {
		textMonthStart.setText(BltcTimers.getInstance().getMonthString(this, calendarStart));
		textDayStart.setText(BltcTimers.getInstance().getDayString(this, calendarStart));
	}

	private void setTextDateStop() {
		textMonthStop.setText(BltcTimers.getInstance().getMonthString(this, calendarStop));
		textDayStop.setText(BltcTimers.getInstance().getDayString(this, calendarStop));
	}

	private void setTextTimeStart() {
		// 24-hour pattern, so 7:05 in the evening shows as "19:05".
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
		textTimeStart.setText(timeFormat.format(calendarStart.getTime()));
	}

	private void setTextTimeStop() {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
		textTimeStop.setText(timeFormat.format(calendarStop.getTime()));
	}

	/**
	 * Opens the picker at the start calendar's current date with the year hidden; the picked year
	 * is still written back but never stored. The stop date is not adjusted.
	 */
	private void setStartDate() {

		BltcDialogDatePicker.OnDateSetListener listener = new BltcDialogDatePicker.OnDateSetListener() {

			@Override
			public void onDateSet(BltcDialogDatePicker picker, int year, int monthOfYear, int dayOfMonth) {
				calendarStart.set(Calendar.YEAR, year);
				calendarStart.set(Calendar.MONTH, monthOfYear);
				calendarStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				setTextDateStart();
			}
		};

		BltcDialogDatePicker pickerDialog = new BltcDialogDatePicker(this, listener, calendarStart.get(Calendar.YEAR),
				calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH));
		pickerDialog.setTitle(getString(R.string.timer_set_start_date_title));
		pickerDialog.setYearVisibilty(View.GONE);
		pickerDialog.show();
	}

	/**
	 * Same as setStartDate but for calendarStop; the start date is not adjusted.
	 */
	private void setStopDate() {
		BltcDialogDatePicker.OnDateSetListener listener = new BltcDialogDatePicker.OnDateSetListener() {

			@Override
			public void onDateSet(BltcDialogDatePicker picker, int year, int monthOfYear, int dayOfMonth) {
				calendarStop.set(Calendar.YEAR, year);
				calendarStop.set(Calendar.MONTH, monthOfYear);
				calendarStop.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				setTextDateStop();
			}
		};

		BltcDialogDatePicker pickerDialog = new BltcDialogDatePicker(this, listener, calendarStop.get(Calendar.YEAR),
				calendarStop.get(Calendar.MONTH), calendarStop.get(Calendar.DAY_OF_MONTH));

		pickerDialog.setTitle(getString(R.string.timer_set_stop_date_title));
		pickerDialog.setYearVisibilty(View.GONE);
		pickerDialog.show();
	}

	/**
	 * Changes only hour and minute of calendarStart; its date part stays as last set.
	 */
	private void setStartTime() {
		BltcDialogTimePicker.OnTimeSetListener listener = new BltcDialogTimePicker.OnTimeSetListener() {

			@Override
			public void onTimeSet(BltcDialogTimePicker picker, int hourOfDay, int minute) {

				calendarStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendarStart.set(Calendar.MINUTE, minute);

				setTextTimeStart();
			}
		};

		BltcDialogTimePicker pickerDialog = new BltcDialogTimePicker(this, listener,
				calendarStart.get(Calendar.HOUR_OF_DAY), calendarStart.get(Calendar.MINUTE));

		pickerDialog.setTitle(getString(R.string.timer_set_start_time_title));
		pickerDialog.show();
	}

	/**
	 * Changes only hour and minute of calendarStop.
	 */
	private void setStopTime() {
		BltcDialogTimePicker.OnTimeSetListener listener = new BltcDialogTimePicker.OnTimeSetListener() {

			@Override
			public void onTimeSet(BltcDialogTimePicker picker, int hourOfDay, int minute) {

				calendarStop.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendarStop.set(Calendar.MINUTE, minute);
				setTextTimeStop();
			}
		};

		BltcDialogTimePicker pickerDialog = new BltcDialogTimePicker(this, listener,
				calendarStop.get(Calendar.HOUR_OF_DAY), calendarStop.get(Calendar.MINUTE));

		pickerDialog.setTitle(getString(R.string.timer_set_stop_time_title));
		pickerDialog.show();
	}

	/**
	 * Attached to the name dialog; back finishes the activity, and returning false leaves the key
	 * to the dialog's default handling too.
	 */
	public DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			Log.d(TAG, "KeyDown");
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return false;
		}
	};

	/**
	 * A fixed address decides by the 32768 boundary, so 5 is a light and 32769 a group; with 0 the
	 * radio choice decides.
	 */
	private boolean isTargetLight() {
		
		if(mTargetAddress > 0){
			if(mTargetAddress < 32768)
				return true;
			else
				return false;
		}else
			return isTargetToLight;

	}

	/**
	 * No button listener is set, so the button's behavior is left to BltcDialogMessage.
	 */
	private void showTimeIllegalMessage() {
		final BltcDialogMessage mDialog = new BltcDialogMessage(BltcTimerSettingActivity.this);
		mDialog.setTitle(getString(R.string.timer_setting_illegal_title));
		mDialog.setMessage(getString(R.string.timer_setting_illegal_message));
		mDialog.setButtonName(getString(R.string.button_confirm));
		mDialog.show();
	}

	/**
	 * compareTo compares the full instants in milliseconds, including year, seconds and
	 * milliseconds, and rejects only an exact match.
	 */
	private boolean isTimeSettingLegal() {
		if (calendarStop.compareTo(calendarStart) == 0) {
			showTimeIllegalMessage();
			return false;
		}
		return true;
	}

	/**
	 * Takes the name from the label, then finds the timer's schedule and rewrites it from the
	 * widgets before sending alarmChange. The group branch also rewrites each member's copy. The
	 * timer is saved to the database and the activity finishes.
	 */
	private void updateEditingTimer() {
		BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
		mEditingTimer.name = textTimerName.getText().toString();
		
		if (isTargetLight()) {
			// get the light, then modify the existing scheduleSet coresponding
			// to start alarmID
			BltcScheduleSet scheduleSet = scheduleSetController.getSchebuleSet(mEditingTimer);			
			updateScheduleSet(scheduleSet);
			// The light command goes to the edited timer's target light address; group
			// updates use the group's address instead.
			bltcMeshCommand.alarmChange(mEditingTimer.targetMeshAddr, scheduleSet);
		}else {
			// get group, apply update to all its member
			BltcScheduleSet scheduleSet = scheduleSetController.getSchebuleSet(mEditingTimer);
			updateScheduleSet(scheduleSet);

			// The group comes from the current grid selection or the fixed address through
			// getTargetGroup.
			BltcGroup selectedGroup = getTargetGroup();
			// send command to selected mesh address
			bltcMeshCommand.alarmChange(selectedGroup.meshAddress, scheduleSet);

			// update data model for all member of the group
			String memberScheduleSetName = scheduleSetController.converToGroupMemberScheduleName(mEditingTimer.name);

			for(int address : selectedGroup.getMembersAddresses()){
				// Each member is matched by the same start alarm id; a member without such a
				// schedule is skipped.
				BltcLight lights = BltcLights.getInstance().getByMeshAddress(address);
				BltcScheduleSet memberScheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(lights.scheduleSets,
						mEditingTimer.alarmIdStart);
				if (memberScheduleSet == null)
					continue;
				
				updateScheduleSet(memberScheduleSet);
				memberScheduleSet.name = memberScheduleSetName;
			}			
		}

		// Only the timer is written to the database here; the updated schedule sets are not saved
		// through BltcLights or BltcGroups in this method.
		DatabaseController.getInstance().saveTimer(mEditingTimer, null);

		finish();
	}

	/**
	 * Drops the timer and its schedule from memory by name and target, then from the database.
	 */
	private void removeEditingTimer() {
		BltcTimers.getInstance().removeTimerAndScheduleSet(mEditingTimer.name, mTargetAddress);
		DatabaseController.getInstance().removeTimerAndScheduleSet(mEditingTimer);

	}

	/**
	 * Writes the widget state into the given schedule. Fresh 7-element arrays are filled from the
	 * weekday circles at indexes 0 to 6 and copied even in date mode. Month keeps Calendar's
	 * zero-based value, so March is stored as 2.
	 */
	private void updateScheduleSet(BltcScheduleSet scheduleSet) {

		boolean[] weekSelectStartBuf = new boolean[7];
		boolean[] weekSelectStopBuf = new boolean[7];

		for (int i = 0; i < 7; i++) {
			weekSelectStartBuf[i] = weekSelectStart.isSelected(i);
			weekSelectStopBuf[i] = weekSelectStop.isSelected(i);
		}

		scheduleSet.isWeekMode = !isDateMode();
		scheduleSet.enable = isTimerEnable();

		scheduleSet.weekSelectStart = weekSelectStartBuf;
		scheduleSet.startMonth = calendarStart.get(Calendar.MONTH);
		scheduleSet.startDay = calendarStart.get(Calendar.DAY_OF_MONTH);
		scheduleSet.startHour = calendarStart.get(Calendar.HOUR_OF_DAY);
		scheduleSet.startMinute = calendarStart.get(Calendar.MINUTE);

		scheduleSet.weekSelectStop = weekSelectStopBuf;
		scheduleSet.stopMonth = calendarStop.get(Calendar.MONTH);
		scheduleSet.stopDay = calendarStop.get(Calendar.DAY_OF_MONTH);
		scheduleSet.stopHour = calendarStop.get(Calendar.HOUR_OF_DAY);
		scheduleSet.stopMinute = calendarStop.get(Calendar.MINUTE);
	}

	/**
	 * The new timer and its schedule are built first, then the target is checked. A missing target
	 * or one already holding 4 timers shows a warning and returns, leaving the activity open and
	 * nothing stored. Otherwise the schedule is added to the target and the timer is stored in
	 * memory, saved, written to the database, and the activity ends.
	 */
	private void addNewTimer(int newTimerId) {
		
		BltcTimers bltcTimers = BltcTimers.getInstance();

		BltcTimers.BltcTimer newTimer = bltcTimers.createBltcTimer(textTimerName.getText().toString());
		newTimer.id = newTimerId;
		
		BltcScheduleSet newScheduleSet = new BltcScheduleSet();
		newScheduleSet.name = newTimer.name;
		updateScheduleSet(newScheduleSet);
		
		if (isTargetLight()) {
			BltcLight selectedLight = getTargetLight();
			if (selectedLight == null) {
				showWarnningDialog(getString(R.string.timer_no_target_title),
						getString(R.string.timer_no_target_message));
				return;
			}
			if(bltcTimers.getTargetTimerCount(selectedLight.meshAddress) >= 4){
				// The light's name is prefixed to the resource, and 4 fills its format
				// placeholder, as in showTimerFullDialog.
				String fullMessage = String.format(selectedLight.name + getString(R.string.timer_full_message), 4);
				showWarnningDialog(getString(R.string.timer_full_title), fullMessage);
				return;
			}
			
			newTimer.targetMeshAddr = selectedLight.meshAddress;	
			addNewLightSchedule(selectedLight,newScheduleSet,newTimer);
		}else{
			// add new timer for group
			BltcGroup selectedGroup = getTargetGroup();
			if (selectedGroup == null) {
				showWarnningDialog(getString(R.string.timer_no_target_title),
						getString(R.string.timer_no_target_message));
				return;
			}
			// Set before the count check, but the timer is discarded anyway if the check fails.
			newTimer.targetMeshAddr = selectedGroup.meshAddress;
			if(bltcTimers.getTargetTimerCount(selectedGroup.meshAddress) >= 4){
				String fullMessage = String.format(selectedGroup.name + getString(R.string.timer_full_message), 4);
				showWarnningDialog(getString(R.string.timer_full_title), fullMessage);
				return;
			}
			
			addNewGroupSchedule(selectedGroup,newScheduleSet,newTimer);

		}

		bltcTimers.add(newTimer);
		bltcTimers.save();
		
		DatabaseController.getInstance().saveTimer(newTimer,null);
		finish();
	}

	/**
	 * A fixed address returns the light there, or null when it is a group address; otherwise the
	 * grid's chosen name is looked up, and the sentinel yields null.
	 */
	private BltcLight getTargetLight() {
		
		if(mTargetAddress > 0){
			if(mTargetAddress < 32768)
				return BltcLights.getInstance().getByMeshAddress(mTargetAddress);
			else
				return null;
		}
			
		String selectedLightName = gridTargetAdapter.getSelectedName();
		if (selectedLightName == BltcTimerTargetAdapter.NO_TARGET_SELECTED)
			return null;

		BltcLight selectedLight = BltcLights.getInstance().get(selectedLightName);
		return selectedLight;

	}

	/**
	 * The light gets a clone of the schedule with two fresh alarm ids, the first for start and the
	 * second for stop. Each becomes its own alarmAdd command, built from start and stop params.
	 * The timer keeps only the start id, which applyEditingTimer and updateEditingTimer later
	 * match on. When no ids come back, nothing is stored or sent.
	 */
	private void addNewLightSchedule(BltcLight selectedLight, BltcScheduleSet newScheduleSet, BltcTimers.BltcTimer newTimer) {
		// send command to selected mesh address
		int[] alarmIds = scheduleSetController.getTwoFreeAlarmIdForTimer(selectedLight.meshAddress);
		if (alarmIds != null) {
			newScheduleSet.alarmIdStart = alarmIds[0];
			newScheduleSet.alarmIdStop = alarmIds[1];

			BltcScheduleSet cloneScheduleSet = scheduleSetController.cloneBltcScheculeSet(newScheduleSet);

			selectedLight.scheduleSets.add(cloneScheduleSet);
			newTimer.alarmIdStart = cloneScheduleSet.alarmIdStart;

			byte[] addStart = bltcMeshCommand.getAlarmStartParams((byte) 0x0, cloneScheduleSet);
			bltcMeshCommand.alarmAdd(selectedLight.meshAddress, addStart);

			byte[] addStop = bltcMeshCommand.getAlarmStopParams((byte) 0x0, cloneScheduleSet);
			bltcMeshCommand.alarmAdd(selectedLight.meshAddress, addStop);

			String debugMessage = "lights=" + selectedLight.name + ","
					+ scheduleSetController.schedulerSetToString(cloneScheduleSet);

			Log.d("Add lights schedule", debugMessage);
			BltcLights.getInstance().save();
		}
	}

	/**
	 * Mirror of getTargetLight: a fixed light address yields null, and the grid path looks the
	 * name up among groups.
	 */
	private BltcGroup getTargetGroup() {
		if(mTargetAddress > 0){
			if(mTargetAddress < 32768)
				return null;
			else
				return BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
		}
		
		
		String selectedGroupName = gridTargetAdapter.getSelectedName();
		if (selectedGroupName == BltcTimerTargetAdapter.NO_TARGET_SELECTED)
			return null;

		BltcGroup selectedGroup = BltcGroups.getInstance().get(selectedGroupName);
		return selectedGroup;

	}

	/**
	 * The group gets a clone of the schedule and one alarmAdd command to the group address. Each
	 * member then receives its own clone under the converted member name, carrying the same alarm
	 * ids so updateEditingTimer can find member copies by alarmIdStart. Both groups and lights are
	 * saved. Returns false, storing nothing, when no ids are free.
	 */
	private boolean addNewGroupSchedule(BltcGroup selectedGroup, BltcScheduleSet newScheduleSet, BltcTimers.BltcTimer newTimer) {
		// send command to selected mesh address
		int[] alarmIds = scheduleSetController.getTwoFreeAlarmIdForTimer(selectedGroup.meshAddress);

		if (alarmIds == null) {
			Log.d(TAG, "Can't get alarm ID");
			return false;
		}

		newScheduleSet.alarmIdStart = alarmIds[0];
		newScheduleSet.alarmIdStop = alarmIds[1];

		// Send command to group (special address)
		BltcScheduleSet cloneScheduleSet = scheduleSetController.cloneBltcScheculeSet(newScheduleSet);
		selectedGroup.scheduleSets.add(cloneScheduleSet);
		newTimer.alarmIdStart = cloneScheduleSet.alarmIdStart;

		bltcMeshCommand.alarmAdd(selectedGroup.meshAddress, cloneScheduleSet);

		// Store the schedule for group members
		String memberScheduleSetName = scheduleSetController.converToGroupMemberScheduleName(newScheduleSet.name);

		for (int i = 0; i < selectedGroup.getMemberSize(); i++) {
			BltcLight member = selectedGroup.getMemberLight(i);
			// Cloned again for every member so each member's list gets its own clone rather than a
			// shared one.
			cloneScheduleSet = scheduleSetController.cloneBltcScheculeSet(newScheduleSet);
			cloneScheduleSet.name = memberScheduleSetName;
			member.scheduleSets.add(cloneScheduleSet);

			String debugMessage = "Member=" + member.name + "," + scheduleSetController.schedulerSetToString(cloneScheduleSet);
			BltcDebug.DbgLog("Add groups schedule", debugMessage);

		}

		BltcGroups.getInstance().save();
		BltcLights.getInstance().save();
		return true;
	}

	@Override
	public void performed(Event<String> event) {
		// Only the online-status event is handled; other types are ignored.
		switch (event.getType()) {
		case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
			this.onOnlineStatusNotify((NotificationEvent) event);
			break;
		}

	}

	/**
	 * runOnUiThread moves the grid refresh onto the UI thread. The refresh only recomputes icons
	 * and redraws; it does not rebuild the list, so lights that come online appear after the next
	 * reCollectTarget.
	 */
	private synchronized void onOnlineStatusNotify(NotificationEvent event) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateTargetList();
			}
		});
	}

	private void updateTargetList() {
		this.gridTargetAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps icons and names as parallel arrays in single-select mode; mSelectName holds the chosen
	 * name, or NO_TARGET_SELECTED when none is chosen.
	 */
	private class BltcTimerTargetAdapter extends BltcIconListAdapter {

		private Integer[] mIcons;
		private String[] mNames;
		private boolean mEnable;
		/**
		 * Sentinel that getTargetLight and getTargetGroup compare against to detect that nothing
		 * is chosen.
		 */
		public static final String NO_TARGET_SELECTED = "no target isChecked";
		private String mSelectName = NO_TARGET_SELECTED;

		private OnItemClickListener onItemClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(int position, View view) {
				clickItem(position);
			}
		};

		/**
		 * collectTarget must fill the arrays before setData hands them to the base adapter.
		 */
		public BltcTimerTargetAdapter(Context context) {
			super(context);
			collectTarget();
			this.setSelectedMode(SelectMode.SINGLE_SELECT);
			this.setShowSelectedIcon(false);
			this.setData(mIcons, mNames);
			this.setOnItemClickListeners(onItemClickListener);
		}

		/**
		 * Rebuilds the arrays for the current target kind and hands them to the base adapter
		 * again; mSelectName is left unchanged.
		 */
		public void reCollectTarget() {
			collectTarget();
			this.setData(mIcons, mNames);
		}

		/**
		 * Lights whose status is not OFFLINE, or groups for which isGroupAllOff is false, are
		 * listed with an "off" icon. Names and icons are added together, so positions line up. For
		 * example, three lights with one offline give two entries.
		 */
		private void collectTarget() {
			ArrayList<Integer> lights = new ArrayList<Integer>();
			ArrayList<String> names = new ArrayList<String>();

			if (isTargetLight()) {
				BltcLights group = BltcLights.getInstance();
				for (int i = 0; i < group.size(); i++) {
					if(group.get(i).status != ConnectionStatus.OFFLINE){
						lights.add(R.drawable.icon_bulb_off);
						names.add(group.get(i).name);
					}					
				}
			} else {
				BltcGroups group = BltcGroups.getInstance();
				for (int i = 0; i < group.size(); i++) {
					BltcGroup g = group.get(i);
					if(!BltcGroups.isGroupAllOff(g)){
						lights.add(R.drawable.icon_group_off);
						names.add(g.name);
					}	
				}
			}

			mIcons = lights.toArray(new Integer[lights.size()]);
			mNames = names.toArray(new String[names.size()]);
		}

		/**
		 * Only stores the flag.
		 */
		private void setEnable(boolean enable) {
			mEnable = enable;
		}

		/**
		 * Icons are recomputed from the current selection before the base class redraws, so every
		 * refresh path shows the right state.
		 */
		@Override
		public void notifyDataSetChanged() {
			updateTarget();
			super.notifyDataSetChanged();
		}

		private boolean isSelectedTarget(int position) {

			if (this.isSelected(position))
				return true;
			else
				return false;
		}

		/**
		 * A selected entry gets an "on" icon only while the enable box is checked. Lights pick an
		 * icon by type: RGBWW, RGBW and RGB use the RGB bulb, DIMMER uses the dimmer icon, and any
		 * other type uses the mono bulb. Every other entry gets the off icon for its kind, and a
		 * light name that no longer resolves is skipped.
		 */
		private void updateTarget() {

			for (int i = 0; i < mIcons.length; i++) {
				if (isSelectedTarget(i) && isTimerEnable()) {
					if (isTargetLight()) {
						BltcLight lights = BltcLights.getInstance().get(mNames[i]);
						if (lights == null)
							continue;
						
						if(lights.type == BltcLight.LightType.RGBWW || lights.type == BltcLight.LightType.RGBW || lights.type == BltcLight.LightType.RGB){
							mIcons[i] = R.drawable.icon_bulb_rgb;
						}else if(lights.type == BltcLight.LightType.DIMMER){
							mIcons[i] = R.drawable.icon_dimmer_on;
						}else{
							mIcons[i] = R.drawable.icon_bulb_mono;
						}
					} else
						mIcons[i] = R.drawable.icon_group_on;
				} else {	
					if (isTargetLight())
						mIcons[i] = R.drawable.icon_bulb_off;
					else
						mIcons[i] = R.drawable.icon_group_off;
				}
			}
		}

		/**
		 * Stores the name even when it is not listed, so getTargetLight still resolves it by name.
		 * Only the first matching position is marked selected.
		 */
		public void setSelectedName(String name) {
			mSelectName = name;

			for (int i = 0; i < mNames.length; i++) {
				if (mNames[i].equals(mSelectName)) {
					setSelected(i, true);
					break;
				}
			}
		}

		public String getSelectedName() {
			return mSelectName;
		}

		/**
		 * An entry showing the disconnect icon is deselected and clears the chosen name. Any other
		 * click records that entry's name, and the refresh then redraws the icons.
		 */
		private void clickItem(int position) {

			if (mIcons[position] == R.drawable.icon_bulb_disconnect) {
				this.setSelected(position, false);
				mSelectName = NO_TARGET_SELECTED;
			} else {
				mSelectName = mNames[position];
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Back finishes the activity and still passes the key to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d(TAG, "KEYCODE keyCode=" + keyCode + ", event=" + event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Log.d(TAG, "KEYCODE_BACK");
		}

		return super.onKeyDown(keyCode, event);
	}
}
