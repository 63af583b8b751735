/*
 * Utility routines for local storage: moving, deleting and unzipping folders, reading and writing
 * text and JPEG images, and encrypting or decrypting them with AES. There are two cipher paths.
 * decodeAndDecryptText uses a key and IV returned by the native library. encrypt and decrypt
 * instead derive a SHA-256 key from the app package name and the device ANDROID_ID, passed through
 * native getEncryptionKey, together with the fixed ivBytes. Text is wrapped in Base64 NO_WRAP and
 * image bytes in Base64 NO_PADDING around that cipher, so a file must be read back with the
 * counterpart of the method that saved it. The asynchronous variants hand their work to
 * Utils.executeTask through a TaskDelegate.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.melvarex.pourlascience.GenericMagDataHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GenericFileUtils {

    /**
     * Initialization vector shared by encrypt and decrypt; both must use the same bytes for CBC
     * output from one to be readable by the other.
     */
    private static final byte[] ivBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Transformation used by encrypt and decrypt; decodeAndDecryptText names its own
     * transformation instead.
     */
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";

    /**
     * Digest applied to the native key string; SHA-256 yields 32 bytes, so generateEncryptionKey
     * always builds a 256-bit AES key.
     */
    private static final String HASH_ALGORITHM = "SHA-256";

    /**
     * Charset used to turn plain text into bytes before encrypting and back into text after
     * decrypting, so both directions agree on non-ASCII characters.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Returns article decryption vector from native code
     */
    private native static String getArticleDecryptionVector();

    /**
     * Returns article decryption key from native code
     */
    private native static String getArticleDecryptionKey();

    /**
     * Returns encryption key from native code
     */
    private native static String getEncryptionKey(String part1, String part2, String part3, String part4);

    static {
        // Runs once when the class is initialized, so the native library is loaded before any of
        // the three native methods above can be called.
        System.loadLibrary("native_utils");
    }

    /**
     * Move folder content into a new one
     *
     * @param sourceDir
     * @param destDir
     * @throws IOException
     */
    public static void moveDirectory(File sourceDir, File destDir) throws IOException {
        // The destination is created first, so it may exist even if one of the checks below then
        // throws.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        if (!sourceDir.exists()) {
            throw new IllegalArgumentException("sourceDir does not exist");
        }
        if (sourceDir.isFile() || destDir.isFile()) {
            throw new IllegalArgumentException("Either sourceDir or destDir is not a directory");
        }
        // This moves rather than copies: each file is deleted after it is copied, and each emptied
        // folder is removed.
        copyDirectoryImpl(sourceDir, destDir);
    }

    /**
     * Copy folder content into a new one, deleting the source files
     *
     * @param sourceDir
     * @param destDir
     * @throws IOException
     */
    private static void copyDirectoryImpl(File sourceDir, File destDir) throws IOException {
        // listFiles returns null when sourceDir cannot be listed; nothing is copied then, but
        // deleting sourceDir is still attempted.
        File[] files = sourceDir.listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File createdDirectory = new File(destDir, file.getName());
                    Log.e("CREATED DIR: ", createdDirectory.getAbsolutePath());
                    createdDirectory.mkdir();
                    // Subfolders recurse through moveDirectory, which re-checks the arguments and
                    // ends by deleting that subfolder.
                    moveDirectory(file, createdDirectory);
                } else {
                    copySingleFile(file, new File(destDir, file.getName()));
                    // The source file is deleted only after copySingleFile returns; an IOException
                    // propagates and leaves it in place.
                    file.delete();

                }
            }
        }

        // delete succeeds only on an empty folder, so a source that still holds an entry whose
        // delete failed is left behind.
        sourceDir.delete();
    }

    /**
     * Copy single file
     *
     * @param oldPath
     * @param newPath
     * @throws IOException
     */
    private static void copySingleFile(File oldPath, File newPath) throws IOException {
        Log.e("COPY FILE: ", oldPath.getAbsolutePath() + " TO: " + newPath.getAbsolutePath());
        // FileOutputStream below truncates an existing target, so older content at newPath is
        // overwritten rather than appended to.
        if (!newPath.exists()) {
            newPath.createNewFile();
        }
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(oldPath).getChannel();
            dst = new FileOutputStream(newPath).getChannel();
            src.transferTo(0, src.size(), dst);
        } finally {

            // Both channels are closed in finally so an exception from transferTo does not leave
            // them open.
            if (src != null)
                src.close();

            if (dst != null)
                dst.close();
        }
    }

    /**
     * Decrypt article file
     * @param base64Text
     */
    public static String decodeAndDecryptText(String base64Text) {
        try {
            byte[] cipherBytes = Base64.decode(base64Text, Base64.DEFAULT);
            // Key and IV come from native code as strings and their bytes are used directly. Their
            // byte lengths must therefore suit AES (16, 24 or 32 for the key, 16 for the IV), or
            // init throws.
            IvParameterSpec ivSpec = new IvParameterSpec(getArticleDecryptionVector().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getArticleDecryptionKey().getBytes(), "AES"), ivSpec);
            byte[] decodedBytes = cipher.doFinal(cipherBytes);
            return new String(decodedBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            // Any failure (bad Base64, wrong key, bad padding) is only printed, and an empty
            // string is returned, the same value as an empty article.
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Decrypt bytes
     *
     * @param originalBytes
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    private static byte[] decrypt(byte[] originalBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // The key is re-derived on every call through generateEncryptionKey, which costs one
        // native call and one SHA-256 digest each time.
        SecretKeySpec secretKey = generateEncryptionKey();

        // Instantiate the decipher
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // Must be the same IV and key derivation as encrypt, or CBC decryption fails or yields
        // wrong bytes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

        // decrypt the message
        byte[] decryptedBytes = cipher.doFinal(originalBytes);
        return decryptedBytes;
    }

    /**
     * Decrypt bytes
     *
     * @param bytesString
     */
    private static byte[] decryptBytes(byte[] bytesString) {
        try {

        // Input is the raw file content written by encryptBytes, which is Base64 without trailing
        // '=' padding, hence the same NO_PADDING flag.
        byte[] cipherBytes = Base64.decode(bytesString, Base64.NO_PADDING);

            return decrypt(cipherBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // null signals any failure; readEncryptedBitmapFromFile checks for it before decoding.
        return null;
    }

    /**
     * Decrypt text
     *
     * @param textString
     */
    public static String decryptText(String textString) {
        try {
            byte[] cipherBytes = Base64.decode(textString, Base64.NO_WRAP);
            // The plaintext is rebuilt with the same CHARSET that encryptText used, so non-ASCII
            // text survives the round trip.
            return new String(decrypt(cipherBytes), CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty string is returned on any failure, indistinguishable from an encrypted empty
        // string.
        return "";
    }

    /**
     * Delete file from given folder
     *
     * @param folderPath
     * @param fileName
     */
    public static void deleteFileIfExists(String folderPath, String fileName) {
        File indexFile = new File(folderPath, fileName);
        if (indexFile.exists())
            indexFile.delete();
    }

    /**
     * Delete folder and its internal files if exists
     *
     * @param folderPathString
     */
    public static void deleteFolderIfExists(String folderPathString) {
        File folderPath = new File(folderPathString);

        if (folderPath.exists()) {
            // The system rm -r runs as a child process. The path goes in as a separate argument,
            // so no shell parses it. Its exit status and output are not checked.
            String[] deleteCmd = {"rm", "-r", folderPath.getAbsolutePath()};
            Runtime runtime = Runtime.getRuntime();
            try {
                Process process = runtime.exec(deleteCmd);
                try {
                    // waitFor blocks the calling thread until rm exits.
                    process.waitFor();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up the stack can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                } finally {
                    // destroy in finally ends the child process if waiting was interrupted.
                    process.destroy();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delete folder and its internal files recursively and return whether it succeeded
     *
     * @param folderPathString
     */
    public static boolean deleteFolderRecursively(String folderPathString) {
        File folderPath = new File(folderPathString);

        if (folderPath.isDirectory()) {
            File[] children = folderPath.listFiles();
            // Children are deleted depth-first; the first failure stops the walk and returns
            // false, leaving the remaining entries in place.
            for (File child : children) {
                boolean success = deleteFolderRecursively(child.getAbsolutePath());
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return folderPath.delete();
    }

    /**
     * Encrypt bytes
     *
     * @param messageBytes
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private static byte[] encrypt(byte[] messageBytes) throws NoSuchAlgorithmException, UnsupportedEncodingException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        // Key derivation and IV match decrypt exactly, which is what lets the pair round-trip.
        SecretKeySpec secret = generateEncryptionKey();

        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(ivBytes));
        // PKCS7 padding always rounds up to the next 16-byte block and adds at least one byte: 20
        // input bytes give 32, and 32 give 48.
        byte[] encryptedBytes = cipher.doFinal(messageBytes);
        return encryptedBytes;
    }

    /**
     * Encrypt bytes
     *
     * @param messageBytes
     */
    private static byte[] encryptBytes(byte[] messageBytes) {
        try {
            // NO_PADDING omits trailing '=' characters, and decryptBytes decodes with the same
            // flag; the resulting ASCII bytes are written straight to a file by
            // saveEncryptedBitmapToFile.
            return Base64.encode(encrypt(messageBytes), Base64.NO_PADDING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result makes saveEncryptedBitmapToFile return without writing anything.
        return null;
    }

    /**
     * Encrypt text
     *
     * @param messageString
     */
    private static String encryptText(String messageString) {

        try {
            // Base64 with NO_WRAP keeps the output on one line. That matters because the file
            // readers join lines without separators, so wrapped output would still decode, but a
            // single line avoids depending on it.
            return Base64.encodeToString(encrypt(messageString.getBytes(CHARSET)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result makes both save helpers return early, so a failed encryption writes no
        // file.
        return null;
    }

    /**
     * Generate encryption key
     *
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private static SecretKeySpec generateEncryptionKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] keyBytes = getEncryptionKeyBytes();
        digest.update(keyBytes, 0, keyBytes.length);
        // Any input length hashes to 32 bytes, so the native string's length does not affect the
        // AES key size.
        byte[] key = digest.digest();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        return secretKeySpec;
    }

    /**
     * Generates bytes of key
     */
    private static byte[] getEncryptionKeyBytes() {
        String packageName = GenericMagDataHolder.getSharedInstance().getPackageName();
        // Package name and ANDROID_ID both come from the GenericMagDataHolder shared instance.
        String androidId = Settings.Secure.getString(GenericMagDataHolder.getSharedInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The package name is split on dots, so "a.b.c" gives parts a, b and c. A name without a
        // dot throws ArrayIndexOutOfBoundsException at packageParts[1], which the public wrappers
        // catch as an ordinary failure.
        String[] packageParts = packageName.split("\\.");
        String part1 = packageParts[0];
        String part2 = packageParts[1];
        String part3;
        // With only two segments, the device ID is used as the third part as well.
        if (packageParts.length > 2)
            part3 = packageParts[2];
        else part3 = androidId;

        // The arguments are passed to native code in the order third part, second part, device ID,
        // first part. Changing that order changes the derived key, so files encrypted earlier no
        // longer decrypt.
        return getEncryptionKey(part3,part2,androidId,part1).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Read bitmap from specified file
     *
     * @param file
     */
    public static Bitmap readEncryptedBitmapFromFile(File file) {
        byte[] bytes = readEncryptedBytesFromFile(file);
        Bitmap bitmap = null;
        if (bytes != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes at a quarter of the width and height: a 2000x1600 JPEG comes
            // back at 500x400, one sixteenth of the pixels.
            options.inSampleSize = 4;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        // null when decryption failed or the bytes are not a decodable image.
        return bitmap;
    }

    /**
     * Read bytes from specified file
     *
     * @param file
     */
    public static byte[] readEncryptedBytesFromFile(File file) {

        // The buffer is sized from file.length(). On API 26 and later it is replaced by
        // Files.readAllBytes; otherwise it is filled by a single read call.
        byte[] bytes = new byte[(int) file.length()];


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                FileInputStream is = new FileInputStream(file);
                try {
                    is.read(bytes);
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            // Read errors are only printed, and the buffer is still passed on; decryptBytes
            // returns null if it cannot decode and decrypt it.
            e.printStackTrace();
        }

        return decryptBytes(bytes);
    }

    /**
     * Read encrypted file from external storage
     *
     * @param localStoragePath
     * @param filename
     */
    public static String readEncryptedFileFromExternalStorage(String localStoragePath, String filename) throws IOException {
        // Unlike the internal-storage variant, read errors propagate as IOException; decryption
        // errors still come back as an empty string.
        return decryptText(readFileFromExternalStorage(localStoragePath, filename));
    }

    /**
     * Read encrypted file from internal storage
     *
     * @param context
     * @param filename
     */
    public static String readEncryptedFileFromInternalStorage(Context context, String filename) {
        String data = "";
        try {
            // A missing file or read error ends in the catch below, so both read and decryption
            // failures give an empty string.
            data = readFileFromInternalStorage(context, filename);
            return decryptText(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void readEncryptedFileFromInternalStorageAsynchronously(Context context, String filename, ReadFileCallback readFileCallback) {
        // Reading and decrypting happen in executeAsynchronously. Its returned string is passed to
        // executeOnCompletion and from there to the callback, which may be null.
        Utils.executeTask(context, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                return readEncryptedFileFromInternalStorage(context, filename);
            }

            @Override
            public void executeOnCompletion(String data) {
                if (readFileCallback != null) {
                    readFileCallback.onReturnData(data);
                }
            }
        });
    }

    /**
     * Read file from external storage
     *
     * @param filepath
     */
    public static String readFileFromExternalStorage(String filepath) throws IOException {
        String data;
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader buffreader = new BufferedReader(new FileReader(filepath));

        try {
            while (true) {
                // readLine strips line terminators and lines are appended with no separator, so
                // multi-line content comes back joined into one line.
                String line = buffreader.readLine();
                if (line == null)  break;
                stringBuilder.append(line);
            }
            data = stringBuilder.toString();
        } finally {
            // Closed in finally so the file handle is released even if a read throws.
            buffreader.close();
        }

        return data;


    }

    /**
     * Read file from external storage
     *
     * @param localStoragePath
     * @param filename
     */
    public static String readFileFromExternalStorage(String localStoragePath, String filename) throws IOException {
        // Folder and file name are joined with the platform separator character; the same joining
        // is used when saving, so both sides address the same file.
        String path = localStoragePath + File.separatorChar + filename;
        return readFileFromExternalStorage(path);
    }

    /**
     * Read file from internal storage
     *
     * @param context
     * @param filename
     */
    private static String readFileFromInternalStorage(Context context, String filename) throws IOException {

        String data = "";
        // openFileInput reads from the app's private files directory and throws
        // FileNotFoundException, an IOException, when the file is absent.
        FileInputStream in = context.openFileInput(filename);

        if (in != null) {
            try {
                // InputStreamReader uses the platform default charset, the same one
                // data.getBytes() uses when saveFileInInternalStorage writes the file.
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                data = sb.toString();
            } finally {
                in.close();
            }
        }

        return data;
    }

    /**
     * Save Bitmap to file
     *
     * @param bitmap
     * @param file
     */
    public static void saveEncryptedBitmapToFile(Bitmap bitmap, File file) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // Images are re-encoded as JPEG at quality 50 before encryption, so detail is reduced
            // and any transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byte[] byteArray = stream.toByteArray();
            byte[] encryptedArray = encryptBytes(byteArray);
            // On encryption failure nothing is written, leaving any previous file untouched.
            if (encryptedArray == null) return;
            // FileOutputStream truncates an existing file, and try-with-resources closes the
            // stream even if the write throws.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bos.write(encryptedArray);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save data in external storage encrypted
     *
     * @param localStoragePath
     * @param filename
     * @param data
     */
    public static void saveEncryptedDataInExternalStorage(String localStoragePath, String filename, String data) {
        // encryptText returns null on failure, and saveFileInExternalStorage ignores null data.
        saveFileInExternalStorage(localStoragePath, filename, encryptText(data));
    }

    public static void saveEncryptedDataInExternalStorageAsynchronously(Context context, String localStoragePath, String filename, String data, SaveFileCallback saveFileCallback) {
        Utils.executeTask(context, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // Encryption and writing happen in executeAsynchronously, which returns null. The
                // completion step ignores that value and notifies the callback even when saving
                // failed, since errors are only printed.
                saveFileInExternalStorage(localStoragePath, filename, encryptText(data));
                return null;
            }

            @Override
            public void executeOnCompletion(String hashResult) {
                if (saveFileCallback != null) {
                    saveFileCallback.onDataSaved();
                }
            }
        });
    }

    /**
     * Save data in private storage encrypted
     *
     * @param context
     * @param filename
     * @param data
     */
    public static void saveEncryptedDataInPrivateStorage(Context context, String filename, String data) {
        saveFileInInternalStorage(context, filename, encryptText(data));
    }

    public static void saveEncryptedDataInPrivateStorageAsynchronously(Context context, String filename, String data, SaveFileCallback saveFileCallback) {
        Utils.executeTask(context, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                // Same pattern as the external variant, but the file goes to the app's private
                // files directory.
                saveFileInInternalStorage(context, filename, encryptText(data));
                return null;
            }

            @Override
            public void executeOnCompletion(String hashResult) {
                if (saveFileCallback != null) {
                    saveFileCallback.onDataSaved();
                }
            }
        });
    }

    /**
     * Save data in external storage
     *
     * @param localStoragePath
     * @param filename
     * @param data
     */
    private static void saveFileInExternalStorage(String localStoragePath, String filename, String data) {
        try {
            // null arrives here when encryptText failed; returning early keeps FileWriter.write
            // from ever receiving it.
            if (data == null) return;
            File folder = new File(localStoragePath);
            if (!folder.exists()) {
                // mkdirs also creates missing parents. Its result is not checked, so a failure
                // surfaces as an IOException from FileWriter below, which is then printed.
                folder.mkdirs();
            }

            String path = localStoragePath + File.separatorChar + filename;
            // FileWriter truncates an existing file and writes with the default charset, which
            // leaves ASCII Base64 text unchanged.
            FileWriter out = new FileWriter(path);
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save data in private storage
     *
     * @param context
     * @param filename
     * @param data
     */
    private static void saveFileInInternalStorage(Context context, String filename, String data) {
        try {

            if (data == null) return;
            FileOutputStream outputStream = null;
            // MODE_PRIVATE replaces any existing file of that name in the app's private files
            // directory.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);

            try {
                outputStream.write(data.getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unzip file with content creating directory with the same name recursively
     *
     * @param zipFile
     * @param targetDirectory
     */
    public static void unZipRecursive(File zipFile, File targetDirectory) {

        Log.d("Unzipping", zipFile.getName());

        // The archive is opened read-only and closed by try-with-resources only after every entry
        // has been processed, including nested archives.
        try ( ZipFile zipfile = new ZipFile(zipFile,ZipFile.OPEN_READ);) {

            // Only the parent is created here; targetDirectory itself appears when the first
            // entry's parent folders are made.
            targetDirectory.getParentFile().mkdirs();
            // The canonical path resolves '..' segments and symbolic links, giving the base that
            // each entry path is checked against.
            String targetPath = targetDirectory.getCanonicalPath();


            Enumeration<? extends ZipEntry> entriesEnum = zipfile.entries();
            while (entriesEnum.hasMoreElements()) {
                ZipEntry entry = entriesEnum.nextElement();
                String entryName = entry.getName();
                File entryFile = new File(targetDirectory, entryName);
                String entryPath = entryFile.getCanonicalPath();
                // Entries whose canonical path leaves targetPath, such as "../x", are skipped. The
                // separator suffix keeps a sibling folder like "target2" from matching the prefix
                // "target".
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    Log.d("Unable to extract entry:", entryName);
                    continue;
                }
                // Parent folders are created for every entry, since an archive may list a file
                // before, or without, its folder entry.
                entryFile.getParentFile().mkdirs();

                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {

                    BufferedInputStream is = null;
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                        is = new BufferedInputStream(zipfile.getInputStream(entry));
                        // 2048-byte copy buffer; the output stream below buffers in the same size.
                        byte[] b = new byte[2048];
                        fos = new FileOutputStream(entryFile);

                        bos = new BufferedOutputStream(fos, b.length);

                        while (true) {
                            int bytesRead = is.read(b, 0, b.length);
                            if (bytesRead == -1) break;
                            bos.write(b, 0, bytesRead);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed entry is logged and skipped so the rest of the archive is still
                        // extracted; a partly written file may remain.
                        Log.d("Unable to extract entry:", entry.getName());
                    } finally {
                        // Closing bos first flushes its buffer into fos before fos is closed;
                        // reversing the order could lose the last bytes.
                        if (bos != null) bos.close();
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    }
                }


                // A nested archive is extracted into a folder named after it without ".zip", so
                // "pages/a.zip" goes to "pages/a". The inner zip file is then deleted.
                if (entryName.endsWith(".zip")) {
                    unZipRecursive(entryFile, new File(entryFile.getPath().substring(0, entryFile.getPath().length() - 4)));
                    boolean ok = entryFile.delete();
                    if (!ok) Log.d("Unzipping", "Could not delete zip");
                }


            }

        } catch (Exception e) {
            // An error opening the archive or resolving paths aborts the whole unzip and is only
            // logged; entries already extracted stay on disk.
            e.printStackTrace();

            Log.d("Failed to successfully unzip:", zipFile.getName());

        }


    }
}
