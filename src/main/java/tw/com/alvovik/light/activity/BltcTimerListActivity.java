/*
 * Shows the timers of one light, one group, or every target when the "meshAddress" extra is absent
 * or 0, and lets the user toggle, edit, add and remove them. onCreate reads the target address
 * from the intent and builds a detail list adapter, a grid adapter and a removal adapter, all
 * filled from the shared BltcTimers singleton filtered by mTargetAddress. For a light or group
 * target it then asks the mesh for schedule sets through GetScheduleSetsHelper, and the callback
 * merges them into BltcTimers, lights and groups via syncTimers. Toggling flips a schedule set's
 * enable flag in memory and sends alarmSetEnable to each affected light. Removal goes through a
 * confirm bar that first warns about offline targets.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetScheduleSetsHelper;
import tw.com.alvovik.light.R;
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
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.WeekSelectCircleIncludeLayout;

/**
 * Handles the back, plus, add and remove icons through onClick; list rows, grid items and the
 * confirm bar each have their own listeners.
 */
public class BltcTimerListActivity extends Activity implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    private ImageView imageTimerAdd;
    private ImageView imageTimerRemove;
    private GridView gridTimer;
    private BltcTimerGridListAdapter mGridListAdapter;
    /**
     * Taken from the singleton when the activity is constructed; syncTimers and syncScheduleSet
     * use this field, while syncTimer and toggleTimerEnable fetch their own reference.
     */
    private BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
    private BltcTimerRemoveAdapter mAdapterRemove;
    private ImageView imageCreateNewTimer;
    private ListView detailList;
    private BltcTimerDetailListAdapter mDetailListAdapter;
    /**
     * 0 means no filter, so every timer is listed. Values below 32768 are treated as a light
     * address and values from 32768 up as a group address throughout this class.
     */
    private int mTargetAddress;//Low level light or group's adress
    private BltcTwoButtonBar twoButtonBar;
    private LinearLayout layoutDivider;
    private boolean colorEnable = true;
    private ImageView imageLineTop;

    /**
     * Left button confirms removal of the selected grid items, right button cancels and only
     * leaves removal mode.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // The order matters: hideTimerRemoveUI forces the detail list visible, so
        // updateCreateNewTimerUi must run after it to hide the list again when no timers are left
        // for the target.
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                BltcTimerListActivity.this.removeTimer();
                BltcTimerListActivity.this.hideTimerRemoveUI();
                BltcTimerListActivity.this.updateCreateNewTimerUi();
            }
        };

        // Cancelling clears nothing in BltcTimers; the selections live only in the removal adapter
        // and are rebuilt by RefreshData the next time removal mode opens.
        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                BltcTimerListActivity.this.hideTimerRemoveUI();
            }
        };

        @Override
        public void clickLeft() {
            BltcTimers bltcTimers = BltcTimers.getInstance();

            boolean hasOffLine = false;
            // Stops at the first selected timer whose target is offline and shows one warning
            // whose buttons run go or noGo, so the user decides whether removal continues; other
            // offline targets get no separate warning.
            for (int id = 0; id < mAdapterRemove.getCount(); id++) {
                if (mAdapterRemove.isSelected(id)) {
                    // Names in the removal adapter come from the same target filter, so the name
                    // plus mTargetAddress identifies the timer in BltcTimers.
                    BltcTimers.BltcTimer timer = bltcTimers.getTimer(mAdapterRemove.getItemName(id), mTargetAddress);
                    if (isTimerTargetOffLine(timer)) {
                        hasOffLine = true;
                        // This branch splits lights from groups at 32768, as
                        // isTimerTargetOffLine does.
                        if (timer.targetMeshAddr < 32768) {
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
                            BltcUtil.showOffLineWarning(BltcTimerListActivity.this, light.name, go, noGo);
                        } else {
                            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
                            BltcLight light = BltcGroups.getOffLineMember(group);
                            BltcUtil.showGroupMemberOffLineWarning(BltcTimerListActivity.this, group.name, light.name, go, noGo);
                        }
                        break;
                    }
                }
            }

            // With no selected item offline, including the case where nothing is selected, removal
            // runs at once; with nothing selected it removes nothing and just leaves removal mode.
            if (hasOffLine == false) {
                go.run();
            }
        }

        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    /**
     * The grid passes a position, and the timer is fetched by that index in the whole BltcTimers
     * list rather than in the grid's filtered arrays.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int id, View v) {
            BltcTimers bltcTimers = BltcTimers.getInstance();
            BltcTimers.BltcTimer timer = bltcTimers.getTimer(id);

            // toggleTimerEnable changes the schedule set, so the following redraw rebuilds the on
            // or off icons from BltcTimers.getEnable.
            toggleTimerEnable(timer);

            mGridListAdapter.notifyDataSetChanged();
        }

    };

    /**
     * A long press opens the setting screen for the timer with the same index in BltcTimers.
     */
    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = new BltcIconListAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int id) {
            BltcTimers bltcTimers = BltcTimers.getInstance();
            String name = bltcTimers.getName(id);
            startTimerSettingActivity(name);
        }
    };

    /**
     * Lists one row per timer of the target with its times and week or date range. It keeps its
     * own filtered copy of BltcTimers and rebuilds it on each notifyDataSetChanged.
     */
    private class BltcTimerDetailListAdapter extends BaseAdapter {
        ArrayList<BltcTimers.BltcTimer> localTimers;
        /**
         * Shadows the activity's field: collectData checks the activity's value for being above 0
         * but compares timers against this copy; onCreate sets both from the same intent value.
         */
        int mTargetAddress;
        BltcTimers bltcTimers = BltcTimers.getInstance();
        LayoutInflater mInflater;
        Context mContext;

        public BltcTimerDetailListAdapter(Context context, int targetAddress) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mTargetAddress = targetAddress;

            collectData();
        }

        private void collectData() {
            // A fresh list each time, so rows removed from BltcTimers disappear on the next
            // refresh.
            localTimers = new ArrayList<BltcTimers.BltcTimer>();

            for (int i = 0; i < bltcTimers.size(); i++) {
                BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
                if (BltcTimerListActivity.this.mTargetAddress > 0) {
                    if (timer.targetMeshAddr == mTargetAddress) {
                        localTimers.add(timer);
                    }
                } else {
                    localTimers.add(timer);
                }
            }

            Log.d(TAG, "BltcTimerDetailListAdapter,collectData,mTargetAddress=" + mTargetAddress + ",localTimers.size()=" + localTimers.size());
        }

        @Override
        public Object getItem(int position) {
            return localTimers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the timer's own id, not its position.
            return localTimers.get(position).id;
        }

        @Override
        public int getCount() {
            return localTimers.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, since week mode
            // and date mode use different layouts.
            View view = null;

            TextView textName = null;
            TextView textTimeOfStart = null;
            TextView textTimeOfStop = null;
            ImageView imageTimer = null;
            BltcTimers.BltcTimer timer = localTimers.get(position);
            BltcScheduleSet scheduleSet = bltcTimers.getScheduleSet(timer);
            // When BltcTimers has no schedule set for the timer, a default BltcScheduleSet is used
            // so the row still renders with that object's default field values.
            if (scheduleSet == null) {
                scheduleSet = new BltcScheduleSet();//fake schduleSet
            }

            // Week mode shows two read-only week circle rows, start days and stop days, drawn
            // enabled or disabled from the set's enable flag.
            if (scheduleSet.isWeekMode == true) {
                view = mInflater.inflate(R.layout.item_timer_list_week, null);
                WeekSelectCircleIncludeLayout s1 = new WeekSelectCircleIncludeLayout();
                s1.initView(view.findViewById(R.id.week_select_start));
                s1.setSelected(scheduleSet.weekSelectStart);
                s1.setTouchEnable(false);
                s1.setEnabled(scheduleSet.enable, scheduleSet.enable);
                WeekSelectCircleIncludeLayout s2 = new WeekSelectCircleIncludeLayout();
                s2.initView(view.findViewById(R.id.week_select_stop));
                s2.setSelected(scheduleSet.weekSelectStop);
                s2.setTouchEnable(false);
                s2.setEnabled(scheduleSet.enable, scheduleSet.enable);
            } else {
                // Date mode shows the start and stop month and day, each converted from the set
                // through a Calendar before formatting.
                view = mInflater.inflate(R.layout.item_timer_list_date, null);
                TextView mStartMonth = (TextView) view.findViewById(R.id.text_start_month);
                mStartMonth.setText(bltcTimers.getFullMonthString(mContext, scheduleSet.converStartToCalendar()));

                TextView mStartDay = (TextView) view.findViewById(R.id.text_start_day);
                mStartDay.setText(bltcTimers.getDayString(mContext, scheduleSet.converStartToCalendar()));

                TextView mStopMonth = (TextView) view.findViewById(R.id.text_stop_month);
                mStopMonth.setText(bltcTimers.getFullMonthString(mContext, scheduleSet.converStopToCalendar()));

                TextView s4 = (TextView) view.findViewById(R.id.text_stop_day);
                s4.setText(bltcTimers.getDayString(mContext, scheduleSet.converStopToCalendar()));

                // For Chinese or Japanese locales the month texts are centred.
                if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) || Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                    mStartMonth.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    mStopMonth.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }

                // A disabled set gives its start month and day the hep_text_normal colour.
                if (scheduleSet.enable == false) {
                    mStartMonth.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.hep_text_normal));
                    mStartDay.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.hep_text_normal));
                }
            }

            if (bltcTimers.isTargetToGroup(timer) ? (!scheduleSet.enable) : (!scheduleSet.enable)) {
                imageTimer = (ImageView) view.findViewById(R.id.image_timer);
                imageTimer.setImageResource(R.drawable.icon_timer_off);
            } else {
                imageTimer = (ImageView) view.findViewById(R.id.image_timer);
                imageTimer.setImageResource(R.drawable.icon_timer_on);
            }

            // Each row carries its own click and long-click listeners bound to its position, and
            // these handle row taps.
            view.setOnClickListener(new DetailListOnClickListener(position));
            view.setOnLongClickListener(new DetailListOnLongClickListener(position));

            textName = (TextView) view.findViewById(R.id.text_timer_name);
            textName.setText(timer.name);
            if (scheduleSet.enable == true) {
                textName.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.hep_text_normal));
            } else {
                textName.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.hep_text_normal));
            }
            // Japanese locale shrinks the name text to size 10.
            if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                textName.setTextSize(10);
            }

            textTimeOfStart = (TextView) view.findViewById(R.id.text_time_of_start);
            // Two-digit zero-padded time, e.g. startHour 7 and startMinute 5 give "07:05".
            textTimeOfStart.setText(String.format("%02d:%02d", scheduleSet.startHour, scheduleSet.startMinute));

            textTimeOfStop = (TextView) view.findViewById(R.id.text_time_of_stop);
            textTimeOfStop.setText(String.format("%02d:%02d", scheduleSet.stopHour, scheduleSet.stopMinute));

            if (scheduleSet.enable == false) {
                textTimeOfStart.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.hep_text_normal));
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The list is rebuilt before super is told, so getCount and getView see the new data
            // during the redraw.
            collectData();
            super.notifyDataSetChanged();
        }

        /**
         * Row tap: toggles the timer on the mesh, redraws the list, then saves the timer through
         * DatabaseController.
         */
        private class DetailListOnClickListener implements View.OnClickListener {
            private int mPosition;

            public DetailListOnClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) getItem(mPosition);
                toggleTimerEnable(timer);

                // The redraw is posted with runOnUiThread, and getView then reads the toggled
                // enable flag.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDetailListAdapter.notifyDataSetChanged();
                    }
                });

                // Saving comes after toggleTimerEnable, so the stored timer follows the in-memory
                // change.
                DatabaseController controller = DatabaseController.getInstance();
                controller.saveTimer(timer, null);
            }
        }

        private class DetailListOnLongClickListener implements View.OnLongClickListener {
            private int mPosition;

            public DetailListOnLongClickListener(int position) {
                mPosition = position;
            }

            @Override
            public boolean onLongClick(View v) {
                BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) getItem(mPosition);
                startTimerSettingActivity(timer.name);
                // Returning true consumes the long press, so the normal click does not also run.
                return true;
            }
        }
    }

    /**
     * Flips the schedule set's enable flag in memory only; unlike toggleTimerEnable it sends no
     * mesh command and saves nothing.
     */
    private AdapterView.OnItemClickListener onTimerDetailItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(position);
            BltcScheduleSet v = BltcTimers.getInstance().getScheduleSet(timer);
            v.enable = !v.enable;

            BltcTimerListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDetailListAdapter.notifyDataSetChanged();
                }
            });
            Log.d(TAG, "onTimerDetailItemClickListener, click " + timer.name + ",enable=" + v.enable);
        }
    };

    private AdapterView.OnItemLongClickListener onTimerDetailItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(position);
            startTimerSettingActivity(timer.name);
            Log.d(TAG, "onTimerDetailItemLongClickListener," + timer.name);
            // Returns false, reporting the long press as not consumed.
            return false;
        }
    };

    /**
     * Icon grid of the target's timers with no selection, each icon showing whether the timer is
     * enabled.
     */
    private class BltcTimerGridListAdapter extends BltcIconListAdapter {

        private Integer[] mIcons;
        private String[] mNames;
        private String TAG = getClass().getSimpleName();
        private BltcTimers bltcTimers = BltcTimers.getInstance();

        public BltcTimerGridListAdapter(Context context) {
            super(context);
            super.setShowSelectedIcon(false);
            super.setSelectedMode(SelectMode.NO_SELECT);

            // The arrays must be filled before setData hands them to the base adapter.
            collectData();
            super.setData(mIcons, mNames);
        }

        private void collectData() {
            ArrayList<BltcTimers.BltcTimer> timers = new ArrayList<BltcTimers.BltcTimer>();
            for (int i = 0; i < bltcTimers.size(); i++) {
                BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
                if (mTargetAddress > 0) {
                    if (timer.targetMeshAddr == mTargetAddress) {
                        timers.add(timer);
                    }
                } else {
                    timers.add(timer);
                }
            }

            collectData(timers);
        }

        /**
         * Rebuilds both arrays at the filtered size, e.g. three matching timers give three names
         * and three icons, each icon on or off per BltcTimers.getEnable.
         */
        private void collectData(ArrayList<BltcTimers.BltcTimer> timers) {
            mIcons = new Integer[timers.size()];
            mNames = new String[timers.size()];
            for (int i = 0; i < timers.size(); i++) {
                mNames[i] = timers.get(i).name;
                if (timers.get(i).targetMeshAddr < 32768) {
                    if (bltcTimers.getEnable(timers.get(i)) == true) {
                        mIcons[i] = R.drawable.icon_timer_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;
                    }
                } else {
                    if (timers.get(i) == null) {
                        Log.d(TAG, "null,why??");
                    }
                    if (bltcTimers.getEnable(timers.get(i)) == true) {
                        mIcons[i] = R.drawable.icon_timer_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;
                    }
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds from BltcTimers and pushes new arrays before the base class redraws.
            collectData();
            BltcDebug.DbgLog(TAG, "initi, mIcons,length=" + Integer.toString(mIcons.length));
            super.setData(mIcons, mNames);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Multi-select grid used in removal mode; its positions and names are what clickLeft and
     * removeTimer read back.
     */
    private class BltcTimerRemoveAdapter extends BltcIconListAdapter {

        private Integer[] mIcons;
        private String[] mNames;
        private String TAG = getClass().getSimpleName();
        private BltcTimers bltcTimers = BltcTimers.getInstance();

        public BltcTimerRemoveAdapter(Context context) {
            super(context);
            super.setSelectedMode(SelectMode.MULTI_SELECT);
            super.setSelectedIcon(R.drawable.icon_timer_remove);
            super.setItemType(ItemType.GRID_ITEM);
            RefreshData();
        }

        private void collectData() {
            ArrayList<BltcTimers.BltcTimer> timers = new ArrayList<BltcTimers.BltcTimer>();
            for (int i = 0; i < bltcTimers.size(); i++) {
                BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
                if (mTargetAddress > 0) {
                    if (timer.targetMeshAddr == mTargetAddress) {
                        timers.add(timer);
                    }
                } else {
                    timers.add(timer);
                }
            }

            collectData(timers);
        }

        private void collectData(ArrayList<BltcTimers.BltcTimer> timers) {
            mIcons = new Integer[timers.size()];
            mNames = new String[timers.size()];
            for (int i = 0; i < timers.size(); i++) {
                mNames[i] = timers.get(i).name;
                if (timers.get(i).targetMeshAddr < 32768) {
                    if (bltcTimers.getEnable(timers.get(i)) == true) {
                        mIcons[i] = R.drawable.icon_timer_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;
                    }
                } else {
                    if (bltcTimers.getEnable(timers.get(i)) == true) {
                        mIcons[i] = R.drawable.icon_timer_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;
                    }
                }
            }
        }

        /**
         * Called in the constructor and each time removal mode opens, so the grid reflects current
         * timers.
         */
        public void RefreshData() {
            collectData();
            super.setData(mIcons, mNames);
            super.notifyDataSetChanged();
            BltcDebug.DbgLog(TAG, "RefreshData, mIcons,length=" + Integer.toString(mIcons.length));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_list);

        //set title bar
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        imageTimerAdd = (ImageView) findViewById(R.id.image_timer_add);
        imageTimerAdd.setOnClickListener(this);
        imageTimerRemove = (ImageView) findViewById(R.id.image_timer_remove);
        imageTimerRemove.setOnClickListener(this);
        layoutbutton = (LinearLayout) findViewById(R.id.layout_button);

        textTimerRemove = (TextView) findViewById(R.id.text_timer_remove);
        layoutDivider = (LinearLayout) findViewById(R.id.layout_divider_timer_list);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_timer_list);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        // Built before mTargetAddress is read below, so its first fill sees 0 and takes every
        // timer; onResume refreshes it with the target address.
        mGridListAdapter = new BltcTimerGridListAdapter(this);
        gridTimer = (GridView) findViewById(R.id.grid_timer);
        gridTimer.setAdapter(mGridListAdapter);

        Intent intent = getIntent();
        // A missing extra gives 0, the show-all case.
        mTargetAddress = intent.getIntExtra("meshAddress", 0);

        imageLineTop = (ImageView) findViewById(R.id.image_line_top);
        detailList = (ListView) findViewById(R.id.list_timer_detail);
        // Built after the address is read, with the address passed in as well.
        mDetailListAdapter = new BltcTimerDetailListAdapter(this, mTargetAddress);
        detailList.setAdapter(mDetailListAdapter);

        // hideTimerRemoveUI needs all the views above and mDetailListAdapter already set, but not
        // mAdapterRemove, which is created next.
        hideTimerRemoveUI();

        mAdapterRemove = new BltcTimerRemoveAdapter(this);

        imageCreateNewTimer = (ImageView) findViewById(R.id.image_plus);
        imageCreateNewTimer.setOnClickListener(this);

        // A value of 0 loads nothing from the mesh.
        if (mTargetAddress > 0 && mTargetAddress < 32768) {
            loadLightTimer();
        } else if (mTargetAddress >= 32768) {
            loadGroupTimer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGridListAdapter.notifyDataSetChanged();
                mDetailListAdapter.notifyDataSetChanged();
                updateCreateNewTimerUi();
            }
        });
    }

    private void updateCreateNewTimerUi() {
        // Zero timers for the target hide the detail list and its top line; any timer shows both.
        if (BltcTimers.getInstance().getTargetTimerCount(mTargetAddress) > 0) {
            detailList.setVisibility(View.VISIBLE);
            imageLineTop.setVisibility(View.VISIBLE);
        } else {
            detailList.setVisibility(View.GONE);
            imageLineTop.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            // Plus and add icons both open the setting screen with an empty timer name.
            case R.id.image_plus:
            case R.id.image_timer_add:
                startTimerSettingActivity("");
                break;
            case R.id.image_timer_remove:
                showTimerRemoveUI();
                break;
        }
    }

    /**
     * For a group target whose group has no members, shows a warning and opens nothing; the
     * meshAddress extra is added only when the address is above 0.
     */
    private void startTimerSettingActivity(String timerName) {
        if (mTargetAddress >= 32768) {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
            if (group.isMemberEmpty()) {
                showTargetGroupEmptyWarning();
                return;
            }
        }
        Intent intent = new Intent(this, BltcTimerSettingActivity.class);
        intent.putExtra("TIMER_NAME", timerName);
        if (mTargetAddress > 0) {
            intent.putExtra("meshAddress", mTargetAddress);
        }
        startActivity(intent);
    }

    /**
     * One-button warning dialog with strings read through BltcUtil.
     */
    private void showTargetGroupEmptyWarning() {
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(BltcUtil.getStringResource(R.string.warnning_title));
        dialogMessage.setMessage(BltcUtil.getStringResource(R.string.alert_group_timer_error));
        dialogMessage.setButtonName(BltcUtil.getStringResource(R.string.button_confirm));
        dialogMessage.show();
    }

    private TextView textTimerRemove;
    private LinearLayout layoutbutton;

    private void showTimerRemoveUI() {
        //Show Message bar, re-set at bottom, switch to original layout if twoButtonBar clicked
        textTimerRemove.setVisibility(View.VISIBLE);
        layoutDivider.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the buttons' space in the layout while hiding them.
        layoutbutton.setVisibility(View.INVISIBLE);
        detailList.setVisibility(View.GONE);
        imageLineTop.setVisibility(View.GONE);
        gridTimer.setVisibility(View.VISIBLE);
        // The removal adapter is refreshed and then swapped into the grid, so the shown grid holds
        // selectable items for the current timers.
        mAdapterRemove.RefreshData();
        gridTimer.setAdapter(mAdapterRemove);
        mAdapterRemove.notifyDataSetChanged();
    }

    /**
     * Restores the normal layout with the grid gone and the detail list visible regardless of
     * timer count; callers that need the count-based visibility call updateCreateNewTimerUi
     * afterwards.
     */
    private void hideTimerRemoveUI() {
        textTimerRemove.setVisibility(View.GONE);
        layoutDivider.setVisibility(View.GONE);
        twoButtonBar.setVisibility(View.GONE);
        layoutbutton.setVisibility(View.VISIBLE);
        gridTimer.setVisibility(View.GONE);
        detailList.setVisibility(View.VISIBLE);
        imageLineTop.setVisibility(View.VISIBLE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDetailListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Walks positions from last to first over the target's timer count, e.g. three timers check
     * positions 2, 1 and 0. Each selected timer is removed from BltcTimers and the database, and
     * BltcTimers is saved once at the end.
     */
    private void removeTimer() {
        BltcTimers bltcTimers = BltcTimers.getInstance();
        int length = bltcTimers.getTargetTimerCount(mTargetAddress);
        for (int position = length; position > 0; position--) {
            if (mAdapterRemove.isSelected(position - 1)) {
                String removeTimerName = mAdapterRemove.getItemName(position - 1);
                // The timer is fetched before it is removed from BltcTimers, so its object is
                // still at hand for the database removal.
                BltcTimers.BltcTimer timer = bltcTimers.getTimer(removeTimerName, mTargetAddress);
                bltcTimers.removeTimerAndScheduleSet(removeTimerName, mTargetAddress);
                DatabaseController controller = DatabaseController.getInstance();
                controller.removeTimerAndScheduleSet(timer);
            }
        }
        bltcTimers.save();
    }

    /**
     * A light target counts as offline when the light is known and its status is OFFLINE; a group
     * target counts as offline when getOffLineMember returns any member; an unknown light or group
     * gives false.
     */
    private boolean isTimerTargetOffLine(BltcTimers.BltcTimer timer) {
        if (timer.targetMeshAddr < 32768) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (light == null) {
                return false;
            } else if (light.status == ConnectionStatus.OFFLINE) {
                return true;
            }
        } else {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (group == null)
                return false;
            else {
                BltcLight light = BltcGroups.getOffLineMember(group);
                if (light != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the target's schedule set by alarmIdStart and flips it. A group's new value is copied
     * to each member's matching set and sent to that member; members without a match are skipped.
     * Early returns skip the final save.
     */
    private void toggleTimerEnable(BltcTimers.BltcTimer timer) {
        BltcScheduleSetController controller = BltcScheduleSetController.getInstance();

        if (timer.targetMeshAddr < 32768) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (light == null) {
                return;
            }

            // Sets are matched by alarmIdStart, not by name.
            BltcScheduleSet set = controller.getScheduleSetByAlarmIdStart(light.scheduleSets, timer.alarmIdStart);
            if (set == null) {
                Log.d(TAG, "toggleTimerEnable, not found scheduleSet " + timer.name);
                return;
            }

            set.enable = !set.enable;
            // The light gets the new flag together with its set.
            BltcMeshCommand.getInstance().alarmSetEnable(light.meshAddress, set.enable, set);
        } else {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (group == null) {
                return;
            }

            BltcScheduleSet set = controller.getScheduleSetByAlarmIdStart(group.scheduleSets, timer.alarmIdStart);
            if (set == null) {
                Log.d(TAG, "toggleTimerEnable, not found scheduleSet " + timer.name);
                return;
            }

            set.enable = !set.enable;

            controller.converToGroupMemberScheduleName(set.name);

            BltcLight light = null;
            BltcScheduleSet scheduleSet = null;
            // E.g. a group of three members where two hold a set with this alarmIdStart sends two
            // alarmSetEnable commands.
            for (int i = 0; i < group.getMemberSize(); i++) {
                light = group.getMemberLight(i);
                scheduleSet = controller.getScheduleSetByAlarmIdStart(light.scheduleSets, timer.alarmIdStart);
                if (scheduleSet != null) {
                    scheduleSet.enable = set.enable;
                    BltcMeshCommand.getInstance().alarmSetEnable(light.meshAddress, scheduleSet.enable, scheduleSet);
                }
            }
        }

        BltcTimers.getInstance().save();
    }

    /**
     * Shows a busy dialog and asks the light for its schedule sets. A report from another source
     * is ignored and leaves the dialog up; a failure only logs and dismisses.
     */
    private void loadLightTimer() {//Source Light mesh address
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetScheduleSetsHelper.Callback callback = new GetScheduleSetsHelper.Callback() {
            @Override
            public void getScheduleSets(int sourceMeshAddress, ArrayList<BltcScheduleSet> scheduleSets) {
                if (mTargetAddress == sourceMeshAddress) {
                    // syncTimers changes shared model data first; the UI refresh is then posted
                    // through runOnUiThread, while dismiss is called directly from the callback.
                    syncTimers(scheduleSets, sourceMeshAddress);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCreateNewTimerUi();
                            mDetailListAdapter.notifyDataSetChanged();
                        }
                    });

                    busyDialog.dismiss();
                }
            }

            @Override
            public void onFail(String reason) {
                BltcDebug.DbgLog(TAG, "sync timers fail," + reason);
                busyDialog.dismiss();
            }
        };

        GetScheduleSetsHelper helper = new GetScheduleSetsHelper(mTargetAddress, callback, 0);
        BltcDebug.DbgLog("SyncTimer", this.toString() + " new GetScheduleSetsHelper," + helper.toString());
        helper.start();
    }

    /**
     * Returns the first member, in member order, whose status is not OFFLINE, or null when every
     * member is offline.
     */
    private BltcLight getOnLineMember(BltcGroup group) {
        BltcLight light = null;

        for (int meshAddress : group.getMembersAddresses()) {
            light = BltcLights.getInstance().getByMeshAddress(meshAddress);

            if (!light.status.equals(ConnectionStatus.OFFLINE)) {
                return light;
            }
        }

        return null;
    }

    /**
     * Loads the group's sets by asking one online member and passing the group address as the
     * third helper argument. With no online member it returns before any dialog is shown, so
     * nothing is loaded.
     */
    private void loadGroupTimer() {
        BltcDebug.DbgLog("SyncTimer", "loadGroupTimer");
        BltcGroup g = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);

        final BltcLight light = getOnLineMember(g);

        if (light == null) {
            Log.d(TAG, "Group " + g.name + ", all members is off line, stop load groups timers");
            return;
        }

        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetScheduleSetsHelper.Callback callback = new GetScheduleSetsHelper.Callback() {
            @Override
            public void getScheduleSets(int sourceMeshAddress, ArrayList<BltcScheduleSet> scheduleSets) {
                // The report is matched against the chosen member's address, not the group's.
                if (light.meshAddress == sourceMeshAddress) {
                    syncTimers(scheduleSets, sourceMeshAddress);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCreateNewTimerUi();
                            mDetailListAdapter.notifyDataSetChanged();
                        }
                    });

                    busyDialog.dismiss();
                }
            }

            @Override
            public void onFail(String reason) {
                BltcDebug.DbgLog(TAG, "sync timers fail," + reason);
                busyDialog.dismiss();
            }
        };

        GetScheduleSetsHelper helper = new GetScheduleSetsHelper(light.meshAddress, callback, mTargetAddress);
        helper.start();
        BltcDebug.DbgLog("SyncTimer", this.toString() + " new GetScheduleSetsHelper," + helper.toString());
    }

    /**
     * Makes the local timers match the device's sets. This target's local timers whose
     * alarmIdStart the device no longer reports are deleted, each reported set is merged in, and
     * then the sets for this target's timers are looked up.
     */
    private void syncTimers(ArrayList<BltcScheduleSet> scheduleSets, int sourceMeshAddress) {
        // A snapshot copy, so removing timers from BltcTimers below does not shift the entries
        // being walked.
        ArrayList<BltcTimers.BltcTimer> localTimers = new ArrayList<>();
        for (int i = 0; i < BltcTimers.getInstance().size(); i++) {
            localTimers.add(BltcTimers.getInstance().getTimer(i));
        }

        //delete timer if alarmIdStart not exist
        for (int i = 0; i < localTimers.size(); i++) {
            BltcTimers.BltcTimer timer = localTimers.get(i);
            boolean isExist = false;

            // Only this list's target's timers are matched against what the light reported.
            for (BltcScheduleSet s : scheduleSets) {
                if (s.alarmIdStart == timer.alarmIdStart) {
                    isExist = true;
                    break;
                }
            }

            // E.g. this target has timers with alarmIdStart 1 and 2 and the device reports only 2:
            // the timer with 1 is removed, and timers of other targets are never removed here.
            if (isExist == false && timer.targetMeshAddr == mTargetAddress) {
                BltcTimers.getInstance().removeBltcTimer(timer);
            }
        }

        // Each reported set is merged in turn, creating any missing timer for it.
        for (int i = 0; i < scheduleSets.size(); i++) {
            syncTimer(scheduleSets.get(i), sourceMeshAddress);
        }

        for (int i = 0; i < BltcTimers.getInstance().size(); i++) {
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().getTimer(i);
            if (timer.targetMeshAddr != mTargetAddress) {
                continue;
            }

            scheduleSetController.getSchebuleSet(timer);
        }
    }

    /**
     * Finds the light's set with the same alarmIdStart; if none, a clone of the reported set is
     * appended, otherwise the existing set's fields are overwritten. Returns the set the light now
     * holds.
     */
    private BltcScheduleSet syncScheduleSet(BltcLight light, BltcScheduleSet newSet) {
        BltcScheduleSet s = scheduleSetController.getScheduleSet(light.scheduleSets, newSet.alarmIdStart);
        if (s == null) {
            s = scheduleSetController.cloneBltcScheculeSet(newSet);
            light.scheduleSets.add(s);
        } else {
            updateScheduleset(s, newSet);
        }

        return s;
    }

    /**
     * When the source address equals the target, it is handled as a light; otherwise
     * mTargetAddress is looked up as a group and the source is taken as one of its members.
     * Returns early when the source light is not in BltcLights.
     */
    private void syncTimer(BltcScheduleSet newSet, int sourceMeshAddress) {
        BltcTimers bltcTimers = BltcTimers.getInstance();
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();

        if (BltcLights.getInstance().getByMeshAddress(sourceMeshAddress) == null) {
            Log.d(TAG, "SyncTimer,Source lights(" + sourceMeshAddress + ") not exist, pass sync timers");
            return;
        }

        if (sourceMeshAddress == mTargetAddress) {//Lights
            BltcLight light = BltcLights.getInstance().getByMeshAddress(mTargetAddress);

            BltcScheduleSet set = syncScheduleSet(light, newSet);

            // A timer is created only when none exists for this target and alarmIdStart, with a
            // free id and a default name derived from that id.
            BltcTimers.BltcTimer t = bltcTimers.getTimer(mTargetAddress, newSet.alarmIdStart);
            if (t == null) {
                t = new BltcTimers.BltcTimer();
                t.alarmIdStart = set.alarmIdStart;
                t.id = bltcTimers.getFreeTimerId(mTargetAddress);
                t.targetMeshAddr = mTargetAddress;
                t.name = bltcTimers.getDefaultTimerName(t.id);
                // The light's set takes its name from the new timer's name passed through
                // converToGroupMemberScheduleName.
                set.name = scheduleSetController.converToGroupMemberScheduleName(t.name);
                bltcTimers.add(t);

                BltcDebug.DbgLog(TAG, "SyncTimer, rebuild timers,name=" + t.name + ",alarmIdStart=" + t.alarmIdStart);
            }
        } else {
            // The group's own set is added or updated first, then each member's, then the timer.
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
            BltcScheduleSet s = scheduleSetController.getScheduleSetByAlarmIdStart(group.scheduleSets, newSet.alarmIdStart);
            if (s == null) {//first add groups timer
                s = scheduleSetController.cloneBltcScheculeSet(newSet);
                group.scheduleSets.add(s);
            } else {
                updateScheduleset(s, newSet);
            }

            // Every member gets the same reported set, including members that were offline during
            // the load.
            for (int meshAddr : group.getMembersAddresses()) {
                syncScheduleSet(BltcLights.getInstance().getByMeshAddress(meshAddr), newSet);
            }

            // An existing timer for this group and alarmIdStart keeps its name; only a newly built
            // timer renames the sets.
            BltcTimers.BltcTimer t = bltcTimers.getTimer(mTargetAddress, newSet.alarmIdStart);
            if (t == null) {
                t = new BltcTimers.BltcTimer();
                t.alarmIdStart = newSet.alarmIdStart;
                t.id = bltcTimers.getFreeTimerId(mTargetAddress);
                t.targetMeshAddr = mTargetAddress;
                t.name = bltcTimers.getDefaultTimerName(t.id);
                bltcTimers.add(t);
                //Update scheduleNames for each member
                scheduleSetController.getScheduleSet(group.scheduleSets, t.alarmIdStart).name = t.name;

                BltcScheduleSet memberSet = null;
                for (int meshAddr : group.getMembersAddresses()) {
                    // Member sets are named by converting the timer name through
                    // converToGroupMemberScheduleName; members without a matching set are logged
                    // and skipped.
                    memberSet = scheduleSetController.getScheduleSetByAlarmIdStart(BltcLights.getInstance().getByMeshAddress(meshAddr).scheduleSets, newSet.alarmIdStart);
                    if (memberSet == null) {
                        BltcDebug.DbgLog(TAG, "null");
                        continue;
                    }
                    memberSet.name = scheduleSetController.converToGroupMemberScheduleName(t.name);
                }

                BltcDebug.DbgLog(TAG, "SyncTimer, rebuild timers for groups " + group.name + ",timers name=" + t.name + ",alarmIdStart=" + t.alarmIdStart);
            }

        }
    }

    /**
     * Copies the enable flag, mode, week selections and start and stop month, day, hour and
     * minute; alarmIdStart and name are left unchanged, so the set keeps its identity and local
     * name.
     */
    private void updateScheduleset(BltcScheduleSet toModify, BltcScheduleSet newSet) {
        toModify.enable = newSet.enable;
        toModify.isWeekMode = newSet.isWeekMode;
        toModify.weekSelectStart = newSet.weekSelectStart;
        toModify.startMonth = newSet.startMonth;
        toModify.startDay = newSet.startDay;
        toModify.startHour = newSet.startHour;
        toModify.startMinute = newSet.startMinute;

        toModify.weekSelectStop = newSet.weekSelectStop;
        toModify.stopMonth = newSet.stopMonth;
        toModify.stopDay = newSet.stopDay;
        toModify.stopHour = newSet.stopHour;
        toModify.stopMinute = newSet.stopMinute;
    }
}
