/*
 * Copies a file by streaming it through an 8 KB buffer.
 */
package com.obdarix.pos.teatime.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Copies the file at source to target, replacing target.
	 */
	public static void copyFile(String source, String target) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			// FileOutputStream truncates an existing target; if opening it fails, the outer
			// finally still closes the source.
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at end of file, which ends the loop.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
