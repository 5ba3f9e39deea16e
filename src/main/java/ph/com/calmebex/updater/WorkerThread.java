/*
 * Runs a subclass's doWork on its own thread, then posts MESSAGE_THREAD_DONE to the handler set
 * through setQueueHandler so the owning queue can start its next thread. That handler must be set
 * before start, otherwise run throws a NullPointerException after doWork. The client handler and
 * context are held by soft references, so their getters may return null and the send methods then
 * return false.
 */
package ph.com.calmebex.updater;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;

/**
 * An abstract worker thread
 */
public abstract class WorkerThread extends Thread
{
    private SoftReference<Handler> mClientHandler;
    private SoftReference<Context> mContext;
    private Handler mQueueHandler;
    /**
     * Set only by start, so the queue can tell a launched thread apart and never calls
     * Thread.start twice on it.
     */
    private boolean mIsStarted = false;

    public WorkerThread()
    {
    }

    public WorkerThread(Handler clientHandler)
    {
        mClientHandler = new SoftReference<Handler>(clientHandler);
    }

    public WorkerThread(Handler clientHandler, Context context)
    {
        mClientHandler = new SoftReference<Handler>(clientHandler);
        mContext = new SoftReference<Context>(context);
    }

    @Override
    public synchronized void start()
    {
        mIsStarted = true;
        super.start();
    }

    public abstract void doWork();

    @Override
    public void run()
    {
        doWork();
        // Tells the queue's handler this thread is finished, so it can remove it and start the
        // next one.
        mQueueHandler.sendEmptyMessage(WorkerThreadQueue.MESSAGE_THREAD_DONE);
    }

    public boolean isStarted()
    {
        return mIsStarted;
    }

    public void setQueueHandler(Handler handler)
    {
        mQueueHandler = handler;
    }

    public void setClientHandler(Handler clientHandler)
    {
        mClientHandler = new SoftReference<Handler>(clientHandler);
    }

    public Handler getClientHandler()
    {
        return mClientHandler != null ? mClientHandler.get() : null;
    }

    public Context getContext()
    {
        return mContext != null ? mContext.get() : null;
    }

    public boolean sendClientMessage(Message msg)
    {
        Handler clientHandler = getClientHandler();
        return clientHandler != null ? clientHandler.sendMessage(msg) : false;
    }

    public boolean sendClientEmptyMessage(int message)
    {
        Handler clientHandler = getClientHandler();
        return clientHandler != null ? clientHandler.sendEmptyMessage(message) : false;
    }

    public boolean sendClientMessageWithSelf(int message)
    {
        Message msg = Message.obtain();
        msg.what = message;
        // The client handler gets this worker as msg.obj, so it can tell which thread sent the
        // message.
        msg.obj = this;
        return sendClientMessage(msg);
    }
}
