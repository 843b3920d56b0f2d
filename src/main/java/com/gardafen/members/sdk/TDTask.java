package com.gardafen.members.sdk;

import androidx.annotation.NonNull;

public final class TDTask
{
    /**
     * A task that can be cancelled, completed or put into an error state.
     * Use <b>cancel</b> to cancel the task, optionally with a reason.
     * Use <b>setError</b> to set the error state of the task.
     * Use <b>complete</b> to mark the task as finished.
    */

    /** The reason given when this task was cancelled */
    private String cancelledReason;

    /** The end time of the task */
    private long endTime;

    /** The error code set when this task is in error state */
    private int errorCode;

    /** The error message set when this task is in error state */
    private String errorString;

    /** Whether this task is in error state */
    private boolean errorStatus;

    /** Is this task executing, still running */
    private boolean isExecuting;

    /** Has this task been cancelled externally? */
    private boolean isCancelled;

    /** The name of this task */
    private String name;

    /** The start time of task */
    private long startTime;

    /**
     * Creates an instance of <b>TDTask</b> object with the given name. The start time of the task will be recorded on object creation.
     * @param name The name of the task
     */
    public TDTask(@NonNull String name)
    {
        super();
        // Every string field starts as "" and errorCode as 0. The name is then replaced by the
        // argument.
        this.name = "";
        this.isExecuting = true;
        this.errorStatus = false;
        this.errorString = "";
        this.cancelledReason = "";

        this.name = name;
        // endTime stays 0 until complete, cancel or setError runs, so getEndTime returns 0 while
        // the task is still executing.
        this.startTime = System.currentTimeMillis();
    }

    /** Is this task executing, still running */
    public boolean isExecuting()
    {
        return isExecuting;
    }

    /**
     * Returns the name of this task
     * @return the name of this task
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the start time of this task in milliseconds
     * @return start time
     */
    public long getStartTime()
    {
        return this.startTime;
    }

    /**
     * Returns the end time of this task in milliseconds
     * @return end time
     */
    public long getEndTime()
    {
        return this.endTime;
    }

    /**
     * Sets this task to error state with code 500 and the message "Error".
     */
    public void setError()
    {
        setError(500, "Error");
    }

    /**
     * Sets this task to error state with the given code and message and stops its execution.
     */
    public void setError(int code, String error)
    {
        // Does not set isCancelled. Each call to setError, cancel or complete overwrites endTime,
        // so the last call wins.
        this.isExecuting = false;
        this.errorStatus = true;
        this.errorString = error;
        this.errorCode = code;
        this.endTime = System.currentTimeMillis();
    }

    /**
     * Returns the description of this object: the name of the task and the execution status
     * @return description of this object
     */
    @Override public String toString()
    {
        return "Gardafen SDK task: " + this.name + ", execution status: " + this.isExecuting;
    }

    /**
     * Cancel this task, you should not be using this task anymore after calling this.
     */
    public void cancel()
    {
        this.isExecuting = false;
        this.isCancelled = true;
        this.endTime = System.currentTimeMillis();
    }

    /**
     * Cancel this task with a reason, you should not be using this task anymore after calling this.
     */
    public void cancel(String reason)
    {
        // The reason is stored before cancel() runs and replaces the "" default, even when the
        // reason is null.
        this.cancelledReason = reason;
        cancel();
    }

    /**
     * Is this task cancelled
     * @return boolean
     */
    public boolean isCancelled()
    {
        return isCancelled;
    }

    /**
     * Complete this task, you should not be using this task anymore after calling this.
     */
    public void complete()
    {
        // Leaves errorStatus and isCancelled as they are. Completing after setError keeps the
        // error state but moves endTime.
        this.isExecuting = false;
        this.endTime = System.currentTimeMillis();
    }
}
