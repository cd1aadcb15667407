/*
 * Each readWord call takes the next two bytes at the file's current position, so seeking the file
 * moves where the next word comes from.
 */
package uk.me.jstott.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads 16-bit words from a file, big-endian (1) or little-endian (0), signed or unsigned.
 */
public class BinaryFile {

	private RandomAccessFile file;
	private boolean signed = false;
	private short endian = 1;

	public BinaryFile(RandomAccessFile file) {
		this.file = file;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public void setEndian(short endian) {
		this.endian = endian;
	}

	public int readWord() throws IOException {
		int a = this.file.readUnsignedByte();
		int b = this.file.readUnsignedByte();
		int word = (this.endian == 1) ? (a << 8 | b) : (b << 8 | a);
		// For example, bytes FF FE make 65534, and the short cast turns that into -2 when signed.
		return this.signed ? (short) word : word;
	}
}
