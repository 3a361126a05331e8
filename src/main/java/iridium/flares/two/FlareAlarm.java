package iridium.flares.two;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

//=============================================================================
//	Class definition
//=============================================================================
public class FlareAlarm extends BroadcastReceiver
{
	/**
	 * Alarm message when the next flare occurs in 5 minutes or more
	 */
	public static final String ALARM_MESSAGE_FIVE = "Iridium flare in five minutes!";

	/**
	 * Alarm message when the next flare occurs in less than 5 minutes 
	 */
	public static final String ALARM_MESSAGE_LESS = "Iridium flare in less than five minutes!";

    /**
     * Alarm manager instance that is used to set alarms
     */
	private static AlarmManager alarmManager = null;

//=============================================================================
//	Override methods from BroadcastReceiver
//=============================================================================
	/**
	 * Called when a message is received or when an alarm is triggered
	 * @param context a {@link Context} object
	 * @param intent an {@link Intent} object
	 */
	public void onReceive(Context context, Intent intent)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		// Any action other than BOOT_COMPLETED counts as a flare alarm, including the broadcasts
		// this receiver schedules for itself.
		boolean isOnReboot = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
		boolean isOnFlareAlarm = ! isOnReboot;

		// Show the notification associated to the intent
		if (isOnFlareAlarm)
			showAlarmNotification(context, intent);

		// Remove alarm in storage if corresponding to a past flare
		removePastAlarms(context);
		
		// If event received is a boot completed, we must set any stored alarm
		if (isOnReboot)
			setAlarmsFromStorage(context);

		Global.log("<-  " + Global.getCurrentMethod());

		return;
	}

    
//=============================================================================
//	Alarm manager related methods
//=============================================================================
    /**
     * Delete any alarms in storage that corresponds to a past flare.  
     * @param context A {@link Context} instance
     */
	public static void removePastAlarms(Context context)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		
        // Epoch milliseconds, written into the where clause as a number and compared directly
        // against the dateTime column.
        long now = (new Date()).getTime();
        
        String[] columns = 	{
								"_id", 
								"dateTime"
							};

		String whereClause = 	"flareAtCenterId is not NULL and " +
								"dateTime < " + now; 

    	Cursor cursor = context
    						.getContentResolver()
    						.query(	Flare.CONTENT_URI, 
    								columns, 
    								whereClause, 
    								null, 
    								null);

		// A null cursor or an empty result removes nothing.
		if (cursor != null && cursor.moveToFirst())
		{
		    int alarmId;
		    do
		    {
		    	// Column 0 is "_id" from the columns array, so each delete targets that flare's
		    	// own row URI.
		    	alarmId = cursor.getInt(0);
		        removeAlarm(context, ContentUris.withAppendedId(Flare.CONTENT_URI, alarmId));
		    }
		    while (cursor.moveToNext());
		}
		if (cursor != null)
		{
			cursor.close();
		}
		
		Global.log("<-  " + Global.getCurrentMethod());

	}

    /**
     * Set alarms stored in android storage
     * @param context A {@link Context} instance
     */
	public static void setAlarmsFromStorage(Context context)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		
        String[] columns = 	{
								"_id"
							};

		// Only flares with a flareAtCenterId of zero or more are re-armed.
		String whereClause = "flareAtCenterId>=0"; 

    	Cursor cursor = context
    						.getContentResolver()
    						.query(	Flare.CONTENT_URI, 
    								columns, 
    								whereClause, 
    								null, 
    								null);

		if (cursor != null && cursor.moveToFirst())
		{
		    int alarmId;
		    do
		    {
		    	alarmId = cursor.getInt(0);
		        setAlarmFromStorage(context, alarmId);
		    }
		    while (cursor.moveToNext());
		}
		if (cursor != null)
		{
			cursor.close();
		}
		
		Global.log("<-  " + Global.getCurrentMethod());
	}
	
    /**
     * Set an alarm from android storage for a specified alarm id
     * @param context A {@link Context} instance
     * @param alarmId The alarm id 
     */
	private static void setAlarmFromStorage(Context context, int alarmId)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		Global.log("Creating alarm from flare id # " + alarmId);

		// alarmId is the flare row id; the same id later becomes the alarm intent's data URI.
		Flare flare = new Flare().readFromContentProvider(context.getContentResolver(), alarmId);
		Position myPosition = flare.getLocation();

		try 
		{
			// Alarm goes off five minutes before the flare
			long alarmTime = flare.getDateTimeMilliseconds() - FlareActivity.FIVE_MINUTES;
			setAlarm(context, alarmTime, flare, myPosition, alarmId);
		} 
		catch (IridiumException e) {}
		
		Global.log("<-  " + Global.getCurrentMethod());

		return;
	}

    /**
     * Set an alarm using the specified parameters
     * @param context A {@link Context} instance
     * @param alarmTime the time (in millisecond) that after which the alarm is triggered
     * @param flare The {@link Flare} for which the alarm is set
     * @param myPosition the {@link Position} of the android
     * @param alarmId the Id of the alarm
     */
	public static void setAlarm(Context context, long alarmTime, Flare flare, Position myPosition, int alarmId)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		try
		{
			// These lines only log, in seconds. A failure to read the flare time is swallowed so
			// the alarm is still set.
			long flareTime = flare.getDateTimeMilliseconds();
			Global.log("Now is           : " + ((new Date()).getTime()	/ 1000));
			Global.log("Setting alarm for: " + (alarmTime 				/ 1000));
			Global.log("Flare time       : " + (flareTime				/ 1000));
			Global.log("Flare-alarm time : " + ((flareTime / 1000) - (alarmTime / 1000)));
		}
		catch (IridiumException e) {}

		// Create intent that will be used to trigger the alarm.
		Intent alarmIntent = createAlarmIntent(context, flare, myPosition, alarmTime, alarmId);

		// Create a pending intent so the AlarmManager can broadcast it later...
		PendingIntent pendingIntent = 	PendingIntent.getBroadcast(context, 
																	Global.REQUEST_SET_ALARM, 
																	alarmIntent, 
																	PendingIntent.FLAG_ONE_SHOT);

        // Fetched lazily from the first context passed in and cached for later calls.
        if (alarmManager == null)
        	alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE)
        	;
        
		// Set the alarm
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		
		Global.log("<-  " + Global.getCurrentMethod());
		
		return;
	}
	
    /**
     * Create the intent that will be used to create the pending intent for the alarm
     * @param context A {@link Context} instance
     * @param flare The {@link Flare} for which the alarm is set
     * @param myPosition the {@link Position} of the android
     * @param alarmTime the time (in millisecond) that after which the alarm is triggered
     * @param alarmId the Id of the alarm
     * @return A newly created Intent
     */
	public static Intent createAlarmIntent(	Context context, 
											Flare flare, 
											Position myPosition, 
											long alarmTime,
											int alarmId)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		// Create intent in order to show a notification.
		Intent alarmIntent = new Intent(context, FlareAlarm.class);

		// Identify this intent as an alarm type
		alarmIntent.putExtra("alarmMode", true);
		// Read back when the alarm fires and used to derive the notification id.
		alarmIntent.putExtra("alarmTime", alarmTime);

		// The intent will remember the alarm id associated to the flare
		alarmIntent.setData(ContentUris.withAppendedId(Flare.CONTENT_URI, alarmId));
		// getExtras returns a copy, so the flare and position written into it reach the intent
		// only through the putExtras call below. It is non-null here because extras were already
		// put.
		Bundle intentExtras = alarmIntent.getExtras();

		// Save the flare into the intent
		int newSuffix = 0;
		// The returned suffix is where the position's keys start, so its fields cannot overwrite
		// the flare's. showAlarmNotification reads the flare back with suffix 0 to match.
		newSuffix = flare.onSaveInstanceState(intentExtras, newSuffix);

		// Save the android position into the intent
		myPosition.onSaveInstanceState(intentExtras, newSuffix);
		alarmIntent.putExtras(intentExtras);

		Global.log("<-  " + Global.getCurrentMethod());

		return alarmIntent;
	}
	
    /**
     * Remove the specified alarm from android storage
     * @param context a Context instance
     * @param alarmUri the uri of the alarm
     */
	public static void removeAlarm(Context context, Uri alarmUri)
	{
		Global.log("Deleting the alarm with uri " + alarmUri);
		// An item URI with no selection deletes only that one row.
		context.getContentResolver().delete(alarmUri, null, null);
	}

//=============================================================================
//	Start a notification to inform user of flare
//=============================================================================
    /**
     * Create and start an alarm notification using the parameters provided.
     * @param context A Context instance
     * @param intent An Intent instance containing information about the flare
     */
	protected void showAlarmNotification(Context context, Intent intent)
	{
		Global.log(" -> " + Global.getCurrentMethod());
		
		//  1) Use the flare saved into the intent
		int suffix = 0;
		// Suffix 0 matches the suffix createAlarmIntent used to save the flare.
		Flare selectedFlare = getFlareFromIntent(intent, suffix);

		// 2) Create the message to include in the notification		
		CharSequence from = "Iridium Flares";

		// Fallback text, kept when the flare time cannot be read.
		CharSequence message = "A flare is visible at <no time>." ;
		try { message = "A flare is visible at " + selectedFlare.getTime() + "."; } 
		catch (IridiumException e) {}
		
		// 3) Create the intent that will be executed when user clicks on the alarm
		intent.setClass(context, FlareActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		// 4) Create a notification and set its info
		Bundle intentExtras = intent.getExtras();
		// An intent without extras shows no notification.
		if (intentExtras != null)
		{
			String tickerText = ALARM_MESSAGE_FIVE;
			long nowTime = (new Date()).getTime();
			// Defaults to 0 when the extra is missing.
			long alarmTime = intentExtras.getLong("alarmTime");

			try 
			{ 
				long flareTime = selectedFlare.getDateTimeMilliseconds();
				// Under 300000 ms (5 min) to the flare, including a flare already past, switches
				// to the shorter message. If the flare time cannot be read, the five-minute text
				// stays.
				if (flareTime - nowTime < FlareActivity.FIVE_MINUTES)
					tickerText = ALARM_MESSAGE_LESS;
			} 
			catch (IridiumException e) {}

			showNotification(context, contentIntent, tickerText, from, message, alarmTime);
		}
		
		Global.log("<-  " + Global.getCurrentMethod());

		return;
	}

    /**
     * Show the specified notification in the android notification bar
     * @param context a Context instance
     * @param contentIntent the intent that will be executed when user clicks on the notification
     * @param tickerText the message to show in the ticker
     * @param from the source of the notification
     * @param message the message to show in the notification slide
     * @param notificationId the alarm time from which the notification id is derived
     */
	protected void showNotification(Context context, 
									PendingIntent contentIntent, 
									String tickerText, 
									CharSequence from, 
									CharSequence message, 
									long notificationId)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		// Fetch a reference to the notification manager 
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) context.getSystemService(ns);

		int icon = R.drawable.notification_icon;        // icon from resources
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(from).setContentText(message).setContentIntent(contentIntent).build();
		notification.defaults = Notification.DEFAULT_ALL; // play default sound, vibrate & lights

		// The id we give to the notification is what will eventually allow
		// the user to distinguish one notification from an other
		nm.notify(Global.getAlarmTimeId(notificationId), notification);	
		
		Global.log("<-  " + Global.getCurrentMethod());
	}

    /**
     * Create a flare from the {@link Intent} Extras
     * @param intent the intent from which the flare is created
     * @param suffix a suffix used to create field names in intents.
     * @return A newly created Flare instance
     */
	public Flare getFlareFromIntent(Intent intent, int suffix)
	{
		Global.log(" -> " + Global.getCurrentMethod());

		Flare flare = new Flare();
		Bundle intentExtras = intent.getExtras();
		
		if (intentExtras != null)
			flare.onRestoreInstanceState(intentExtras, suffix);

		Global.log("<-  " + Global.getCurrentMethod());

		return flare;
	}
}
