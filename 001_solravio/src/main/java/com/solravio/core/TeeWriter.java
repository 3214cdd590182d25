package com.solravio.core;

import java.io.IOException;
import java.io.Writer;

/**
 * Fans writes out to two other writers; either may be null.
 */
public class TeeWriter extends java.io.Writer {

	private final Writer primary;
	private final Writer secondary;

	/**
	 * Package-private, so only code in this package creates one.
	 */
	TeeWriter(Writer primary, Writer secondary) {
		this.primary = primary;
		this.secondary = secondary;
		}

	/**
	 * Flush, then close both targets.
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public void close() throws IOException {
		// Both targets are flushed before either is closed. An exception from any step ends the
		// call before the later steps run.
		this.flush();
		if (primary != null) primary.close();
		if (secondary != null) secondary.close();
		}

	/**
	 * Flush both targets.
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	public void flush() throws IOException {
		if (primary != null) primary.flush();
		if (secondary != null) secondary.flush();
		}

	/**
	 * Write a single character to both targets.
	 *
	 * @param  c  int specifying a character to be written.
	 * @exception  IOException  If an I/O error occurs
	 */
	public void write(int c) throws IOException {
		// Primary is written first. If it throws, secondary receives nothing, so the two outputs
		// can differ.
		if (primary != null) primary.write(c);
		if (secondary != null) secondary.write(c);
		}
	/**
	 * Write a portion of an array of characters.
	 *
	 * @param  buf  Array of characters to be written
	 * @param  off  Offset from which to start writing characters
	 * @param  len  Number of characters to write
	 * @exception  IOException  If an I/O error occurs
	 */
	public void write(char buf[], int off, int len) throws IOException {
		// Both targets receive the same range, and each target checks the bounds itself.
		if (primary != null) primary.write(buf, off, len);
		if (secondary != null) secondary.write(buf, off, len);
		}
	/**
	 * Write a portion of a string.
	 *
	 * @param  str  A String
	 * @param  off  Offset from which to start writing characters
	 * @param  len  Number of characters to write
	 * @exception  IOException  If an I/O error occurs
	 */
	public void write(String str, int off, int len) throws IOException {
		// Same ordering and bounds handling as the char-array form.
		if (primary != null) primary.write(str, off, len);
		if (secondary != null) secondary.write(str, off, len);
		}
	}
