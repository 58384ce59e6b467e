/*
 * Runs the console's accept loop in its own thread. It binds a server socket on console_port, on
 * console_host when that is set or on all addresses otherwise, and hands each accepted connection
 * to a new ConsoleThread. It polls Main.runningState to stop, and clears that flag itself when it
 * cannot resolve the host or open the socket.
 */
package belnono;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Поток, принимающий подключения к консоли
 */
public class ConsoleListener extends Thread {

    @Override
    public void run() {

        Logger.DEBUG("ConsoleListener: start");
        InetSocketAddress inetSocketAddress = (Main.config.console_host.equals(""))
                ? new InetSocketAddress(Main.config.console_port)
                : new InetSocketAddress(Main.config.console_host, Main.config.console_port);

        // A null bind address makes ServerSocket listen on every local address.
        InetAddress bindAddr = null;
        try {
            if (!Main.config.console_host.equals(""))
                bindAddr = InetAddress.getByName(Main.config.console_host);
        } catch (UnknownHostException ex) {
            Logger.DEBUG1("ConsoleListener: exception  " + ex.getMessage());
            ex.printStackTrace();
            // A host name that cannot be resolved clears the program-wide running flag and ends
            // the thread before any socket is opened.
            Main.runningState = false;
            return;
        }

        // A backlog of 0 lets ServerSocket choose its default queue length.
        try (ServerSocket serverSocket = new ServerSocket(Main.config.console_port, 0, bindAddr)) {

            Logger.DEBUG("ConsoleListener: listening on port " + Main.config.console_port);
            // Accept waits at most one second, so the loop notices a cleared runningState within
            // about a second and then closes the socket.
            serverSocket.setSoTimeout(1000);

            while (Main.runningState) {

                Socket socket = null;
                try {
                    socket = serverSocket.accept();
                } catch (SocketTimeoutException ste) {
                    continue;  
                }

                Logger.DEBUG("ConsoleListener: new client connected");

                ConsoleThread thr = new ConsoleThread(socket);
                thr.start();
            }
        } catch (IOException ex) {
            Logger.DEBUG1("ConsoleListener: exception  " + ex.getMessage());
            ex.printStackTrace();
            Main.runningState = false;
        }

        Logger.DEBUG("ConsoleListener: stop");
    }
}
