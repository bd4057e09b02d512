/*
 * A read-only holder of one user's saved stopwatch or timer state for a module, filled by one of
 * the two constructors.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;

/**
 * The saved state of a stopwatch or timer module for one user: either the stopwatch's state
 * bundle, or the timer's start time, the seconds it had counted and whether it is running.
 */
public class StateRecord {

    private final String userId;
    private final int moduleId;
    private Bundle bundle;
    private long startTimeMillis;
    private long savedSeconds;
    private boolean running;

    /**
     * The stopwatch form: the timer fields stay 0, 0 and false.
     */
    public StateRecord(String userId, int moduleId, Bundle bundle) {
        this.userId = userId;
        this.moduleId = moduleId;
        this.bundle = bundle;
    }

    /**
     * The timer form: the bundle stays null.
     */
    public StateRecord(String userId, int moduleId, long startTimeMillis, long savedSeconds, boolean running) {
        this.userId = userId;
        this.moduleId = moduleId;
        this.startTimeMillis = startTimeMillis;
        this.savedSeconds = savedSeconds;
        this.running = running;
    }

    public String getUserId() {
        return userId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getSavedSeconds() {
        return savedSeconds;
    }

    public boolean isRunning() {
        return running;
    }
}
