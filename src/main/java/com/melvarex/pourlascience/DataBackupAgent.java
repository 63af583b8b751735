package com.melvarex.pourlascience;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Backs up newData under one entity key, restores it into the app's data file, and keeps a state
 * file so unchanged data is not sent again.
 */
public class DataBackupAgent extends BackupAgent {
	static final int AGENT_VERSION = 1;

	// A key to uniquely identify the set of backup data
	static final String APP_DATA_KEY = "mozzo_mag_data";

	// the variables read from and written to files
	private String newData;

	@Override
	public void onCreate() {
		// The data backed up is the app's data file ("app_data"), as SecureDataHandler encrypted it.
		File appDataFile = new File(getFilesDir(), "app_data");
		try {
			newData = appDataFile.exists() ? new String(Files.readAllBytes(appDataFile.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			newData = "";
		}
	}

	/**
	 * State file layout is an int version, then the SHA-256 hex digest of newData in modified
	 * UTF-8 with a length prefix.
	 */
	void writeStateFile(ParcelFileDescriptor newState) throws IOException {
		// State 1: one value to keep track of data version
		FileOutputStream outputStream = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outputStream);
		// Matches AGENT_VERSION. compareStateFile treats larger values as a newer format and backs
		// up everything.
		int version = 1;
		// save version
		out.writeInt(version);
		// save data
		out.writeUTF(digestOf(newData));
	}

	/**
	 * Returns true when the last state is unreadable, from a newer version, or holds different
	 * data.
	 */
	boolean compareStateFile(ParcelFileDescriptor oldState) {
		// Open the file representing the STATE we last wrote
		FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
		DataInputStream in = new DataInputStream(instream);

		try {
			int stateVersion = in.readInt();
			if (stateVersion > AGENT_VERSION) {
				// Data was from the future! Back up everything
				return true;
			}
			String savedData = in.readUTF();
			// TextUtils.equals treats two nulls as equal.
			return !TextUtils.equals(savedData, digestOf(newData));
		} catch (IOException ex) {
			// Unable to read the file; assume we need to write it
			return true;
		}
	}

	private static String digestOf(String value) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The new state file is written on every run, even when nothing was sent, so the next run has
	 * something to compare against.
	 */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {

		// There is no old state on the first backup, so everything is sent.
		boolean doBackup = (oldState == null);
		if (!doBackup) {
			doBackup = compareStateFile(oldState);
		}

		if (doBackup) {
			// Saves the data to buffer
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			DataOutputStream outWriter = new DataOutputStream(bufStream);
			// writeChars stores two bytes per char, unlike the state file. For example, "abc"
			// gives 6 bytes.
			outWriter.writeChars(newData);

			// Get the data from the buffer
			byte[] buffer = bufStream.toByteArray();
			int len = buffer.length;

			// Transmit the backuped data
			data.writeEntityHeader(APP_DATA_KEY, len);
			data.writeEntityData(buffer, len);
		}

		// Write the new STATE file we're creating
		writeStateFile(newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		while (data.readNextHeader()) {
			if (APP_DATA_KEY.equals(data.getKey())) {
				// The entity holds newData as onBackup wrote it with writeChars, two bytes per char
				byte[] buffer = new byte[data.getDataSize()];
				data.readEntityData(buffer, 0, buffer.length);
				newData = new String(buffer, StandardCharsets.UTF_16BE);

				// Put it back in the app's data file
				try (FileOutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "app_data"))) {
					outputStream.write(newData.getBytes(StandardCharsets.UTF_8));
				}
			} else {
				data.skipEntityData();
			}
		}

		// Write the new STATE file we're creating
		writeStateFile(newState);
	}
}
