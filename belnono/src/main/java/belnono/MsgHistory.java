/*
 * Keeps a newest-first log of executed SQL items for one slot, which the monitor shows through its
 * slot_hist command. add records either a single statement, or the first item of a bulk list
 * together with the list's size, and printHist renders the log as numbered text lines. The public
 * methods are synchronized on the instance, so the adding thread and an HTTP reader never
 * interleave.
 */
package belnono;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class MsgHistory {
    private class HistItem {
        String op;
        String stmt;
        String lsn;
        String prompt;
        int bulkSize;
        LocalDateTime dt;

        /**
         * sqlType 1 stores no statement text, 2 always stores the full statement, and any other
         * type stores either the full statement or just the table name, depending on
         * msg_history_full_stmt.
         */
        public HistItem(QueuedOraSql qsql, int bulkSize, String prompt) {
            this.dt = LocalDateTime.now();
            this.bulkSize = bulkSize;
            this.prompt = prompt;

            this.lsn = qsql.lsn.asString();
            this.op = qsql.operation();
            switch(qsql.sqlType) {
                case 1:
                    break;
                case 2:
                    this.stmt = qsql.stmtStr;
                    break;
                default:
                    if(Main.config.msg_history_full_stmt) this.stmt = qsql.stmtStr;
                    else  this.stmt = qsql.tableName;
            }
        }
    }
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
    List<HistItem> hist = new ArrayList<>();
    int histSize;

    public MsgHistory(int histSize) {
        this.histSize = histSize;
    }

    public synchronized void clear() {
        this.hist.clear();
    }

    /**
     * In a bulk list, the first item stands for the whole batch, and its size is printed as "[n]".
     * A single item gets size 0, so no count is printed. New entries go to index 0, so the oldest
     * sit at the end.
     */
    public synchronized void add(QueuedOraSql qsql, List<QueuedOraSql> qList, String prompt) {

        if(qList != null && !qList.isEmpty()) {
            this.hist.add(0, new HistItem(qList.get(0), qList.size(), prompt));
        } else {
            this.hist.add(0, new HistItem(qsql, 0, prompt));
        }

        for(int i = this.histSize; i < this.hist.size(); i++) {
            this.hist.remove(i);
        }
    }

    public synchronized String printHist() {
        StringBuilder sb = new StringBuilder("\n\n=============== History ===============\n");
        for(int i = 0; i < this.hist.size(); i++) {
            HistItem h = this.hist.get(i);
            sb.append(i + 1).append(". ").append(h.dt.format(this.formatter)).append(" ").append(h.lsn);
            sb.append(" ").append(h.op);
            if(h.stmt != null) {
                sb.append(" ").append(h.stmt);
            }
            if(h.bulkSize > 0) {
                sb.append(" [").append(h.bulkSize).append("]");
            }
            if(h.prompt != null) {
                sb.append(" (").append(h.prompt).append(")");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
