package com.bridevan.paw;

/**
 * One row of table PAW_SCHEDULE_REMOVE_FILE: a received file and the days to keep it.
 */
public class ScheduleRow {
    public long rowId = -1;
    public String path = "";
    public int scheduleDays;
    public long dateAdded;

    public ScheduleRow() {
    }

    public ScheduleRow(String path, int scheduleDays, long dateAdded) {
        this.path = path;
        this.scheduleDays = scheduleDays;
        this.dateAdded = dateAdded;
    }
}
