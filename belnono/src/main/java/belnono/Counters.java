/*
 * tracks one slot's message flow as counters: messages enter a message queue, pass to an SQL queue
 * and end as completed work. Synchronized mutators keep each update atomic, while the console and
 * MonInfo read the volatile fields without locking, so values read together may come from
 * different moments.
 */
package belnono;

public class Counters {
    public volatile long msgCount = 0;
    public volatile long commitMsgCount = 0;
    public volatile long msgBytes = 0;
    private transient volatile long blobBytes = 0;
    public volatile long msgQueueCount = 0;
    public volatile long msgQueueBytes = 0;
    public volatile long sqlQueueCount = 0;
    public volatile long sqlQueueBytes = 0;
    
    public volatile long completeMsgCount = 0;
    public volatile long completeCommitMsgCount = 0;
    public volatile long completeMsgBytes = 0;
    public volatile long completeBlobBytes = 0;
    
    public Counters()
    {
    }

    synchronized public void clear()
    {
        msgCount = 0;
        msgBytes = 0;
        blobBytes = 0;
        commitMsgCount = 0;
        msgQueueCount = 0;
        msgQueueBytes = 0;
        sqlQueueCount = 0;
        sqlQueueBytes = 0;
        completeMsgCount = 0;
        completeMsgBytes = 0;
        completeCommitMsgCount = 0;
        completeBlobBytes = 0;
    }
    
    /**
     * a received message grows both the queued pair and the all-time totals, and msgDec later
     * shrinks only the queued pair, so two msgInc(100) then one msgDec(100) leave queue 1 and 100
     * bytes, totals 2 and 200.
     */
    synchronized public void msgInc(long msgLen)
    {
        msgQueueBytes += msgLen;
        msgQueueCount++;
        msgBytes += msgLen;
        msgCount++;
    }
    
    synchronized public void msgDec(long msgLen)
    {
        msgQueueCount--;
        msgQueueBytes -= msgLen;
    }

    synchronized public void incMsgCommit()
    {
        commitMsgCount++;
    }
    
    synchronized public void sqlInc(long msgLen)
    {
        sqlQueueBytes += msgLen;
        sqlQueueCount++;
    }
    
    /**
     * moves a finished statement from the SQL queue into the completed totals; sqlDecTotal counts
     * completion without touching the queue.
     */
    synchronized public void sqlDec(long msgLen)
    {
        sqlQueueCount--;
        sqlQueueBytes -= msgLen;
        completeMsgBytes += msgLen;
        completeMsgCount++;
    }

    synchronized public void sqlDecTotal(long msgLen)
    {
        completeMsgBytes += msgLen;
        completeMsgCount++;
    }
    
    synchronized public void incCompleteBlob(long blobLen)
    {
        completeBlobBytes += blobLen;
    }
    
    synchronized public void incSqlCommit()
    {
        completeCommitMsgCount++;
    }

}
