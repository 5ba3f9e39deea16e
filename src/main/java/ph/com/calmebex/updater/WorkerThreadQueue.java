/*
 * Runs WorkerThreads one at a time, in the order they were enqueued. The list's head is the
 * running thread. Each thread posts its finish message to the private handler, which removes it
 * and starts the new head. The handler is built with the no-argument constructor, so it binds to
 * the Looper of the thread creating the queue, and finish handling runs there.
 */
package ph.com.calmebex.updater;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * An abstract worker thread queue
 */
public abstract class WorkerThreadQueue
{
    private static final String TAG = "WorkerThreadQueue";

    /**
     * Message used to indicate that the worker thread is done with its JOB
     */
    public static final int MESSAGE_THREAD_DONE = 0;
    private ArrayList<WorkerThread> mQueue = new ArrayList<WorkerThread>();
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            if (message.what == MESSAGE_THREAD_DONE)
            {
                onWorkerThreadFinish();
            }
        }
    };

    private WorkerThread mCurrentWorkerThread;

    public boolean enqueue(WorkerThread workerThread)
    {
        boolean added = false;
        // A duplicate is not added, but runFirst still runs.
        if (!mQueue.contains(workerThread))
        {
            added = mQueue.add(workerThread);
        }
        runFirst();
        Log.d(TAG, "enqueue size:" + mQueue.size() + " " + this);
        return added;
    }

    public boolean dequeue(WorkerThread workerThread)
    {
        boolean removed = false;
        int indexOf = mQueue.indexOf(workerThread);
        // Index 0 is the running thread, so only waiting threads can be removed.
        if (indexOf != -1 && indexOf != 0)
        {
            removed = mQueue.remove(workerThread);
        }
        Log.d(TAG, "dequeue size:" + mQueue.size() + " " + this);
        return removed;
    }

    private void onWorkerThreadFinish()
    {
        // Removes the thread runFirst last picked, which is the one that just posted the finish
        // message.
        mQueue.remove(mCurrentWorkerThread);
        runFirst();
        Log.d(TAG, "onWorkerThreadFinish size:" + mQueue.size() + " " + this);
    }

    private void runFirst()
    {
        if (mQueue.size() > 0)
        {
            mCurrentWorkerThread = mQueue.get(0);
            // If the head is already running, nothing happens here; the next start waits for its
            // finish message.
            if (!mCurrentWorkerThread.isStarted())
            {
                mCurrentWorkerThread.setQueueHandler(mHandler);
                mCurrentWorkerThread.start();                
            }

        }
    }
}
