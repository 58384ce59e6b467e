/*
 * stamps each log message with time, thread id and a class name, then prints it at once or, while
 * the logger thread is active, queues it for that thread to print. DEBUG and DEBUGX log only when
 * Main.debug_mode is on, DEBUG1 always does. Messages are queued only between startAsync and
 * stopAsync, and stopAsync waits for the thread to empty the queue.
 */
package belnono;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Logger extends Thread {

    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    private static BlockingQueue<StringBuilder> logQueue = new LinkedBlockingQueue<StringBuilder>();
    
    private static volatile boolean active = false;
    
    private static void DEBUG0(String message) {
        // the class name comes from the bottom of the stack, the frame that started the current
        // thread, not from the caller; if that frame is java.lang.Thread the one above it is used,
        // and the "belnono." prefix is dropped, giving for example "[12:ConsoleThread]".
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String className = elements[elements.length-1].getClassName();
        if (className.equals("java.lang.Thread"))
        {
            className = elements[elements.length-2].getClassName();
        }
        StringBuilder s = new StringBuilder(LocalDateTime.now().format(dateFormat));
        s.append(" [").append(Thread.currentThread().getId()).append(":").append(className.replace("belnono.", "")).append("]: ").append(message); 

        if (active)
        {
            logQueue.add(s);
        }
        else
        {
            System.out.println(s.toString());
        }
    }

    private static void DEBUG0(String format, Object... arguments) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String className = elements[elements.length-1].getClassName();
        if (className.equals("java.lang.Thread"))
        {
            className = elements[elements.length-2].getClassName();
        }
        StringBuilder s = new StringBuilder(LocalDateTime.now().format(dateFormat));
        s.append(" [").append(Thread.currentThread().getId()).append(":").append(className.replace("belnono.", "")).append("]: ").append(String.format(format, arguments)); 
        
        if (active)
        {
            logQueue.add(s);
        }
        else
        {
            System.out.println(s.toString());
        }
    }

    public static void DEBUG1(String message) {
        DEBUG0(message);
    }

    public static void DEBUG1(String format, Object... arguments) {
        DEBUG0(format, arguments);
    }

    public static void DEBUG(String message) {
        if (Main.debug_mode) {
            DEBUG1(message);
        }
    }

    public static void DEBUG(String format, Object... arguments) {
        if (Main.debug_mode) {
            DEBUG1(format, arguments);
        }
    }

    public static void DEBUGX(String message) {
        if (Main.debug_mode) {
            DEBUG1(message);
        }
    }

    public void startAsync()
    {
        start();
        // active turns true only after start, so messages logged in between still print directly.
        active = true;
        DEBUG1("Logger thread started");
    }
    
    public void stopAsync() throws InterruptedException
    {
        active = false;
        join();
        DEBUG1("Logger thread stopped");
    }

    @Override
    public void run() {
        StringBuilder sb = null;
        while (true)
        {
            try {
                sb = logQueue.poll(1, TimeUnit.SECONDS);
                if (sb == null)
                {
                    // the thread ends only when a one-second poll finds nothing and active is
                    // false, so stopAsync's join returns once the queue has drained and stayed
                    // empty a second; anything logged after active is cleared prints directly.
                    if (!active)
                    {
                        break;
                    }
                }
                else
                {
                    System.out.println(sb.toString());
                }
            } catch (InterruptedException ex) {
            }
        }
    }

}
