/*
 * Room entity for one saved timer, filled from a BltcTimer by update; the timer's own id goes to
 * timerId while the primary key is derived.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcTimers;

@Entity(tableName = TimerTable.TABLE_NAME)
public class TimerTable {

    public static final String TABLE_NAME ="timer_table";

    public String name;
    public int targetMeshAddr;
    @PrimaryKey public int id;
    public int alarmIdStart;
    public int timerId;

    public TimerTable(){
    }

    public TimerTable(BltcTimers.BltcTimer timer) {
        update(timer);
    }

    public void update(BltcTimers.BltcTimer timer){
        // Uses the same scheme as ScheduleSetTable.uid: target 32768 with alarmIdStart 2 gives
        // 3276802, so a timer row and its schedule set row share one key value.
        id = timer.targetMeshAddr * 100 + timer.alarmIdStart;

        name = timer.name;
        targetMeshAddr = timer.targetMeshAddr;
        timerId = timer.id;
        alarmIdStart = timer.alarmIdStart;
    }

    @Override
    public String toString(){
        String str = " id(PrimaryKey)=" + id;
        str += " name=" + name;
        str += " targetMeshAddr=" + targetMeshAddr;
        str += " alarmIdStart=" + alarmIdStart;
        str += " timerId=" + timerId;
        return str;
    }
}
