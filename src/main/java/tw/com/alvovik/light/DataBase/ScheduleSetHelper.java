/*
 * Compares an expected schedule-set list with a read-back copy, and upserts schedule sets into the
 * database keyed by app type and name. checkLoadCorrect pairs entries by alarmIdStart rather than
 * by list position, so order in the two lists does not matter. updateScheduleSetTables runs its
 * DAO calls synchronously on the caller's thread.
 */
package tw.com.alvovik.light.DataBase;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;

public class ScheduleSetHelper {

	BtLightDatabase btLightDatabase;

	private String TAG = getClass().getSimpleName();

	public ScheduleSetHelper(BtLightDatabase btLightDatabase){
		this.btLightDatabase = btLightDatabase;
	}

	public boolean checkLoadCorrect(ArrayList<BltcScheduleSet> scheduleSets, ArrayList<BltcScheduleSet> rdScheduleSets) {
		boolean result = true;

		// Unequal sizes fail before any pairing is tried.
		if(scheduleSets.size() != rdScheduleSets.size()) {
			Log.d(TAG, "size not correct");
			return false;
		}

		for(BltcScheduleSet scheduleSet : scheduleSets) {
			BltcScheduleSet rdScheduleSet = BltcScheduleSetController.getInstance().getScheduleSetByAlarmIdStart(rdScheduleSets, scheduleSet.alarmIdStart);
			if (rdScheduleSet != null) {
				// result is reset for each matched pair and every field is then checked. The loop
				// breaks after the first failing pair, so true means every pair matched.
				result = true;

				if (!scheduleSet.name.equals(rdScheduleSet.name)) {
					result = false;
				}

				if (scheduleSet.enable != rdScheduleSet.enable) {
					result = false;
				}

				if (scheduleSet.isWeekMode != rdScheduleSet.isWeekMode) {
					result = false;
				}

				if (scheduleSet.alarmIdStart != rdScheduleSet.alarmIdStart) {
					result = false;
				}

				if (scheduleSet.alarmIdStop != rdScheduleSet.alarmIdStop) {
					result = false;
				}

				if (scheduleSet.sceneId != rdScheduleSet.sceneId) {
					result = false;
				}

				// Both week arrays of the expected set must have length 7. The loop then compares
				// days 0 to 6 and stops at the first differing day.
				if (scheduleSet.weekSelectStart.length != 7 || scheduleSet.weekSelectStop.length != 7) {
					result = false;
				}

				for (int i = 0; i < 7; i++) {
					if (scheduleSet.weekSelectStart[i] != rdScheduleSet.weekSelectStart[i]) {
						result = false;
						break;
					}
					if (scheduleSet.weekSelectStop[i] != rdScheduleSet.weekSelectStop[i]) {
						result = false;
						break;
					}
				}

				// Start and stop month, day, hour and minute must all match exactly.
				if (scheduleSet.startMonth != rdScheduleSet.startMonth) {
					result = false;
				}
				if (scheduleSet.startDay != rdScheduleSet.startDay) {
					result = false;
				}
				if (scheduleSet.startHour != rdScheduleSet.startHour) {
					result = false;
				}
				if (scheduleSet.startMinute != rdScheduleSet.startMinute) {
					result = false;
				}
				if (scheduleSet.stopMonth != rdScheduleSet.stopMonth) {
					result = false;
				}
				if (scheduleSet.stopDay != rdScheduleSet.stopDay) {
					result = false;
				}
				if (scheduleSet.stopHour != rdScheduleSet.stopHour) {
					result = false;
				}
				if (scheduleSet.stopMinute != rdScheduleSet.stopMinute) {
					result = false;
				}
			}else{
				result = false;
			}

			if(!result){
				Log.d(TAG, "Load scheduleSet not correct");
				break;
			}
		}
		return result;
	}

	public void updateScheduleSetTables(int appType, List<BltcScheduleSet> scheduleSets){
		for(BltcScheduleSet scheduleSet : scheduleSets) {
			// The lookup by appType and name picks the path: no row inserts a new
			// ScheduleSetTable, otherwise the existing row is refreshed and updated. Two sets with
			// the same name under one type therefore end up in one row, the later one winning.
			ScheduleSetTable scheduleSetTable = btLightDatabase.scheduleSetDao().getScheduleSetTable(appType, scheduleSet.name);
			if(scheduleSetTable ==null){
				scheduleSetTable = new ScheduleSetTable(appType, scheduleSet);
				btLightDatabase.scheduleSetDao().insert(scheduleSetTable);
			}else{
				scheduleSetTable.update(appType, scheduleSet);
				btLightDatabase.scheduleSetDao().update(scheduleSetTable);
			}
		}
	}
}
