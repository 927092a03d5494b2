/*
 * Buffers values written to getStream in memory; doIt returns the bytes written so far and leaves
 * an empty buffer behind.
 */
package com.syvolin.helpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DataHelper {

	private ByteArrayOutputStream baos;
	private DataOutputStream dos;

	public DataHelper() {
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
	}

	public DataOutputStream getStream() {
		return dos;
	}

	public byte[] doIt() {
		try {
			dos.flush();
		} catch(IOException e) {
			e.printStackTrace();
		}
		byte[] data = baos.toByteArray();
		// Reset so the next doIt returns only bytes written after this call.
		baos.reset();
		return data;
	}

}
