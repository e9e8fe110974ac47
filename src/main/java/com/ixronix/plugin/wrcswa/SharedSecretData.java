/*
 * Keeps one string in a fixed file under external storage: writing replaces the file with the
 * string's UTF-8 bytes, reading decodes the whole file back, and both turn I/O failures into
 * unchecked exceptions.
 */
package com.ixronix.plugin.wrcswa;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import android.os.Environment;

/**
 * Saves and reads the shared string in one file on the device's shared external storage.
 */
public class SharedSecretData {

	private final File file = new File(Environment.getExternalStorageDirectory(), "ixronix/wrcswa.json");

	public String mCreateAndSaveFile(String data) {
		// Creates any missing parent directories first, since opening the stream fails without
		// them.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data.getBytes("UTF-8"));
			return data;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String mReadJsonData() {
		if (!file.exists()) {
			// A missing file reads as the empty string, not as an error.
			return "";
		}
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
