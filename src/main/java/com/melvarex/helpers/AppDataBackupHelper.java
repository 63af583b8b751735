/*
 * Moves the backup file between local storage and a remote server with Apache Commons Net FTP, and
 * also has one JSch SFTP path. sendFTPRequest passes the cached data file, the host and the
 * credentials to an AsyncTask, which connects, logs in, uploads in binary mode and logs the
 * result. uploadFile and downloadSingleFile work on an FTPClient the caller has already connected
 * and logged in. connnectingWithFTP and UploadFile open their own connection and close it through
 * closeFtp.
 */
package com.melvarex.helpers;

import android.os.AsyncTask;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Log;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class AppDataBackupHelper {
    private static final int ACTIVITY_RESULT_FROM_ACCOUNT_SELECTION = 510;
    String FTPHost = "ftp.backup.example";
    // The credentials are settings, not part of the code.
    String user = System.getProperty("kiosk.ftp.user");
    /**
     * Both values are read once, when the object is built; System.getProperty yields null for an
     * absent property, and that null reaches the FTP login unchanged.
     */
    String pass = System.getProperty("kiosk.ftp.password");
    final int PORT = 21;

    /**
     * Used twice: as the last segment of the local cache path and as the remote name the upload
     * stores under.
     */
    String filename = "data.json";


    public AppDataBackupHelper() {

    }

    private void sendSFTPRequest() {
        JSch jsch = new JSch();
        Session session = null;
        try {
            session = jsch.getSession("username", "sftp.host.example", 22);
            Properties config = new Properties();
            // With strict checking on, JSch refuses a host whose key is not already known and
            // raises JSchException.
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            session.setPassword(System.getProperty("kiosk.sftp.password"));
            session.connect();

            Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftpChannel = (ChannelSftp) channel;
            // The channel is closed right after the transfer, while the session is closed in the
            // finally block, so it is released even when connect or put throws.
            sftpChannel.put("/storage/0/myfile.txt", "/var/www/remote/myfile.txt");
            Boolean fileTransferred = true;
            channel.disconnect();
        } catch (JSchException e) {
            e.printStackTrace();
        } catch (SftpException e) {
            e.printStackTrace();
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    public void connnectingWithFTP(final String hostAdd, final String userName, String password) {

        FTPClient ftp = new FTPClient();
        try {
            int time = 10 * 1000;
            ftp.setConnectTimeout(time);

            ftp.connect(InetAddress.getByName(hostAdd));
            boolean isFTPConnected = ftp.login(userName, password);
            Log.e("isFTPConnected", String.valueOf(isFTPConnected));

            // This reply belongs to the login just sent, so the listing runs only after a
            // successful login.
            int reply = ftp.getReplyCode();
            if (FTPReply.isPositiveCompletion(reply)) {

                ftp.setFileType(FTPClient.ASCII_FILE_TYPE);
                // Switches to passive mode before listFiles opens its data connection, so the
                // client dials out for the listing.
                ftp.enterLocalPassiveMode();

                Log.e("Size", String.valueOf(ftp.listFiles().length));

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeFtp(ftp);
        }
    }

    /**
     * Returns at once when not connected; logout and disconnect sit in separate try blocks so a
     * failed logout still lets the socket close.
     */
    private static void closeFtp(FTPClient ftp) {
        if (!ftp.isConnected()) {
            return;
        }
        try {
            ftp.logout();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            ftp.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean downloadSingleFile(FTPClient ftpClient,
                                      String remoteFilePath, File savePath) {
        File downloadFile = savePath;
        File parentDir = downloadFile.getParentFile();

        // mkdir creates one level only; if the grandparent is also missing, the parent stays
        // absent, FileOutputStream throws and the method returns false.
        if (!parentDir.exists()) {
            parentDir.mkdir();
        }

        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));

            // Binary mode keeps the bytes unchanged; the finally block still closes the stream
            // before the caller receives retrieveFile's result.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            return ftpClient.retrieveFile(remoteFilePath, outputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }


    /**
     * Parameter order matters: UploadFile reads index 0 as the local path, 1 as the host, 2 as the
     * user and 3 as the password.
     */
    public void sendFTPRequest() {
        UploadFile uploadFile = new UploadFile();
        String path = AppParameters.CACHE_FILES_PATH + File.separatorChar + filename;
        uploadFile.execute(path,FTPHost, user, pass);
    }


    /**
     * Stores the file under fileName on a session the caller opened and logged into; the result is
     * only logged and the connection stays open for the caller.
     */
    public void uploadFile(FTPClient ftp, File file, String fileName) {


        FileInputStream ftpClient = null;
        try {
            ftpClient = new FileInputStream(file);

            boolean status = ftp.storeFile(fileName, ftpClient);
            Log.e("Status", String.valueOf(status));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ftpClient != null) {
                try {
                    ftpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private class UploadFile extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            FTPClient ftp = new FTPClient();
            FileInputStream input = null;
            try {
                ftp.connect(params[1], 21);
                ftp.login(params[2], params[3]);
                ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
                input = new FileInputStream(new File(params[0]));
                // The finally block closes the local stream and the FTP session before this value
                // reaches onPostExecute on the main thread.
                return ftp.storeFile(filename, input);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                closeFtp(ftp);
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (res) {
                Log.e("File Sent", "Success");
            } else {
                Log.e("File Sent", "Error");
            }
        }
    }
}
