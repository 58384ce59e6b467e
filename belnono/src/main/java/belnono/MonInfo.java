/*
 * builds a JSON status snapshot of the program and of each slot for monitoring. The constructor
 * creates one SlotInfo per entry in Main.slotInstanceList; each calcInfo call copies global values
 * from Main, recomputes every slot's status, flags, LSN lag and throughput, and serializes the
 * whole object with Gson. SlotInfo keeps the previous byte total and time between calls, so speed
 * is the rate since the last call.
 */
package belnono;

import com.google.gson.Gson;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.replication.LogSequenceNumber;

public class MonInfo {
    
    /**
     * one entry per slot; its transient fields are left out of the JSON by Gson and only carry
     * state into the next speed calculation.
     */
    private class SlotInfo {
        public String slotName;
        public String status;
        public String flags;
        public long lsn_lag;
        public Counters counters;  
        public long ora_time;
        public long tr_time_lag;
        public long speed;
        public transient long lastBytes;
        public transient long lastMsecs;
        
        public SlotInfo(String slotName, String status, Counters counters) {
            this.slotName = slotName;
            this.status = status;
            flags = "";
            this.counters = counters;
            lastMsecs = System.currentTimeMillis();
        }
        
    }
    
    private static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    
    public String startTime;
    public String currentTime;
    public String runningSeconds;
    public String wals_size;
    public String current_wal_lsn;
    public String replay_lag_bytes;
    public String replay_lag_time;

    public long mem_max;
    public long mem_total;
    public long mem_used;
    public long mem_free;

    public List<SlotInfo> slots = new ArrayList<SlotInfo>();    

    public MonInfo() {
        startTime = Main.startTime.format(Utils.commonTimestampFormatter);
        for (int i=0; i<Main.slotInstanceList.size(); i++)
        {
            SlotInstance si = Main.slotInstanceList.get(i);
            slots.add(
                    new SlotInfo(si.configSlot.slot, si.slotState.name(), si.counters) 
            );
        }
    }
    
    public String calcInfo() {
        LocalDateTime curTime = LocalDateTime.now();
        long runningSec = Main.startTime.until(curTime, ChronoUnit.SECONDS);
        
        currentTime = curTime.format(Utils.commonTimestampFormatter);
        runningSeconds = Utils.secToStr(runningSec);
        wals_size = Main.wals_size;
        current_wal_lsn = Main.current_wal_lsn;
        replay_lag_bytes = Main.replay_lag_bytes;
        replay_lag_time = Main.replay_lag_time;
    
        mem_max = Main.mem_max;
        mem_total = Main.mem_total;
        mem_free = Main.mem_free;
        mem_used = Main.mem_used;
        
        // max_lsn is the highest last committed LSN over all slots, a slot without one counting as
        // 0; each slot's lsn_lag is its distance behind it, so slots at 1000 and 1400 get lags 400
        // and 0.
        long max_lsn = 0;
        for (int i=0; i<Main.slotInstanceList.size(); i++)
        {
            LogSequenceNumber lastCommitedLSN = Main.slotInstanceList.get(i).lastCommitedLSN;
            long last_commited_lsn = 0;
            if (lastCommitedLSN != null) last_commited_lsn = lastCommitedLSN.asLong();
            if ( last_commited_lsn > max_lsn) 
            { 
                max_lsn = last_commited_lsn;
            }
        }
        
        long curTimeMillis = System.currentTimeMillis();
        
        // slots is indexed in parallel with Main.slotInstanceList, so the list must keep the size
        // and order it had when this object was built.
        for (int i=0; i<Main.slotInstanceList.size(); i++)
        {
            SlotInfo slotInfo = slots.get(i);
            SlotInstance slotInstance = Main.slotInstanceList.get(i);
            slotInfo.status = slotInstance.slotState.name();
            // only an Active slot is relabelled, with Suspend first, then Throttled, then Idle;
            // Idle needs a positive pg_slots_idle_timeout, so with 60 a slot whose last message
            // came 90 seconds ago shows Idle.
            if (slotInstance.slotState == SlotState.Active)
            {
                if (slotInstance.slotSuspendIncoming)
                {
                    slotInfo.status = "Suspend";
                }
                else if (slotInstance.throttling)
                {
                    slotInfo.status = "Throttled";
                }
                else if ( (Main.config.pg_slots_idle_timeout > 0) && ( (curTimeMillis - slotInstance.lastMsgTime)/1000 > Main.config.pg_slots_idle_timeout) )
                {
                    slotInfo.status = "Idle";
                }
            }
            
            // six fixed positions, a space where a flag is unset; b is shown when batch_mode is
            // off, not on.
            slotInfo.flags = 
                    (slotInstance.oraSqlPerformer.do_write_nowait ? "W" : " ") +
                    (slotInstance.oraSqlPerformer.do_ora_trace ? "T" : " ") +
                    (slotInstance.oraSqlPerformer.batch_mode ? " " : "b") +
                    (slotInstance.oraSqlPerformer.skipErrorRuleList.isEmpty() ? " " : "E") +
                    (slotInstance.slotStopIncoming ? "i" : " ") +
                    (slotInstance.techMode ? "*" : " "); 
                     
            slotInfo.lsn_lag = max_lsn - (slotInstance.lastCommitedLSN == null ? 0 : slotInstance.lastCommitedLSN.asLong());
            
            long curBytes = slotInstance.counters.completeMsgBytes + slotInstance.counters.completeBlobBytes;
            long curMsecs = System.currentTimeMillis();
            
            // speed is the completed message plus blob bytes added since the previous call over
            // the seconds elapsed, so 5000000 more bytes over 10 seconds gives 500000; the first
            // call counts from construction with lastBytes at 0.
            double bytes = curBytes-slotInfo.lastBytes;
            double secs = (curMsecs-slotInfo.lastMsecs)/1000.0;
               
            slotInfo.speed = (long) (bytes / secs);
            
            slotInfo.ora_time = slotInstance.oraSqlPerformer.startRequestTime;
            // -1 is passed through unchanged; any other start time becomes the seconds since that
            // request began.
            if (slotInfo.ora_time != -1) slotInfo.ora_time = (curTimeMillis - slotInfo.ora_time)/1000;
            slotInfo.tr_time_lag = slotInstance.oraSqlPerformer.transactionTimeLag;
            
            slotInfo.lastBytes = curBytes;
            slotInfo.lastMsecs = curMsecs;
        }
        
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
