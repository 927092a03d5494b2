/*
 * Carries bytes over a socket or a LocalConnection, using one sending thread and one receiving
 * thread. bind() takes effect only while not started; init() picks the streams, wraps them in
 * buffered streams if requested and starts Sender and Receiver. send() queues arrays under the
 * shared lock and wakes the Sender, which writes them in batches. The Receiver passes the input
 * stream to receiving(), which subclasses override. disconnect() or the end of either thread
 * closes everything, and onDisconnected() is then called.
 */
package com.syvolin.helpers.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Connection {

    /**
     * Shared by all instances and used only for thread names; when it reaches Integer.MAX_VALUE
     * the next number restarts at Integer.MIN_VALUE.
     */
    private static int counter = 0;

    private int number;
    private Socket socket;
    private LocalConnection local;

    private OutputStream out;
    private InputStream in;
    private boolean connected;
    private boolean onDisconnectCalled;
    private boolean started;
    private boolean buffered;

    private List<byte[]> buffer;
    private String prefix;

    public Connection() {
        if (counter == Integer.MAX_VALUE) counter = Integer.MIN_VALUE;
        number = counter++;
        buffered = false;
        connected = true;
        buffer = new ArrayList<byte[]>();
        onDisconnectCalled = false;
        started = false;
        prefix = "";
        local = null;
        socket = null;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Read only in init(), so this must be set before bind(); the same holds for setPrefix, whose
     * value goes into the thread names.
     */
    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public boolean getBuffered() {
        return buffered;
    }

    public void bind(Socket socket) {
        if (started) return;
        this.socket = socket;
        init();
    }

    public void bind(LocalConnection local) {
        if (started) return;
        this.local = local;
        init();
    }

    private void init() {
        synchronized (lock) {
            started = true;
            // Any arrays passed to send() before bind() are dropped here.
            buffer.clear();
            if (local != null) {
                out = local.getOutputStream();
                in = local.getInputStream();
            }
            else {
                try {
                    out = socket.getOutputStream();
                    in = socket.getInputStream();
                } catch (Exception ex) {

                }
            }
            if (buffered) {
                in = new BufferedInputStream(in);
                out = new BufferedOutputStream(out);
            }

            new Sender();
            new Receiver();
        }
    }


    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    /**
     * The array is queued by reference, and bytes queued after the connection has ended are never
     * written.
     */
    public void send(byte[] data) {
        synchronized (lock) {
            buffer.add(data);
            lock.notifyAll();
        }
    }

    public boolean isLocal() {
        synchronized (lock) {
            return local != null;
        }
    }

    public void disconnect() {
        disconnecting();
    }

    private void disconnecting() {
        synchronized (lock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }
            try {
                out.close();
            } catch (Exception ex) {
            }
            try {
                in.close();
            } catch (Exception ex) {
            }

            // Wakes a Sender blocked in wait() so it sees connected as false and exits.
            lock.notifyAll();
            connected = false;
            // Both worker threads and disconnect() end up here. onDisconnected runs only once,
            // after the lock is released, so it may wait for its owner's lock while the owner
            // sends.
            if (onDisconnectCalled) return;
            onDisconnectCalled = true;
        }
        onDisconnected();
    }

    public int getPort() {
        synchronized (lock) {
            // Returns -1 for a local connection or before bind().
            return (!isLocal() && started) ? socket.getPort() : -1;
        }
    }


    public InetAddress getInetAddress() {
        synchronized (lock) {
            return (!isLocal() && started) ? socket.getInetAddress() : null;
        }
    }

    protected void onDisconnected() {

    }

    /**
     * Runs on the Receiver thread; when it returns or throws, the connection is disconnected.
     */
    protected void receiving(InputStream in) throws Exception {
        loopAndDispose(in);
    }


    protected void loopAndDispose(InputStream in) throws Exception {
        while (in.read() != -1) {
        }
    }


    private Object lock = new Object();


    private class Sender extends Thread {
        private List<byte[]> bufferI;

        private Sender() {
            setName(prefix + "Sender (#" +number+ ")");
            bufferI = new ArrayList<byte[]>();
            start();
        }

        public void run() {
            try {
                for (;;) {
                    // Waits only when the queue is empty and re-checks connected after waking, so
                    // disconnecting() ends this thread; the whole queue moves to bufferI in one
                    // step.
                    synchronized (lock) {
                        if (!isConnected()) break;
                        if (buffer.size() == 0) lock.wait();
                        if (!isConnected()) break;
                        bufferI.addAll(buffer);
                        buffer.clear();
                    }

                    // Writing happens outside the lock so send() never waits on a slow stream; any
                    // write failure leaves the loop and disconnects.
                    int iC = bufferI.size();
                    for (int i = 0; i < iC; i++) {
                        out.write(bufferI.get(i));
                    }
                    out.flush();
                    bufferI.clear();
                }
            } catch (Exception ex) {
            }
            disconnecting();
        }
    }

    private class Receiver extends Thread {

        private Receiver() {
            setName(prefix + "Receiver (#" +number+ ")");
            start();
        }

        public void run() {
            try {
                receiving(in);
            } catch (Exception ex) {
            }
            disconnecting();
        }
    }
}
