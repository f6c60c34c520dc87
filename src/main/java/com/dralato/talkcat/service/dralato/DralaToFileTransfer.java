/*
 * Receives and sends voice clips and answers IFileTransfer binder calls. Incoming clips come as
 * XMPP file-transfer requests, handled by resFile, or over a relay socket opened by startSocket.
 * Both paths place the file in the audio record directory through resolveAudioFile and then call
 * saveData. saveData writes a message row and, by the per-friend kaiguan switch set by open and
 * close, either passes the path and row id to every registered IFileTransferListener or posts a
 * notification. Outgoing clips go by XMPP in sendAudio, or by upload plus SMS in updateAudio, and
 * network work runs on new threads.
 */
package com.dralato.talkcat.service.dralato;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.util.Log;

import com.dralato.android.upload.FileUpload;
import com.dralato.android.util.AppConfig;
import com.dralato.talkcat.BeemService;
import com.dralato.talkcat.ui.PhoneVoiceActivity;
import com.dralato.talkcat.utils.DralaToEnvironmentShare;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class DralaToFileTransfer
extends IFileTransfer.Stub {
    private static final String TAG = "DralaToFileTransfer";
    private Connection connection;
    private FileTransferManager fileTransfer;
    /**
     * Keyed by each listener's binder: registering the same one twice leaves one entry, and a
     * listener whose process dies is dropped without a removeListener call.
     */
    private final RemoteCallbackList<IFileTransferListener> fileComeListener = new RemoteCallbackList<IFileTransferListener>();
    /**
     * Maps the bare friend id (the text before "@") to its notification id, which is that id's
     * hashCode; sendNotification fills it and open reads it to cancel.
     */
    private Map<String, Integer> notificationIds = new HashMap<String, Integer>();
    private DralaToDatabaseHelp dralatoDBHelp;
    /**
     * Per-friend switch. True sends received audio to the listeners; false or absent posts a
     * notification instead. saveData looks entries up by the text before "@".
     */
    private Map<String, Boolean> kaiguan;
    private NotificationManager notificationMgr;
    private OutgoingFileTransfer outgoing;
    private final BeemService mService;
    /**
     * Full id of the logged-in user, read once in the constructor; saveData and startSocket call
     * contains on it, so the connection must have a user by then.
     */
    private String userId;

    public DralaToFileTransfer(Connection mConnection, BeemService c, DralaToDatabaseHelp help) {
        this.kaiguan = new HashMap<String,Boolean>();
        this.connection = mConnection;
        this.dralatoDBHelp = help;
        this.mService = c;
        this.notificationMgr = (NotificationManager)this.mService.getSystemService(Context.NOTIFICATION_SERVICE);
        this.userId = this.connection.getUser();
        // One manager per connection; the listener below hands every incoming request to resFile,
        // which does the slow work on a new thread.
        this.fileTransfer = new FileTransferManager(this.connection);
        this.fileTransfer.addFileTransferListener(new FileTransferListener(){

            public void fileTransferRequest(FileTransferRequest request) {
                DralaToFileTransfer.this.resFile(request);
            }
        });
    }

    /**
     * The target path is resolved before accept is called, so a name that leaves the audio
     * directory ends the thread with the request neither accepted nor rejected.
     */
    private void resFile(final FileTransferRequest request) {
        new Thread(){

            public void run() {
                File downLoadFile;
                try {
                    downLoadFile = DralaToFileTransfer.resolveAudioFile(request.getFileName());
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // recieveFile starts writing into downLoadFile and returns before the bytes have
                // arrived, which is why the loop below polls isDone.
                IncomingFileTransfer incoming = request.accept();
                String jid = request.getRequestor();
                try {
                    incoming.recieveFile(downLoadFile);
                    // Polls every 300 ms until the transfer is done. An interrupt is swallowed and
                    // polling continues. Only a complete file is saved; a failed, cancelled or
                    // refused transfer is not.
                    while (!incoming.isDone()) {
                        try {
                            Thread.sleep(300);
                            continue;
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (incoming.getStatus().equals(FileTransfer.Status.complete)) {
                        DralaToFileTransfer.this.saveData(jid, downLoadFile);
                    }
                }
                catch (XMPPException e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Only the text before "@" of user_id is kept, e.g. "1234@host" becomes "1234", and user_id
     * must not be null. The upload and SMS run on a new thread, but the outgoing row is written at
     * once, so it exists even when the upload fails.
     */
    @Override
    public void updateAudio(final String audioPath, final String friendName, final String friendPhoneNo, final String user_id) throws RemoteException {
        String f_id = user_id;
        if (user_id.contains("@")) {
            f_id = f_id.substring(0, f_id.indexOf("@"));
        }
        final String user_id2 = f_id;
        File audio = new File(audioPath);
        new Thread(){

            public void run() {
                try {
                    DralaToFileTransfer.this.updateFile(audioPath, friendPhoneNo, friendName, user_id2);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // Outgoing rows use from 1 and type 2; the receive path in saveData uses 2 and 4.
        this.saveMessage(this.getMessageText(1, audio.getAbsolutePath(), 2), f_id, friendName);
    }

    /**
     * Sends the file with a "jid" form field to the configured upload_url and texts the
     * "sms_content" value of the response to phoneNumber. An IOException from the upload skips the
     * SMS; the thread in updateAudio only prints it.
     */
    void updateFile(String fileUrl, final String phoneNumber, String friendName, final String user_id) throws IOException {
        String upload_url = AppConfig.cfg.get("upload_url");
        HashMap<String, String> params = new HashMap<String, String>();
        File file = new File(fileUrl);
        String fileName = file.getName();
        params.put("jid", user_id);
        FileUpload fu = new FileUpload(upload_url);
        final String smsContent = fu.upload(file, params).get("sms_content");
        sendAudioMessage(phoneNumber, user_id, friendName, fileName, smsContent);

    }

	private void sendAudioMessage(final String phoneNumber, final String user_id, String friendName,
			final String fileName, final String smsContent) {
        PendingIntent pIntent = PendingIntent.getBroadcast(mService, 0, new Intent(), 0);
        SmsManager smsManager = SmsManager.getDefault();
        AppConfig.cfg.get("sms_content");
        try {
            URLEncoder.encode(friendName, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // divideMessage splits a text too long for one SMS into parts, each sent as its own
        // message; e.g. a 200-character GSM text yields two parts.
        List<String> mesTexts = smsManager.divideMessage(smsContent);
        for (int i = 0; i < mesTexts.size(); ++i) {
            smsManager.sendTextMessage(phoneNumber, null, mesTexts.get(i), pIntent, null);
        }
	}

    /**
     * Trims both ids to the text before "@", writes the incoming row with from 2 and type 4, and
     * hands the row id to listeners. E.g. jid "friend@host/res" gives f_id "friend", also the
     * kaiguan key.
     */
    private synchronized void saveData(String jid, File downLoadFile) {
        String f_id = jid;
        if (jid.contains("@")) {
            f_id = f_id.substring(0, f_id.indexOf("@"));
        }
        String tempUserId = this.userId;
        if (this.userId.contains("@")) {
            tempUserId = tempUserId.substring(0, tempUserId.indexOf("@"));
        }
        long id = this.saveMessage(this.getMessageText(2, downLoadFile.getAbsolutePath(), 4), tempUserId, f_id);
        // A friend never seen by open or close gets false stored, so the first clip from them
        // raises a notification.
        if (!this.kaiguan.containsKey(f_id)) {
            this.kaiguan.put(f_id, false);
        }
        if (this.kaiguan.get(f_id)) {
            // Broadcasts cannot be nested, so this method is synchronized: XMPP transfers and
            // startSocket call it from threads of their own.
            int i = this.fileComeListener.beginBroadcast();
            // beginBroadcast returns the listener count; a RemoteException from one listener is
            // printed and the rest are still called.
            for (int j = 0; j < i; ++j) {
                IFileTransferListener listener = this.fileComeListener.getBroadcastItem(j);
                try {
                    listener.audioRevDone(downLoadFile.getAbsolutePath(), id);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            this.fileComeListener.finishBroadcast();
        } else {
            this.sendNotification(f_id);
        }
        Log.i(TAG, "saveData      \u6267\u884c\u7ed3\u675f");
    }

    /**
     * Stores the key exactly as given. saveData only sees entries whose key is the id before "@".
     */
    @Override
    public synchronized void close(String noServerFriendJid) throws RemoteException {
        this.kaiguan.put(noServerFriendJid, false);
    }

    /**
     * Turns the friend's switch on and removes any notification already posted for them; e.g.
     * open("friend@host") cancels the notification stored under "friend".
     */
    @Override
    public synchronized void open(String noServerFriendJid) throws RemoteException {
        this.kaiguan.put(noServerFriendJid, true);
        String key = noServerFriendJid;
        if (key.contains("@")) {
            key = key.substring(0, key.indexOf("@"));
        }
        if (this.notificationIds.containsKey(key)) {
            this.notificationMgr.cancel(this.notificationIds.get(key));
        }
    }

    /**
     * Each call replaces outgoing, so the field only ever holds the latest transfer; each call
     * sends through its own transfer.
     */
    @Override
    public void sendAudio(final String fileUrl, final String fullJid) throws RemoteException {
        new Thread(){

            public void run() {
                OutgoingFileTransfer outgoing = DralaToFileTransfer.this.outgoing = DralaToFileTransfer.this.fileTransfer.createOutgoingFileTransfer(fullJid);
                File file = new File(fileUrl);
                try {
                    // An XMPPException from sendFile is only printed; sendAudio has already
                    // returned, so the caller is not told.
                    outgoing.sendFile(file, "send file");
                    String f_id = fullJid;
                    if (fullJid.contains("@")) {
                        f_id.substring(0, fullJid.lastIndexOf("@"));
                    }
                    String tempUserId = DralaToFileTransfer.this.userId;
                    if (DralaToFileTransfer.this.userId.contains("@")) {
                        tempUserId.substring(0, DralaToFileTransfer.this.userId.indexOf("@"));
                    }
                }
                catch (XMPPException e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    @Override
    public void addListener(IFileTransferListener listener) throws RemoteException {
        this.fileComeListener.register(listener);
    }

    @Override
    public void removeListener(IFileTransferListener listener) throws RemoteException {
        this.fileComeListener.unregister(listener);
    }

    private MessageText getMessageText(int from, String msgBody, int messageType) {
        MessageText msg = new MessageText();
        msg.setFrom(from);
        msg.setMessage(msgBody);
        msg.setTimestamp(new Date());
        msg.setMessageType(messageType);
        return msg;
    }

    /**
     * Joins the name onto the audio record directory and throws IOException unless its canonical
     * path stays inside it. E.g. with directory /sdcard/rec, "../a.amr" resolves to /sdcard/a.amr
     * and is rejected, while "a.amr" gives /sdcard/rec/a.amr.
     */
    private static File resolveAudioFile(String name) throws IOException {
        File dir = DralaToEnvironmentShare.getAudioRecordDir();
        File file = new File(dir.getAbsolutePath() + "/" + name);
        String base = dir.getCanonicalPath();
        // The separator is added before the prefix test so a sibling such as /sdcard/recx does not
        // pass as being under /sdcard/rec.
        if (!file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private long saveMessage(MessageText msg, String userJid, String friendJid) {
        return this.dralatoDBHelp.writeMessage(msg, userJid, friendJid);
    }

    /**
     * Drops any "/" resource first. The URI and the lanpotalk_fid extra keep the part after "@";
     * the chat intent, title and notification id use only the part before it, e.g.
     * "friend@host/res" gives "xmpp:friend@host" and "friend".
     */
    private void sendNotification(String fid) {
        if (fid.contains("/")) {
            fid = fid.substring(0, fid.indexOf("/"));
        }
        Notification notifi = new Notification(android.R.drawable.stat_notify_chat, "\u4f60\u6709\u4e00\u6761\u8bed\u97f3\u6d88\u606f", System.currentTimeMillis());
        notifi.flags = Notification.FLAG_AUTO_CANCEL;
        Uri u = Uri.parse("xmpp:" + fid);
        Intent intent = PhoneVoiceActivity.chatIntent(this.mService, fid.contains("@") ? fid.substring(0, fid.indexOf("@")) : fid);
        intent.putExtra("iffrombeemchatmanager", true);
        intent.putExtra("lanpotalk_fid", fid);
        intent.setData(u);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All requests use code 0, but each friend's intent has its own xmpp: data URI, so each
        // gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on later clips.
        PendingIntent contentIntent = PendingIntent.getActivity(this.mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (fid.contains("@")) {
            fid = fid.substring(0, fid.indexOf("@"));
        }
        notifi.setLatestEventInfo(this.mService, "\u4f60\u6709\u4e00\u6761\u6765\u81ea" + fid + "\u7684\u8bed\u97f3\u6d88\u606f", "\u4f60\u6709\u4e00\u6761\u6765\u81ea" + fid + "\u7684\u8bed\u97f3\u6d88\u606f", contentIntent);
        // The id is made once per friend and reused, so a new clip replaces that friend's shown
        // notification instead of adding another.
        if (!this.notificationIds.containsKey(fid)) {
            this.notificationIds.put(fid, fid.hashCode());
        }
        this.notificationMgr.notify(this.notificationIds.get(fid), notifi);
    }

    /**
     * Connects to the relay host and port from AppConfig, sends its own id and fid as modified-UTF
     * strings, then receives files until the server ends the session. Each file is acknowledged
     * and passed to saveData with fid as the sender.
     */
    public void startSocket(final String fid) {
        Log.i(TAG, "startSocket    \u5f00\u59cb\u6267\u884c");
        new Thread(){

            public void run() {
                Log.i(TAG, "startSocket(Thread)     \u5f00\u59cb\u6267\u884c");
                // Closing the socket at the end, or on an IOException, closes its streams too.
                try (Socket s = new Socket(AppConfig.cfg.get("relay_server", "203.0.113.10"), AppConfig.cfg.getInt("relay_port", 9654))) {
                    DataOutputStream os = new DataOutputStream(s.getOutputStream());
                    InputStream is = s.getInputStream();
                    DataInputStream dis = new DataInputStream(is);
                    String tempUserId = DralaToFileTransfer.this.userId;
                    if (tempUserId.contains("/")) {
                        tempUserId = tempUserId.substring(0, tempUserId.lastIndexOf("/"));
                    }
                    Log.i("sssssssss", tempUserId);
                    os.writeUTF(tempUserId);
                    os.writeUTF(fid);
                    // Each file arrives as name, size and bytes; it is acknowledged with 9, and 11 ends the transfer
                    do {
                        File file;
                        String name = dis.readUTF();
                        // The name is checked before the size is read; a rejected name throws
                        // IOException and ends the whole session.
                        file = DralaToFileTransfer.resolveAudioFile(name);
                        long fileSize = dis.readLong();
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        int count = 0;
                        long amountWritten = 0;
                        byte[] buffer = new byte[8192];
                        try {
                            // Each chunk is written at the top of the next pass, before the size
                            // check. E.g. fileSize 20000 reads 8192, 8192 and 3616 bytes; on the
                            // fourth pass the 3616 are written, amountWritten equals 20000 and the
                            // loop breaks. A fileSize of 0 writes nothing.
                            while (count != -1) {
                                bos.write(buffer, 0, count);
                                try {
                                    Thread.sleep(30);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (amountWritten == fileSize) break;
                                count = dis.read(buffer);
                                amountWritten += count;
                            }
                            // A stream that ends before fileSize bytes is a broken transfer: the
                            // file is neither acknowledged nor saved.
                            if (amountWritten != fileSize) throw new EOFException();
                        }
                        finally {
                            bos.close();
                        }
                        // The acknowledgement is sent only after the whole file is on disk and the
                        // stream is closed, and before saveData runs.
                        os.write(9);
                        os.flush();
						// Holding the kaiguan lock serializes saveData calls made from this
						// thread.
						synchronized (DralaToFileTransfer.this.kaiguan) {
							DralaToFileTransfer.this.saveData(fid, file);
						}
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (dis.read() != 11);
                }
                catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "startSocket(Thread)     \u6267\u884c\u7ed3\u675f");
            }

        }.start();
        Log.i(TAG, "startSocket    \u6267\u884c\u7ed3\u675f");
    }
}
