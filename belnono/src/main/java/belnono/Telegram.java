/*
 * Background thread that forwards text messages to chat recipients through the Telegram Bot API
 * sendMessage method. Other code puts strings on msgQueue; run polls it once a second while
 * Main.runningState is true and sends each message to every id in the comma-separated
 * tlg_recipients setting. send issues a GET with the URL-encoded text, reads the response body,
 * and throws an Exception carrying that body for any status other than 200.
 */
package belnono;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Telegram extends Thread
{
    public class TelegramMessage {
        int chat_id;
        String text;
    }
    
    /**
     * LinkedBlockingQueue without a capacity is effectively unbounded, so producers do not block
     * when adding.
     */
    public BlockingQueue<String> msgQueue = new LinkedBlockingQueue<>();

    /**
     * Reads the stream byte by byte to its end and decodes the collected bytes as UTF-8.
     */
    String respDataToString(DataInputStream input) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(input);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int result = bis.read(); result != -1; result = bis.read()) {
            buf.write((byte) result);
        }
        return buf.toString("UTF-8");
    }

    public void send(TelegramMessage tm) throws Exception {
        send(tm.chat_id, tm.text);
    }

    public void send(int p_chat_id, String p_msg) throws Exception {

        try {
            // Only the text is URL-encoded; the chat id is a decimal int and needs no escaping.
            String s_url = Main.config.tlg_api_url + "/bot" + Main.config.tlg_bot_token + "/sendMessage?chat_id=" + Integer.toString(p_chat_id) + "&text=" + URLEncoder.encode(p_msg, StandardCharsets.UTF_8.toString());
            URL url = new URL(s_url);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // getResponseCode sends the request and waits for the status before any body is read.
            int respCode = conn.getResponseCode();
            conn.getContentLength();

            String resp = "";
            // For error statuses getInputStream throws IOException, so the body is read from the
            // error stream instead, if there is one, and included in the exception message.
            try (DataInputStream input = new DataInputStream(conn.getInputStream());) {
                resp = respDataToString(input);
            } catch (IOException ie) {
                
                if (conn.getErrorStream() != null) {
                    try (DataInputStream input = new DataInputStream(conn.getErrorStream())) {
                        resp = respDataToString(input);
                    }
                }
                
                Logger.DEBUG("ErrorStream: " + resp);
            } finally {
                conn.disconnect();
            }
            
            // Checked after the body is read, so the thrown message can include the server's error
            // text.
            if (respCode != 200) {
                throw new Exception("Telegram: error: " + resp);
            }
        } catch (IOException ie) {
            Logger.DEBUG("Error: " + ie.toString());
            // IOExceptions from connecting or reading are rethrown as plain Exception, so callers
            // only ever see Exception.
            throw new Exception("Telegram: IOException: " + ie.toString());
        }
    }

    @Override
    public void run() {
        Logger.DEBUG("Telegram: start");
        // Each id is trimmed and parsed when a message is sent; a non-numeric id throws, which
        // skips the remaining recipients for that message.
        String[] recipients = Main.config.tlg_recipients.split(",");
        
        while (Main.runningState) {
            try {
                String msg = null;
                try {
                    // The one-second timeout lets the loop recheck Main.runningState; an interrupt
                    // is ignored and leaves msg null.
                    msg = msgQueue.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                }
                if (msg != null) {
                    for (String chat_id : recipients) {
                        send(Integer.parseInt(chat_id.trim()), msg);
                    }
                }
            } 
            catch (Exception ex) {
                // A failed send is printed and the loop carries on; the message is not requeued,
                // so recipients not yet reached never get it.
                System.out.println(ex.getMessage());
                System.out.println(ex.getStackTrace());
                
                ex.printStackTrace(System.out);
            }
        }
        Logger.DEBUG("Telegram: stop");
    }

}
