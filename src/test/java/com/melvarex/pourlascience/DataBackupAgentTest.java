/*
 * Drives DataBackupAgent through Robolectric's backup shadows. backUpFirstTime creates an agent,
 * runs onBackup with no old state into a shadowed BackupDataOutput and returns the entities it
 * recorded. The first test saves app data through SecureDataHandler and checks BackupManager was
 * told of the change, then backs up and deletes the file. It then restores the entity into a fresh
 * agent and compares the file text and both state files. The second test writes a data file of
 * over 64 KB directly and checks that it still goes out as one entity; in both tests the entity
 * holds the file's text as UTF-16BE while the file itself is UTF-8.
 */
package com.melvarex.pourlascience;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;

import com.melvarex.helpers.KioskTestSupport;
import com.melvarex.helpers.SecureDataHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The backup agent sends the app's data file, as saved by the app, and restores it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBackupAgentTest {

    @Test
    public void backupAgentWritesAndRestoresTheAppData() throws Exception {
        KioskTestSupport.setDeviceId();
        final File appDataFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_data");
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        secureDataHandler.setBackupMail("lecteur@exemple.fr");
        secureDataHandler.saveData();
        // waitUntil polls until the file has content, so the backup below never reads a missing or
        // empty file.
        KioskTestSupport.waitUntil("saved app data", () -> appDataFile.length() > 0);
        // Saving must also tell BackupManager that data changed, seen here through the shadow's
        // flag.
        assertTrue(shadowOf(new BackupManager(RuntimeEnvironment.getApplication())).isDataChanged());

        File newState = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup_state");
        List<BackupDataEntity> entities = backUpFirstTime(newState);
        assertEquals(1, entities.size());
        // The single entity is sent under this key; the restore below feeds the same entity back.
        assertEquals("mozzo_mag_data", entities.get(0).key());
        String appData = new String(Files.readAllBytes(appDataFile.toPath()), StandardCharsets.UTF_8);
        // The file is decoded as UTF-8 and re-encoded as big-endian UTF-16, so each ASCII
        // character becomes two bytes, for example { becomes 0x00 0x7B.
        assertArrayEquals(appData.getBytes(StandardCharsets.UTF_16BE), entities.get(0).data());

        // A new device: the restored entity becomes the app's data file again
        assertTrue(appDataFile.delete());
        File restoredState = new File(RuntimeEnvironment.getApplication().getCacheDir(), "restore_state");
        try (ParcelFileDescriptor restoredStateDescriptor = ParcelFileDescriptor.open(restoredState,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // A fresh agent receives the recorded entity through a built BackupDataInput, with app
            // version 1, and writes its state to a separate file.
            BackupAgentController.of(new DataBackupAgent()).create().get().onRestore(
                    BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build(), 1, restoredStateDescriptor);
        }
        // The restored file decodes as UTF-8 to the original text, so the agent must turn the
        // UTF-16BE entity back into UTF-8 bytes.
        assertEquals(appData, new String(Files.readAllBytes(appDataFile.toPath()), StandardCharsets.UTF_8));
        // Restore must write exactly the same state bytes that the backup wrote.
        assertArrayEquals(Files.readAllBytes(newState.toPath()), Files.readAllBytes(restoredState.toPath()));
    }

    @Test
    public void backupAgentSendsAppDataLargerThan64Kilobytes() throws Exception {
        File appDataFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_data");
        StringBuilder appData = new StringBuilder();
        // Each record is 39 characters, and the loop stops at the first length of at least 70000:
        // 1795 records give 70005 characters, which become 140010 bytes in UTF-16BE.
        while (appData.length() < 70000) {
            appData.append("{\"contentId\":\"PLS-580\",\"pageNumber\":12}");
        }
        Files.write(appDataFile.toPath(), appData.toString().getBytes(StandardCharsets.UTF_8));

        File newState = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup_state");
        List<BackupDataEntity> entities = backUpFirstTime(newState);
        assertEquals(1, entities.size());
        // The whole text arrives as one entity, not split, even though it is well past 64 KB.
        assertArrayEquals(appData.toString().getBytes(StandardCharsets.UTF_16BE), entities.get(0).data());
        // State is written even for this first, large backup.
        assertTrue(newState.length() > 0);
    }

    /** Runs a first backup of the app's data file, writing the state to newState, and returns the entities sent. */
    private static List<BackupDataEntity> backUpFirstTime(File newState) throws Exception {
        DataBackupAgent dataBackupAgent = BackupAgentController.of(new DataBackupAgent()).create().get();
        BackupDataOutput backupDataOutput = BackupDataOutputFactory.newInstance();
        try (ParcelFileDescriptor newStateDescriptor = ParcelFileDescriptor.open(newState,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // A null old state is what a first backup gets, so the agent must handle having no
            // previous state.
            dataBackupAgent.onBackup(null, backupDataOutput, newStateDescriptor);
        }
        // The shadow keeps every entity written to the output, in write order.
        return ((ShadowBackupDataOutput) Shadow.extract(backupDataOutput)).getEntities();
    }
}
