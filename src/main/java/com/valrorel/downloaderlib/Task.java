/*
 * Base Runnable for a download job. run invokes the subclass's doDownload between optional onStart
 * and onFinish callbacks, and marks the task finished in a finally block. As a result, onFinish
 * fires even when doDownload throws.
 */
package com.valrorel.downloaderlib;

import android.util.Log;

public abstract class Task implements Runnable
{
    private TaskListener listener;

    public void setListener(TaskListener listener)
    {
        this.listener=listener;
    }

    private boolean isFinished;
    public boolean isFinished() {
        return isFinished;
    }
    @Override
    public void run()
    {
        try
        {
            if (listener!=null){
                listener.onStart(this);
            }
            doDownload();
        }

        finally
        {
            Log.e("Task","finish");
            // Set before onFinish so a listener calling isFinished() sees true.
            isFinished=true;
            if (listener!=null)
            {
                listener.onFinish(this);
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to stop doDownload.
     */
    public void cancel()
    {
    }



    public Object getResult()
    {
        return null;
    }

    protected abstract void doDownload();

    public static interface TaskListener
    {
        void onFinish(Task task);

        void onStart(Task task);
    }
}
