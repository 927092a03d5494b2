/*
 * Accepts TCP connections on a chosen port and passes each socket to the subclass's onConnect().
 * start() binds a ServerSocket with the current settings and starts a ListenerWorker thread that
 * loops on accept(). stop() closes that server, which makes the blocked accept() fail so the loop
 * ends. Settings changed after start() apply only to the next start().
 */
package com.syvolin.helpers.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class Listener {
    private int port;
    private ListenerWorker lastListener;
    private boolean running;
    private boolean nodelay;
    private boolean reuse;
    /**
     * Without setReuse(), SO_REUSEADDR is left at the platform default.
     */
    private boolean reuseSet;
    private final Object lock = new Object();


    public Listener() {
        nodelay = false;
        reuse = false;
        reuseSet = false;

        running = false;

        // With the default of -1, InetSocketAddress rejects the port and start() returns false;
        // port 0 binds an ephemeral port, while getPort() still reports 0.
        port = -1;
    }


    public void setTcpNodelay(boolean value) {
        nodelay = value;
    }

    public void setReuse(boolean value) {
        reuse = value;
        reuseSet = true;
    }

    public void unsetReuse() {
        reuseSet = false;
    }


    public void setPort(int value) {
        port = value;
    }

    public boolean getTcpNodelay() {
        return nodelay;
    }

    public boolean getReuse() {
        return reuse;
    }

    public int getPort() {
        return port;
    }


    public boolean start() {
        synchronized (lock) {
            // Returns false while already running or when binding fails; a half-built server is
            // closed first.
            if (!running) {
                ServerSocket server = null;

                try {
                    server = new ServerSocket();
                    if (reuseSet) server.setReuseAddress(reuse);
                    server.bind(new InetSocketAddress(port));
                } catch (Exception ex) {
                    try {
                        if (server != null) server.close();
                    } catch (IOException e) {
                    }
                    server = null;
                }

                if (server != null) {
                    running = true;
                    lastListener = new ListenerWorker(server, nodelay);
                    return true;
                }
            }
            return false;
        }
    }

    public void stop() {
        synchronized (lock) {
            // This is the only place that clears running, so start() can bind again after it.
            running = false;
            if (lastListener != null) {
                lastListener.stopServer();
            }
        }
    }

    protected abstract void onConnect(Socket socket);


    private class ListenerWorker extends Thread {
        private ServerSocket server;
        private boolean nodelay;
        private boolean running;
        private Object lock;

        public ListenerWorker(ServerSocket server, boolean nodelay) {
            lock = new Object();
            setName("Server Listener");

            this.server = server;
            this.nodelay = nodelay;
            running = true;
            start();
        }

        public void run() {
            for (;;) {
                synchronized (lock) {
                    if (!running) break;
                }

                try {
                    // Failures of accept, including the one caused by closing the server, are
                    // ignored, and the loop then rechecks running.
                    Socket socket = server.accept();

                    // The worker lock is held while onConnect runs, so stopServer() waits for a
                    // callback in progress to return.
                    synchronized (lock) {
                        if (running) {
                            socket.setTcpNoDelay(nodelay);
                            onConnect(socket);
                        }
                        else {
                            // A connection accepted after stopping is closed instead of handed on.
                            try {
                                socket.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }

            stopServer();
        }

        private void stopServer() {
            synchronized (lock) {
                running = false;
                try {
                    server.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
