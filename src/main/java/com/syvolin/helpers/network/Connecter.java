/*
 * Opens one TCP client socket on a background thread and reports the outcome as a state code plus
 * a callback. The constructor prepares an unconnected socket. connect() starts a ConnectingThread
 * that connects outside the lock, then stores the result and runs the runner under the lock.
 * abort() competes with that thread: whichever takes the lock first decides. If abort() wins, the
 * state is CANCELED and the thread closes the socket once its connect returns.
 */
package com.syvolin.helpers.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class Connecter {

    public static final int STATE_NOT_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * ERROR comes from an IllegalArgumentException, which InetSocketAddress throws for a port
     * outside 0 to 65535; FAILED comes from any IOException during connect.
     */
    public static final int STATE_ERROR = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_CANCELED = 5;


    private String ip;
    private int port;
    private Runnable runner;
    private int state;
    private Socket socket;
    private boolean abandon;
    private boolean done;


    private Object lock = new Object();

    public Connecter(String ip, int port, boolean nodelay, Runnable runner) {
        this.ip = ip;
        this.port = port;
        this.runner = runner;
        abandon = false;
        done = false;
        state = STATE_NOT_CONNECTED;
        socket = new Socket();
        try {
            socket.setTcpNoDelay(nodelay);
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
    }

    public void connect() {
        synchronized (lock) {
            new ConnectingThread();
        }
    }

    public void abort() {
        synchronized (lock) {
            abandon = true;
            if (!done) {
                state = STATE_CANCELED;
                done = true;
                // The runner runs on the caller's thread while the lock is held, so a getState()
                // call from inside it returns at once on this reentrant lock.
                if (runner != null) runner.run();
            }
        }
    }

    public int getState() {
        synchronized (lock) {
            return state;
        }
    }

    public Socket getSocket() {
        synchronized (lock) {
            return socket;
        }
    }


    private class ConnectingThread extends Thread {
        public ConnectingThread() {
            synchronized (lock) {
                setName("Connecter");
                start();
            }
        }

        public void run() {
            int next;
            synchronized (lock) {
                // When abort() came first, the state stays CANCELED.
                if (!abandon) state = STATE_CONNECTING;
                next = STATE_CONNECTING;
            }

            try {
                // Connects the constructor's socket outside the lock, so abort() and getState()
                // never wait on a blocking connect.
                socket.connect(new InetSocketAddress(ip, port));
                next = STATE_CONNECTED;
            } catch (IllegalArgumentException ex) {
                next = STATE_ERROR;
            } catch (IOException ex) {
                next = STATE_FAILED;
            }

            synchronized (lock) {
                if (abandon) {
                    try {
                        socket.close();
                    } catch (Exception ex) {

                    }
                }
                else {
                    state = next;
                    done = true;
                    // Runs on the connecting thread with the lock held, after state already holds
                    // the final result.
                    if (runner != null) runner.run();
                }
            }
        }
    }
}
