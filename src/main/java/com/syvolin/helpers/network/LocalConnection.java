/*
 * Holds a fixed pair of output and input streams that Connection uses in place of a socket's
 * streams.
 */
package com.syvolin.helpers.network;

import java.io.InputStream;
import java.io.OutputStream;

public class LocalConnection {
    private final OutputStream out;
    private final InputStream in;

    public LocalConnection(OutputStream out, InputStream in) {
        this.out = out;
        this.in = in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public InputStream getInputStream() {
        return in;
    }
}
