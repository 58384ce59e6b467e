/*
 * serves one text console session over an accepted socket, letting a client list slots, select
 * one, switch its trace flag, switch global debug logging, stop the program, or watch a live
 * monitor of the selected slot's counters. run reads commands line by line while Main.runningState
 * holds. Between lines it blocks on the socket for at most a second, so the loop notices shutdown
 * and redraws the monitor about once per second. The chosen slot and its counters are session
 * state used by trace and mon, so "slot N" has to come first.
 */
package belnono;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;

public class ConsoleThread extends Thread {
    private Socket socket;
    
    public ConsoleThread(Socket _socket) {
        socket = _socket;
    }

    /**
     * formats a byte count for display: below 1024 it prints as a plain integer, otherwise it is
     * divided by 1024 until under 1024 while the suffix steps through K, M, G, T, P, E, and it
     * prints with one decimal, so 1536 gives "1.5K" and 3221225472 gives "3.0G".
     */
    private String bytesToStr(long b)
    {
        if (b < 1024)
        {
            return String.format("%d", b);
        }
        double db = b;
        String suffix = "";
        while (db >= 1024)
        {
            db /= 1024;
            switch (suffix)
            {
                case "":
                    suffix = "K";
                    break;
                case "K":
                    suffix = "M";
                    break;
                case "M":
                    suffix = "G";
                    break;
                case "G":
                    suffix = "T";
                    break;
                case "T":
                    suffix = "P";
                    break;
                case "P":
                    suffix = "E";
                    break;

            }
        }
        return String.format("%.1f%s", db, suffix);
    }

    private String secToStr(long sec)
    {
        long d = sec / 86400;
        sec = sec % 86400;
        long h = sec / 3600;
        sec = sec % 3600;
        long m = sec / 60;
        sec = sec % 60;
        return String.format("%d.%02d.%02d.%02d", d, h, m, sec);        
    }
    
    @Override
    public void run() {
        Logger.DEBUG("ConsoleThread: start");
        
        // startSessionTime is fixed when the session begins, while startMonTime is set anew by
        // each mon command; both appear on the monitor screen.
        LocalDateTime startSessionTime = LocalDateTime.now();
        LocalDateTime startMonTime = null;
        
        // slotInstance and counters stay null until a valid slot command, and trace and mon answer
        // "slot not selected" until then.
        SlotInstance slotInstance = null;
        Counters counters = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            
            input = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            output = socket.getOutputStream();
            // the one-second read timeout is what lets the idle wait below return, so shutdown is
            // noticed and the monitor is redrawn.
            socket.setSoTimeout(1000);
            PrintWriter pw = new PrintWriter(output);            
            
            String line;
            
            // with host lists on, the console is for the hosts of admin_host_list only
            if (Main.config.host_list_enable
                    && !Boolean.TRUE.equals(Main.config.accessList.get(socket.getInetAddress().getHostName().toLowerCase()))
                    && !Boolean.TRUE.equals(Main.config.accessList.get(socket.getInetAddress().getHostAddress()))) {
                pw.println("Access Forbidden");
                pw.flush();
                return;
            }

            pw.println("Pg2OraSyns console\n");
            pw.flush();
            
            boolean monMode = false;

            while (Main.runningState) {
                
                if (reader.ready())
                {
                    // any input line leaves monitor mode; only mon itself turns it back on for
                    // that same line.
                    monMode = false;
                    line = reader.readLine();
                    
                    // trimming and collapsing runs of spaces lets split give clean tokens, so "
                    // slot   2 " becomes "slot 2" and then ["slot", "2"]; an empty line yields one
                    // empty token, which matches no command.
                    line = line.trim().replaceAll(" +", " ");
                    
                    Logger.DEBUG(line);
                    
                    String [] lexems = line.split(" ");
                    
                    for(int i=0; i<lexems.length; i++)
                    {
                        Logger.DEBUG("lexem[" + i + "] = " + lexems[i]);
                    }

                    // the command checks are separate ifs, not a chain; some compare the whole
                    // line and others only the first token, so "slots x" is ignored while "slot x
                    // y" reaches the slot branch and fails its argument check.
                    if (line.equals("slots"))
                    {
                        int i;
                        pw.print("Slot list:\r\n");
                        for(i=0; i<Main.slotInstanceList.size(); i++)
                        {
                            // numbers are shown one-based, matching what the slot command expects.
                            pw.print(i+1 + " " + Main.slotInstanceList.get(i).configSlot.slot + "\r\n");
                        }
                        pw.flush();
                    }
                   
                    if (lexems[0].equals("slot"))
                    {
                        // only one to nine digits are parsed, which keeps parseInt from
                        // overflowing; a missing argument, extra tokens or a non-number give 0 and
                        // fall into the error branch.
                        int n = lexems.length == 2 && lexems[1].matches("\\d{1,9}") ? Integer.parseInt(lexems[1]) : 0;
                        // with three slots, "slot 2" selects index 1, while "slot 0" or "slot 4"
                        // prints an error and keeps the previous selection.
                        if (n < 1 || n > Main.slotInstanceList.size()) {
                            pw.print("error: no slot " + (lexems.length > 1 ? lexems[1] : "") + "\r\n");
                        } else {
                            slotInstance = Main.slotInstanceList.get(n-1);
                            counters = slotInstance.counters;
                            pw.print("current slot " + slotInstance.configSlot.slot + "\r\n");
                        }
                        pw.flush();
                    }
                    
                    if (lexems[0].equals("trace"))
                    {
                        if (slotInstance == null)
                        {
                            pw.print("error: slot not selected\r\n");
                        }
                        else
                        {
                            // a missing second token becomes an empty string, so it falls to the
                            // error default instead of indexing past the array.
                            switch (lexems.length > 1 ? lexems[1] : "")
                            {
                                case "on":
                                    // sets the flag on the selected slot's oraSqlPerformer;
                                    // MonInfo reports the same flag as T in that slot's flags.
                                    slotInstance.oraSqlPerformer.do_ora_trace = true;
                                    pw.print("trace enabled\r\n");
                                    break;
                                case "off":
                                    slotInstance.oraSqlPerformer.do_ora_trace = false;
                                    pw.print("trace disabled\r\n");
                                    break;
                                default:
                                    pw.print("error command\r\n");
                                    break;
                            }
                        }
                        pw.flush();
                    }                    
                    
                    if (line.equals("mon"))
                    {
                        if (counters == null)
                        {
                            pw.print("error: slot not selected\r\n");
                            pw.flush();
                        }
                        else
                        {
                            startMonTime = LocalDateTime.now();
                            monMode = true;
                        }
                    } 
                    
                    if (line.equals("debugoff"))
                    {
                        // Main.debug_mode gates Logger.DEBUG and DEBUGX for the whole program, not
                        // only for this session.
                        Main.debug_mode = false;
                    }
                    
                    if (line.equals("debugon"))
                    {
                        Main.debug_mode = true;
                    }

                    if (line.equals("nowait"))
                    {
                    }

                    if (line.equals("wait"))
                    {
                    }                    
                    
                    if (line.equals("stop"))
                    {
                        Logger.DEBUG("Exiting by console command");
                        
                        // the session stays open here; after the pause the loop goes on only while
                        // Main.runningState is still true.
                        Main.stopProgram();
                        
                        pw.println("do exiting...");
                        pw.flush();
                        
                        Thread.sleep(1000);
                    }

                    if (line.equals("exit"))
                    {
                        pw.println("do exiting...");
                        // closing the writer also closes the socket's output stream; the loop then
                        // breaks and finally releases the rest.
                        pw.close();
                        Thread.sleep(1000);
                        break;
                    }
                }
                else
                {
                    // waits up to a second for input; the end of the stream means the client has gone
                    reader.mark(1);
                    try {
                        if (reader.read() < 0) break;
                        // reset pushes back the byte just read, so the next readLine still sees
                        // the whole line; a timeout simply lets the loop repeat.
                        reader.reset();
                    } catch (SocketTimeoutException ignored) {
                    }
                }
                
                if (monMode)
                {       
                    pw.print("\f\r\n");
                    LocalDateTime curTime = LocalDateTime.now();
                    // runningSec counts from program start and monRunningSec from the last mon
                    // command.
                    long runningSec = Main.startTime.until(curTime, ChronoUnit.SECONDS);
                    long monRunningSec = startMonTime.until(curTime, ChronoUnit.SECONDS);
                    pw.printf("Start time         %s\r\n", Main.startTime.format(Utils.commonTimestampFormatter));
                    pw.printf("Current time       %s\r\n", curTime.format(Utils.commonTimestampFormatter));
                    pw.printf("Running time       %s\r\n", secToStr(runningSec));
                    pw.printf("Start session time %s\r\n", startSessionTime.format(Utils.commonTimestampFormatter));
                    pw.printf("Start Mon time     %s\r\n", startMonTime.format(Utils.commonTimestampFormatter));
                    pw.printf("Mon Running time   %s\r\n", secToStr(monRunningSec));
                    pw.print("\r\n");
                    pw.print("\r\n");
                    pw.print("Msg Queues:\r\n");
                    pw.print("\r\n");
                    pw.printf("Msg Queue Count    %d\r\n", counters.msgQueueCount);
                    pw.printf("Msg Queue Bytes    %d (%s)\r\n", counters.msgQueueBytes, bytesToStr(counters.msgQueueBytes));
                    pw.print("\r\n");
                    pw.print("Sql Queues:\r\n");
                    pw.print("\r\n");
                    pw.printf("Sql Queue Count    %d\r\n", counters.sqlQueueCount);
                    pw.printf("Sql Queue Bytes    %d (%s)\r\n", counters.sqlQueueBytes, bytesToStr(counters.sqlQueueBytes));
                    pw.print("\r\n");
                    pw.print("Total incomming:\r\n");
                    pw.print("\r\n");
                    pw.printf("Msg Count          %d\r\n", counters.msgCount);
                    pw.printf("Commit Msg Count   %d\r\n", counters.commitMsgCount);
                    pw.printf("Msg Bytes          %d (%s)\r\n", counters.msgBytes, bytesToStr(counters.msgBytes));
                    pw.print("\r\n");
                    pw.print("Total complete:\r\n");
                    pw.print("\r\n");
                    pw.printf("Msg Count          %d\r\n", counters.completeMsgCount);
                    pw.printf("Commit Count       %d\r\n", counters.completeCommitMsgCount);
                    pw.printf("Msg Bytes          %d (%s)\r\n", counters.completeMsgBytes, bytesToStr(counters.completeMsgBytes));
                    pw.print("\r\n");
                    pw.printf("BLOB bytes         %d (%s)\r\n", counters.completeBlobBytes, bytesToStr(counters.completeBlobBytes));
                    pw.print("\r\n");
                    // speed is an average since program start, not a current rate: incoming
                    // message bytes plus completed blob bytes over running seconds, so 10485760
                    // bytes after 10 seconds prints "1.0M per sec", and at zero seconds it prints
                    // 0 instead of dividing.
                    pw.printf("Speed              %s per sec\r\n", runningSec==0 ? "0" : bytesToStr((counters.msgBytes+counters.completeBlobBytes)/runningSec));
                    
                    
                    pw.flush();
                }                
            }
                
        } 
        catch (IOException ex) {
            System.out.println("ConsoleThread exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        catch (InterruptedException ex) {
            // the full name is needed because the package's own Logger class hides
            // java.util.logging.Logger.
            java.util.logging.Logger.getLogger(ConsoleThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            // also runs after the access denial return and after exit, closing both streams and
            // the socket.
            try {
                output.close();
                input.close();
                socket.close();
            }
            catch (IOException e) {
                System.out.println("ConsoleThread exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        Logger.DEBUG("ConsoleThread: stop");
    }

}
