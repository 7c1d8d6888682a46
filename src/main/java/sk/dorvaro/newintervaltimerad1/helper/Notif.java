package sk.dorvaro.newintervaltimerad1.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import sk.dorvaro.newintervaltimerad1.ExerciseActivity;
import sk.dorvaro.newintervaltimerad1.R;

public class Notif
{
	/**
	 * Show and clear share this id. As an ongoing notification it cannot be swiped away, only
	 * cancelled or clicked.
	 */
	public static final int notificationID = 49767091;
	public static final int reqCode = 2345608;

	public static void showPersistentNofitication(Context context)
	{
		// Clicking the notification brings the running exercise back to front
		Intent resultIntent = new Intent(context, ExerciseActivity.class);
		
		// SINGLE_TOP reuses the exercise activity if it is already on top instead of stacking
		// another copy.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// With the fixed reqCode and FLAG_UPDATE_CURRENT, repeated calls update one pending intent
		// rather than creating more.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, reqCode, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Building the Statusbar icon and the actual notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.still_running)).setAutoCancel(true)
				.setContentIntent(resultPendingIntent).setOngoing(true);
		
		// Get an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Display the notification
		mNotifyMgr.notify(notificationID, mBuilder.build());
	}

	public static void clearNotification(Context context)
	{
		// Get an instance of the NotificationManager service
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Remove the notification
		mNotifyMgr.cancel(notificationID);
	}

}
