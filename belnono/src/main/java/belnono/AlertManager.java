/*
 * Starts a Mail and a Telegram sender thread when alerts are enabled and their host or bot token
 * is set, copies each message passed to add onto every started sender's queue, and joins them on
 * shutdown.
 */
package belnono;

public class AlertManager {
    
    Mail mail = null;
    Telegram tlg = null;
    
    
    public AlertManager() {
        if (Main.config.alerts_enable) {
            if (!Main.config.mail_host.equals("")) {
                mail = new Mail();
                mail.start();
            }
            if (!Main.config.tlg_bot_token.equals("")) {
                tlg = new Telegram();
                tlg.start();
            }
        }
    }
    
    
    public void add(String msg) {
        if (mail != null)
            mail.msgQueue.add(msg);
        if (tlg != null) 
            tlg.msgQueue.add(msg);
    }
    
    
    public void shutdown() throws InterruptedException {
        if (mail != null)
            mail.join();
        if (tlg != null) 
            tlg.join();
    }
    
}
