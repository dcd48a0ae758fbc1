/*
 * Registers a user name with a UDP push server and turns the messages it sends into notifications.
 * An intent with CMD START calls start(), which closes any earlier socket and hands a new one to a
 * worker thread. That thread sends the registration, then blocks in receive and passes each MSG
 * payload to showNotification. Closing the socket in stop() ends that thread, so start() and
 * stop() are synchronized around the shared socket field.
 */
package com.ixnevio.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.ixnevio.gamecenter.ResourceUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP推送：向推送服务器登记用户名（"REG <userName>"），然后一直收包，
 * 每个"MSG <content>"显示为一条通知，点击打开path_activity。
 */
public class OnlineService extends Service {
    private static final String TAG = "OnlineService";
    private static final String CHANNEL_ID = "ixnevio_push";
    private DatagramSocket socket;
    private int notifyId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "START".equals(intent.getStringExtra("CMD"))) {
            start(intent.getStringExtra("serverIp"), intent.getStringExtra("serverPort"),
                    intent.getStringExtra("userName"), intent.getStringExtra("path_activity"));
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so the registration is redone.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private synchronized void stop() {
        if (socket != null) {
            // A thread blocked in receive on this socket then gets a SocketException, which its
            // catch logs as the push stopping.
            socket.close();
            socket = null;
        }
    }

    // 重新登记：关掉旧的socket（旧线程随之结束），用新的socket登记并收包
    private synchronized void start(final String serverIp, final String serverPort,
                                    final String userName, final String pathActivity) {
        stop();
        final DatagramSocket udp;
        try {
            udp = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "socket: " + e);
            // The old socket is already closed at this point, so a failed creation leaves no push
            // running.
            return;
        }
        socket = udp;
        // The thread uses its own udp reference rather than the field, so a later start() that
        // replaces the field cannot redirect an older thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] reg = ("REG " + userName).getBytes("UTF-8");
                    udp.send(new DatagramPacket(reg, reg.length,
                            InetAddress.getByName(serverIp), Integer.parseInt(serverPort)));
                    byte[] buf = new byte[4096];
                    while (!udp.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        udp.receive(packet);
                        // Decoding only up to the packet's length keeps bytes left over from a
                        // longer earlier packet out of the text. Datagrams over 4096 bytes are cut
                        // to fit the buffer.
                        String msg = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        Log.d(TAG, "receive: " + msg);
                        if (msg.startsWith("MSG ")) {
                            // For "MSG hello" the notification text is "hello"; anything without
                            // that prefix is only logged.
                            showNotification(msg.substring(4), pathActivity);
                        }
                    }
                } catch (IOException | NumberFormatException e) {
                    Log.d(TAG, "push stopped: " + e);
                }
            }
        }).start();
    }

    private void showNotification(String content, String pathActivity) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), pathActivity));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        String title = getString(ResourceUtils.getStringId(this, "app_name"));

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(ResourceUtils.getDrawableId(this, "push_icon"));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentIntent(pi);
        // Ids count up from 1, so each message gets its own notification instead of replacing the
        // previous one.
        manager.notify(notifyId++, builder.build());
    }
}
