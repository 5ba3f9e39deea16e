package ph.com.calmebex.updater;

/**
 * The one queue all update downloads go through, so they run one at a time.
 */
public class DownloadWorkerThreadQueue extends WorkerThreadQueue
{
    private static DownloadWorkerThreadQueue sInstance;

    private DownloadWorkerThreadQueue()
    {
    }

    public static synchronized DownloadWorkerThreadQueue getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new DownloadWorkerThreadQueue();
        }
        return sInstance;
    }
}
