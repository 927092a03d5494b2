/*
 * Holds a tree of chunks and writes it to a file or reads it back; each chunk has a four-byte tag,
 * a short version, a data array and child chunks. save writes a marker string, a zip flag and a
 * format version, then the chunk tree, either raw or deflated inside one zip entry. load checks
 * the marker and reads the tree back the same way, then recomputes the cached sizes. ChunkWriter
 * fills a chunk's data and stores it on close, and ChunkReader reads that data back in the same
 * order. Every change to data or children recomputes sizes from the root.
 */
package com.syvolin.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class IoSaveFile {

	/**
	 * Written after the zip flag; load only warns when a file holds a higher version, and still
	 * tries to read it.
	 */
	private final int CURRENT_VERSION = 0;
	private static final String STARTSTRING = "IoChunkSaveFile";

	/**
	 * Only makes ChunkReader.close report unread bytes.
	 */
	private boolean debug;
	private Chunk root;

	public IoSaveFile() {
		reset();
		setDebug(false);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void load(File file) throws Throwable {
		Throwable ex = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);
			// The first STARTSTRING.length() units read by Misc.getString must equal the marker,
			// or loading stops before the flag and version are read.
			String checkString = Misc.getString(dis, STARTSTRING.length());
			if(!checkString.equals(STARTSTRING)) {
				throw new IOException("File must start with '"+STARTSTRING+"', but starts with '"+checkString+"'");
			}
			boolean zipped = dis.readBoolean();
			int version = dis.readInt();
			if(version > CURRENT_VERSION) {
				System.out.println("WARNING: This save file has been saved with a LATER version of this program! Loading might be impossible!");
			}
			if(zipped) {
				// The zip stream reads from bis, because DataInputStream keeps no buffer of its
				// own; only the first entry is read.
				ZipInputStream zis = new ZipInputStream(bis);
				zis.getNextEntry();
				DataInputStream dis2 = new DataInputStream(zis);
				// A failure while loading is held back so that dis2 is still closed, then
				// rethrown.
				Throwable pending = null;
				try {
					root.load(dis2);
				} catch(Throwable t) {
					pending = t;
				}
				try {
					dis2.close();
				} catch(Exception e) {
					// do nothing
				}
				if(pending != null) {
					throw pending;
				}
			} else {
				root.load(dis);
			}
			// Recomputes fullLength and allSubChunks over the loaded tree, replacing the
			// fullLength values taken from the headers.
			update();
		} catch(Throwable t) {
			ex = t;
		}
		// Closing the outermost stream that was created also closes those beneath it; close errors
		// are ignored and the first failure is rethrown.
		try {
			if(dis != null) {
				dis.close();
			} else {
				if(bis != null) {
					bis.close();
				} else {
					if(fis != null) {
						fis.close();
					}
				}
			}
		} catch(Exception e) {
			// do nothing
		}

		if(ex != null) {
			throw ex;
		}
	}

	public void save(File file, boolean zipped) throws Throwable {
		Throwable ex = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);
			// The marker, flag and version are always written uncompressed; only the chunk tree
			// that follows is deflated when zipped is true.
			dos.write(Misc.stringToBytes(STARTSTRING));
			dos.writeBoolean(zipped);
			dos.writeInt(CURRENT_VERSION);
			if(zipped) {
				// Pushes the header bytes into bos before the zip stream starts writing to it.
				dos.flush();
				ZipOutputStream zos = new ZipOutputStream(bos);
				zos.setMethod(ZipEntry.DEFLATED);
				// One entry with an empty name holds the whole tree, matching load, which reads
				// only the first entry.
				zos.putNextEntry(new ZipEntry(""));
				DataOutputStream dos2 = new DataOutputStream(zos);
				Throwable pending = null;
				try {
					root.save(dos2);
				} catch(Throwable t) {
					pending = t;
				}
				// The entry is closed and the streams are flushed and closed whether or not
				// root.save failed; the held failure is rethrown afterwards.
				zos.closeEntry();
				try {
					dos2.flush();
					dos2.close();
				} catch(Exception e) {
					// do nothing
				}
				try {
					zos.flush();
					zos.close();
				} catch(Exception e) {
					// do nothing
				}
				if(pending != null) {
					throw pending;
				}
			} else {
				root.save(dos);
			}
		} catch(Throwable t) {
			ex = t;
		}
		// Same cleanup as in load: flush and close the outermost stream that exists, ignore
		// errors, then rethrow.
		try {
			if(dos != null) {
				dos.flush();
				dos.close();
			} else {
				if(bos != null) {
					bos.flush();
					bos.close();
				} else {
					if(fos != null) {
						fos.flush();
						fos.close();
					}
				}
			}
		} catch(Exception e) {
			// do nothing
		}
		if(ex != null) {
			throw ex;
		}
	}

	public Chunk getRoot() {
		return root;
	}

	public void reset() {
		// A fresh root has tag Root, version 0, no data and no children; the earlier tree is
		// dropped.
		root = new Chunk(null, "Root", 0);
	}

	/**
	 * Recomputes the cached sizes of the whole tree from the root; every Chunk change calls this,
	 * so each edit walks all chunks.
	 */
	private void update() {
		root.fullLength = root.calculateFullLength();
	}

	/**
	 * Reads exactly length bytes in pieces of at most 8192, so a huge length from a damaged header
	 * ends in EOFException when the stream runs dry instead of allocating the full array first.
	 * Example: 20000 bytes take reads of 8192, 8192 and 3616 when each read fills its request.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int left = length;
		while(left > 0) {
			int n = in.read(buffer, 0, Math.min(left, buffer.length));
			if(n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			left -= n;
		}
		return out.toByteArray();
	}

	public class Chunk {

		/**
		 * Bytes save writes before the data: four tag bytes, a short version, then data length,
		 * full length and child count as ints, 18 in all.
		 */
		public static final int HEADER_SIZE = 4+2+4+4+4;

		private Chunk parent;
		private String fourCC;
		private short version;
		private byte[] data;
		/**
		 * Replaced by a new array on each add, remove or clear, never grown in place.
		 */
		private Chunk[] subChunks;
		/**
		 * allSubChunks counts all descendants; fullLength is the data length plus HEADER_SIZE and
		 * full length for each child. Both are caches set by calculateFullLength, and a chunk's
		 * own header is not included.
		 */
		private int allSubChunks;
		private int fullLength;
		private byte[] fourCCBytes;

		/**
		 * Used by load, which fills every other field from the stream.
		 */
		private Chunk(Chunk parent) {
			this.parent = parent;
		}

		private Chunk(Chunk parent, String fourCC, int version) {
			this(parent);
			setFourCC(fourCC);
			this.version = (short) version;
			this.subChunks = new Chunk[0];
			this.data = new byte[0];
		}

		/**
		 * The tag must encode to exactly four bytes through Misc.stringToBytes; otherwise an error
		 * is printed and the old tag is kept.
		 */
		public void setFourCC(String fourCC) {
			byte[] fccb = Misc.stringToBytes(fourCC);
			if(fccb.length != 4) {
				System.out.println("Error: The CC '"+fourCC+"' has "+(fourCC.length())+" characters instead of "+" 4");
				return;
			}
			this.fourCCBytes = fccb;
			this.fourCC = fourCC;
		}

		public void setVersion(int version) {
			this.version = (short) version;
		}

		public Chunk getParent() {
			return parent;
		}

		public int getSize() {
			return data.length;
		}

		public int getSizeFull() {
			return fullLength;
		}

		public byte[] getData() {
			return data;
		}

		/**
		 * The array is stored as given, and sizes are then recomputed from the root.
		 */
		public void setData(byte[] data) {
			this.data = data;
			update();
		}

		public String getFourCC() {
			return fourCC;
		}

		public short getVersion() {
			return version;
		}

		public ChunkReader getReader() {
			return new ChunkReader(this);
		}

		public ChunkWriter getWriter() {
			return new ChunkWriter(this);
		}

		/**
		 * Same four-byte tag check as setFourCC, but returns null when it fails; the new chunk is
		 * appended last.
		 */
		public Chunk createSubChunk(String fourCC, int version) {
			byte[] fccb = Misc.stringToBytes(fourCC);
			if(fccb.length != 4) {
				System.out.println("Error: The CC '"+fourCC+"' has "+(fourCC.length())+" characters instead of "+" 4");
				return null;
			}
			Chunk chunk = new Chunk(this, fourCC, version);
			Chunk[] old = subChunks;
			subChunks = new Chunk[old.length+1];
			for(int i = 0;i < old.length;i++) {
				subChunks[i] = old[i];
			}
			subChunks[subChunks.length-1] = chunk;
			update();
			return chunk;
		}

		/**
		 * Out-of-range indexes, including the -1 getIndexOf gives for a chunk that is not a child,
		 * are ignored. Example: removing index 1 from [a,b,c] copies old[0], then old[2].
		 */
		public void removeSubChunk(int idx) {
			if(idx >= 0 && idx < this.subChunks.length) {
				Chunk[] old = this.subChunks;
				this.subChunks = new Chunk[old.length-1];
				for(int i = 0;i < this.subChunks.length;i++) {
					this.subChunks[i] = old[i<idx ? i : i+1];
				}
				update();
			}
		}

		/**
		 * Swapping changes no size, so update is not called.
		 */
		public void swapChunks(int i1, int i2) {
			if((i1 == i2) || i1 < 0 || i2 < 0 || i1 >= subChunks.length || i2 >= subChunks.length) {
				return;
			}
			Chunk c = subChunks[i1];
			subChunks[i1] = subChunks[i2];
			subChunks[i2] = c;
		}

		public int getNumSubChunks() {
			return subChunks.length;
		}

		public int getNumSubChunksAll() {
			return allSubChunks;
		}

		public Chunk getChunk(int idx) {
			if(idx >= 0 && idx < subChunks.length) {
				return subChunks[idx];
			}
			return null;
		}

		public int getIndexOf(Chunk c) {
			for(int i = 0;i < subChunks.length;i++) {
				if(c == subChunks[i]) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * When several children share a tag, the first one wins.
		 */
		public Chunk getSubChunk(String fourCC) {
			for(int i = 0;i < subChunks.length;i++) {
				Chunk sc = subChunks[i];
				if(sc.getFourCC().equals(fourCC)) {
					return sc;
				}
			}
			return null;
		}

		public void removeSubChunk(Chunk c) {
			removeSubChunk(getIndexOf(c));
		}

		/**
		 * Drops all children but keeps this chunk's own data.
		 */
		public void clear() {
			this.subChunks = new Chunk[0];
			update();
		}

		/**
		 * Depth-first: each child's totals are computed before they are added to its parent's.
		 * Example: 10 data bytes and one child with 5 data bytes and no children give 10+18+5 =
		 * 33, and allSubChunks 1.
		 */
		private int calculateFullLength() {
			allSubChunks = subChunks.length;
			fullLength = data.length;
			for(int i = 0;i < subChunks.length;i++) {
				fullLength += HEADER_SIZE;
				fullLength += subChunks[i].calculateFullLength();
				allSubChunks += subChunks[i].allSubChunks;
			}
			return fullLength;
		}

		/**
		 * Reads the fields in the order save writes them and recurses into each child; a negative
		 * data length or child count throws.
		 */
		private void load(DataInputStream in) throws Throwable {
			fourCCBytes = new byte[4];
			in.readFully(fourCCBytes);
			fourCC = Misc.bytesToString(fourCCBytes);
			version = in.readShort();
			int dataLength = in.readInt();
			fullLength = in.readInt();
			int numSubChunks = in.readInt();
			if(dataLength < 0 || numSubChunks < 0) {
				throw new IOException("Invalid header in chunk '"+fourCC+"'");
			}
			data = readBytes(in, dataLength);
			// Starting capacity is capped at 16, so a bogus large count allocates nothing up
			// front; the list grows only as children actually load.
			List<Chunk> loaded = new ArrayList<Chunk>(Math.min(numSubChunks, 16));
			for(int i = 0;i < numSubChunks;i++) {
				Chunk sc = new Chunk(this);
				sc.load(in);
				loaded.add(sc);
			}
			subChunks = loaded.toArray(new Chunk[0]);
		}

		/**
		 * Writes the cached fullLength and child count, so the caches must be current; every
		 * mutator refreshes them through update.
		 */
		private void save(DataOutputStream out) throws Throwable {
			out.write(fourCCBytes);
			out.writeShort(version);
			out.writeInt(data.length);
			out.writeInt(fullLength);
			out.writeInt(subChunks.length);
			out.write(data);
			for(int i = 0;i < subChunks.length;i++) {
				subChunks[i].save(out);
			}
		}

	}

	/**
	 * Use ChunkReader.close() when done with the reading itself
	 */
	public class ChunkReader {

		private Chunk chunk;
		private ByteArrayInputStream bais;
		private DataInputStream dis;

		private ChunkReader(Chunk chunk) {
			this.chunk = chunk;
			// Reads the array present when the reader is made; a later setData or
			// ChunkWriter.close gives the chunk a new array but leaves this one in place.
			this.bais = new ByteArrayInputStream(chunk.data);
			this.dis = new DataInputStream(bais);
		}

		public int readInt() throws IOException {
			return dis.readInt();
		}

		public long readLong() throws IOException {
			return dis.readLong();
		}

		public boolean readBoolean() throws IOException {
			return dis.readBoolean();
		}

		public int read() throws IOException {
			return dis.read();
		}

		public byte readByte() throws IOException {
			return dis.readByte();
		}

		public short readShort() throws IOException {
			return dis.readShort();
		}

		public boolean[] readBools() throws IOException {
			return Misc.readByte(readByte());
		}

		/**
		 * One unsigned length byte, 0 to 255, as writeString1 writes it, then that many characters
		 * through Misc.getString.
		 */
		public String readString1() throws IOException {
			return Misc.getString(dis, dis.read());
		}

		public void skip(int bytes) throws IOException {
			dis.skipBytes(bytes);
		}

		/**
		 * With debug on, reports data left unread, which shows that the reads did not consume all
		 * that was written.
		 */
		public void close() {
			int left;
			if(debug && ((left = bais.available()) > 0)) {
				System.out.println("Reader of "+chunk.fourCC+" had "+left+" bytes left!");
			}
			try {
				dis.close();
			} catch(Exception e) {
				// do nothing
			}
			try {
				bais.close();
			} catch(Exception e) {
				// do nothing
			}
		}

	}

	/**
	 * Starts from an empty buffer, so close replaces the chunk's whole data rather than adding to
	 * it.
	 */
	public class ChunkWriter {

		private Chunk chunk;
		private ByteArrayOutputStream baos;
		private DataOutputStream dos;

		private ChunkWriter(Chunk chunk) {
			this.chunk = chunk;
			this.baos = new ByteArrayOutputStream();
			this.dos = new DataOutputStream(baos);
		}

		public void writeInt(int val) throws IOException {
			dos.writeInt(val);
		}

		public void writeLong(long val) throws IOException {
			dos.writeLong(val);
		}

		public void writeShort(int val) throws IOException {
			dos.writeShort(val);
		}

		public void writeFloat(float val) throws IOException {
			dos.writeFloat(val);
		}

		public void writeDouble(double val) throws IOException {
			dos.writeDouble(val);
		}

		public void write(int val) throws IOException {
			dos.write(val);
		}

		public void writeBoolean(boolean val) throws IOException {
			dos.writeBoolean(val);
		}

		public void writeBools(boolean... vals) throws IOException {
			dos.writeByte(Misc.buildByte(vals));
		}

		public void writeByte(byte val) throws IOException {
			dos.writeByte(val);
		}

		/**
		 * One-byte length prefix, read back by readString1, so the text is cut to 255 characters.
		 */
		public void writeString1(String str) throws IOException {
			str = Misc.trimString(str, 255);
			dos.write(str.length());
			dos.write(Misc.stringToBytes(str));
		}

		/**
		 * Writes that many zero bytes, reserved space that a reader can pass over with skip.
		 */
		public void fillBytes(int bytes) throws IOException {
			dos.write(new byte[bytes]);
		}

		public void close() {
			try {
				dos.flush();
			} catch(IOException e) {
				e.printStackTrace();
			}
			try {
				dos.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			// Only here does the written data reach the chunk; without close nothing is stored.
			// Sizes are then refreshed from the root.
			chunk.data = baos.toByteArray();
			update();
		}

	}

}
