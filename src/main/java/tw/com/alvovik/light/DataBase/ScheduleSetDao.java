/*
 * Persistence operations on schedule-set rows: single and bulk insert and delete, update,
 * clearing, and lookups by owner type, name, alarm start id, or a type-name pair.
 */
package tw.com.alvovik.light.DataBase;

import java.util.List;

public interface ScheduleSetDao {
	void insert(ScheduleSetTable scheduleSetTable);

	void insertScheduleSets(List<ScheduleSetTable> scheduleSetTables);

	void delete(ScheduleSetTable scheduleSetTable);

	void deleteTables(List<ScheduleSetTable> scheduleSetTables);

	void update(ScheduleSetTable scheduleSetTable);

	void deleteByOwner(int type);

	void removeAll();

	List<ScheduleSetTable> getAll();

	List<ScheduleSetTable> getByOwner(int type);

	List<ScheduleSetTable> getByName(String name);

	List<ScheduleSetTable> getByNameAndAlarmIdStart(String name, int alarmIdStart);

	List<ScheduleSetTable> getByNameAndOwner(String name, int type);

	/**
	 * ScheduleSetHelper uses this single-row lookup to decide between insert and update for each
	 * schedule set.
	 */
	ScheduleSetTable getScheduleSetTable(int type, String name);

}
