/*
 * Answers local broadcast requests for the notifications currently shown. The receiver is
 * registered for "MsgService" in onCreate and unregistered in onDestroy. On the
 * "get_notifications" command it reads the active notifications and skips ongoing ones. It turns
 * each remaining one into a NotificationModel holding the title, application label and package,
 * and sends the list as the "notification_list" extra of a local "Msg" broadcast. If reading is
 * refused with a SecurityException, the service is stopped and started again. The posted and
 * removed callbacks only call the superclass.
 */
package rocks.gorjan.readmynotifications;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

public class NotificationListener extends NotificationListenerService {
    @Override
    public void onCreate(){
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(NLServiceReceiver, new IntentFilter("MsgService"));
    }

    private BroadcastReceiver NLServiceReceiver = new BroadcastReceiver() {
        // Looks up the label for a package, falling back to "(unknown)" when the package is not
        // found.
        public String getApplicationNameFromPackage(String packageName) {
            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return (String)((ai != null) ? pm.getApplicationLabel(ai) : "(unknown)");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only handle the get_notifications command
            if (intent.getStringExtra("command").equals("get_notifications")) {
                try {
                    // getActiveNotifications throws SecurityException while the listener is not
                    // connected, which the catch below handles; a null result is treated as no
                    // notifications.
                    StatusBarNotification[] notifications = getActiveNotifications();
                    ArrayList<NotificationModel> result = new ArrayList<NotificationModel>();
                    if (notifications != null) {
                        for (StatusBarNotification sbn : notifications) {
                            //Do not read ongoing notifications! (sticky notifications)
                            if (!sbn.isOngoing()) {
                                // A single space is the title when the notification has no
                                // EXTRA_TITLE.
                                String title = " ";
                                CharSequence titleChar = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                                if (titleChar != null) {
                                    title = titleChar.toString();
                                }
                                NotificationModel notif = new NotificationModel(title, getApplicationNameFromPackage(sbn.getPackageName()),
                                        sbn.getPackageName());
                                result.add(notif);
                            }
                        }
                    }

                    Intent msgrcv = new Intent("Msg");
                    // The list is sent even when it is empty; ArrayList and NotificationModel are
                    // Serializable, so the list can be put into the intent.
                    msgrcv.putExtra("notification_list", result);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
                    // Restart the service when reading the active notifications is refused
                } catch(SecurityException ex){
                    ex.printStackTrace();
                    // The service is stopped first and then started again.
                    stopService(new Intent(getApplicationContext(), NotificationListener.class));
                    startService(new Intent(getApplicationContext(), NotificationListener.class));
                }
            }
        }
    };

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super so it does not keep receiving after the
        // service is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(NLServiceReceiver);
        super.onDestroy();
    }
}
