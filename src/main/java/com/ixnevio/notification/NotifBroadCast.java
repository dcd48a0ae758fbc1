/*
 * Receives two broadcasts: boot completion, which re-arms the stored push records, and a custom
 * action fired by those alarms, which posts a notification unless the app is in the foreground.
 * Stored records come from SharePreferenceUtl as a map whose keys are millisecond times as strings
 * and whose values are the message texts. setAlarmTime walks these records and hands each one to
 * putAlarmM. putAlarmM either posts at once for a past time or registers a daily repeating alarm
 * that carries the title, content and time key. When that alarm fires, onReceive posts the
 * notification and removes its time key; sendNotification builds it differently by API level.
 */
package com.ixnevio.notification;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixnevio.gamecenter.ResourceUtils;

import java.util.List;
import java.util.Map;

public class NotifBroadCast extends BroadcastReceiver {
	/**
	 * Each alarm PendingIntent takes the next code. Every alarm intent has the same action, and
	 * extras are ignored when PendingIntents are matched, so a shared code would make a new alarm
	 * replace the previous one. The counter restarts at 1 whenever the process starts.
	 */
	private static int alarmRequestCode = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Basic", "onReceive");
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("Basic", "NotifBroadCast ACTION_BOOT_COMPLETED");
			setAlarmTime(context);
		} else if (action.equals("com.ixnevio.notification")) {
			Log.d("Basic", "NotifBroadCast onReceive:"
					+ intent.getStringExtra("title") + ":"
					+ intent.getStringExtra("content"));
			// This returns before the removeKey below, so the record for this time key stays
			// stored when the app is showing.
			if (isTopActivity(context)) {
				Log.d("Basic", "NotifBroadCast isTopActivity exit");
				return;
			}
			sendNotification(context, intent.getStringExtra("title"),
					intent.getStringExtra("content"));
			// The time extra is the same string key that putAlarmM wrote from the record's map
			// key.
			SharePreferenceUtl.removeKey(context, intent.getStringExtra("time"));
		}
	}

	public final static String PATH_ACTIVITY = "com.ixnevio.gamecenter.GameCenterActivity";

	//从记录表读取所有的推送然后设定定时器
	private void setAlarmTime(Context context) {
		// Keys must parse as long milliseconds for Long.valueOf below, and each value is cast to
		// String as the notification text.
		Map<String, ?> params = SharePreferenceUtl.getKeyValues(context);
		Log.d("Basic", "NotifBroadCast map:" + params);
		for (String time : params.keySet()) {
			Log.d("Basic", "key:" + time);
			Log.d("Basic", "content:" + params.get(time));
			putAlarmM(context, (String) params.get(time), Long.valueOf(time));
		}
		Log.d("Basic", "NotifBroadCast clear");
		// Clearing runs only after every record has been turned into an alarm or an immediate
		// post.
		SharePreferenceUtl.clear(context);
	}

	/**
	 * 发送通知栏消息
	 * 
	 * @param context
	 * @param title
	 *            主标题
	 * @param content
	 *            内容
	 */
	@SuppressLint("NewApi")
	private void sendNotification_old(Context context,
			String title, String content) {
		Log.d("Basic", "zhang");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context.getPackageName(), PATH_ACTIVITY));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with an equal intent makes every call get the same PendingIntent.
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, 0);

		Log.d("Basic", "NotifBroadCast sendNotification:" + title + ":"+ content);
		//创建builder对象
		Notification.Builder builder = new Notification.Builder(context);
		//设置头部标题
		builder.setContentTitle(title);
		//设置内容
		builder.setContentText(content);
		//设置通知被点击后让其消失
		builder.setAutoCancel(true);
		//设置通知的优先级
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		//设置点击通知栏中跳转的意图
		builder.setContentIntent(pendingIntent);
		//使用默认的声音、振动和灯光
		builder.setDefaults(Notification.DEFAULT_ALL);
		//设置通知小icon角标
		//设置通知大icon
		builder.setSmallIcon(ResourceUtils.getDrawableId(context, "push_icon"));
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ResourceUtils.getDrawableId(context, "push_icon2")));
		builder.setGroup("sgz2017");
		//创建对象
		Notification notification = builder.build();
		//获取通知管理器
		NotificationManager manager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d("Basic", "zhagnfausd");
		// Casting the current millis to int keeps only its low 32 bits as the notification id.
		manager.notify(((int)System.currentTimeMillis()), notification);
	}
	
	//推送时间已过则立即发送通知，否则设定每天重复的定时器
	private void putAlarmM(Context context, String content, long time) {
		Log.d("Basic", "NotifBroadCast putAlarmM:" + content + " " + time);
		// If a stored time is 5000 ms before now, the record is posted immediately with app_name
		// as its title, and no alarm is set for it.
		if (System.currentTimeMillis() > time) { // 当前时间超过游戏推送时间
			Log.d("Basic", "System.currentTimeMillis() > time");
			Log.d("Basic",
					"R.string.ixnevio_app_name:"
							+ context.getString(ResourceUtils.getStringId(context, "app_name")));
			sendNotification(context,
					context.getString(ResourceUtils.getStringId(context, "app_name")),
					content);
		} else { // 定时推送
			Log.d("Basic", "AlarmManager am = (AlarmManager) context");
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent();
			intent.setAction("com.ixnevio.notification"); // 定时发出这个广播
			intent.putExtra(
					"title",
					context.getString(ResourceUtils.getStringId(context, "app_name")));// 游戏名称
			intent.putExtra("content", content);
			// onReceive later passes this string to removeKey to delete the record that fired.
			intent.putExtra("time", String.valueOf(time)); // 推送记录的键
			PendingIntent pi = PendingIntent.getBroadcast(context,
					alarmRequestCode++, intent, 0);
			Log.d("Basic", "am.set(AlarmManager.RTC_WAKEUP, time, pi);");
			// The first firing happens at the stored time and then repeats every 24 hours. Each
			// firing delivers the same extras to onReceive.
			am.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pi);
		}
	}

	/**
	 * 判断程序是否在前台运行
	 */
	protected static boolean isTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getApplicationInfo().packageName;
		// 5.0 起 getRunningTasks 只返回本应用的任务，改看本进程是否在前台
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Only the entry whose process name equals the package name is checked, and the method
			// returns on the first match.
			for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
				if (packageName.equals(process.processName)) {
					// Only IMPORTANCE_FOREGROUND counts as being on top, so visible or background
					// states return false.
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
			return false;
		}
		// Before Lollipop, the code asks for only the single most recent task and compares the
		// package of that task's top activity.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
		if (runningTaskInfos.size() > 0) {
			Log.d("Basic", "--"
					+ packageName
					+ "-------------包名-----------"
					+ runningTaskInfos.get(0).topActivity
					.getPackageName());
			// 手机界面是游戏界面
			if (packageName.equals(runningTaskInfos.get(0).topActivity
					.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressLint("NewApi")
	private void sendNotification(Context ctx, String title, String content) {
		// 获取通知管理器
		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 点击通知后启动GameCenterActivity
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(ctx.getPackageName(), PATH_ACTIVITY));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with an equal intent means every notification shares one PendingIntent
		// that opens GameCenterActivity in a new task.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);
		Log.d("Basic", "NotifBroadCast sendNotification:" + title + ":"
				+ content);

		Notification notification;
		// Android 8.0 及以上需要通知渠道
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "My Notifications";
			String description = "Channel description";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Every post calls createNotificationChannel with id "10001". Repeating the call with
			// the same id does not create a second channel.
			NotificationChannel channel = new NotificationChannel("10001", name, importance);
			channel.setDescription(description);
			channel.setLightColor(Color.RED);
			manager.createNotificationChannel(channel);
			Notification.Builder builder = new Notification.Builder(ctx, "10001");
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setSmallIcon(ResourceUtils.getDrawableId(ctx, "push_icon"));
			builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), ResourceUtils.getDrawableId(ctx, "push_icon2")));
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(pi);
			notification = builder.build();
			// The id comes from the low 32 bits of the current millis, so each post normally gets
			// a new id. A second post within the same millisecond would replace the first.
			manager.notify((int) System.currentTimeMillis(), notification);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			// Like the 8.0 branch, this builder sets no auto-cancel and no defaults, so tapping
			// the notification does not dismiss it.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setSmallIcon(ResourceUtils.getDrawableId(ctx, "push_icon"));
			builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), ResourceUtils.getDrawableId(ctx, "push_icon2")));
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(pi);
			notification = builder.build();
			manager.notify((int) System.currentTimeMillis(), notification);
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setSmallIcon(ResourceUtils.getDrawableId(ctx, "push_icon"));
			builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), ResourceUtils.getDrawableId(ctx, "push_icon2")));
			// Only the pre-7.0 path uses an InboxStyle that repeats the title and adds the content
			// as a line. It also sets auto-cancel and the default sound, vibration and lights.
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			style.setBigContentTitle(title).addLine(content);
			builder.setStyle(style);
			builder.setAutoCancel(true);
			builder.setContentIntent(pi);
			builder.setDefaults(Notification.DEFAULT_ALL);
			notification = builder.build();
			manager.notify((int) System.currentTimeMillis(), notification);

		}
	}
}
