package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app data (purchases, logins) and the response caches are kept encrypted on the device (key
 * from native_utils) and read back in clear, line breaks and accents included.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericFileUtilsTest {

    private static final String TEXT = "{\"name\":\"Pour la Science n°540 — été\"}\nseconde ligne";

    @Test
    public void encryptedFileReadsBackInClear() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GenericFileUtils.saveEncryptedDataInPrivateStorage(context, "app_data", TEXT);
        String stored = new String(Files.readAllBytes(context.getFileStreamPath("app_data").toPath()),
                StandardCharsets.UTF_8);
        assertFalse(stored.contains("Science"));
        assertEquals(TEXT, GenericFileUtils.readEncryptedFileFromInternalStorage(context, "app_data"));

        assertEquals("", GenericFileUtils.readEncryptedFileFromInternalStorage(context, "missing"));
    }
}
