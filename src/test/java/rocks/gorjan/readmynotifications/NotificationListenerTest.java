/*
 * Robolectric tests for the notification listener service, which answers a local "MsgService"
 * broadcast whose command extra is "get_notifications". It replies with a "Msg" broadcast carrying
 * an ArrayList of NotificationModel under "notification_list". The service class is found through
 * the manifest. Commands are sent through LocalBroadcastManager, and the main looper is idled so
 * that both the command and the reply are delivered before the asserts run. The tests cover
 * filtering out ongoing notifications, unknown packages, an empty list, refused access that leads
 * to a restart, a destroyed service, and commands the service ignores.
 */
package rocks.gorjan.readmynotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /** Test-only shadow: reading the active notifications is refused, as without notification access. */
    @Implements(NotificationListenerService.class)
    public static class RefusingShadow extends ShadowNotificationListenerService {
        /**
         * Replaces only this overload of getActiveNotifications and throws for every call, so the
         * service's refusal path runs.
         */
        @Implementation
        @Override
        protected StatusBarNotification[] getActiveNotifications(String[] keys, int trim) {
            throw new SecurityException("no notification access");
        }
    }

    private Application app;
    /**
     * Every "Msg" broadcast the service sends lands here. The tests check its size to tell a reply
     * from silence.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void listenForReplies() throws Exception {
        // LocalBroadcastManager is a static singleton: drop the one an earlier test's service registered with
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting a static field, so the target object is null. The next getInstance call then
        // builds a fresh manager bound to this test's application.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("Msg"));
    }

    /** Creates the service that the manifest registers for the notification listener action. */
    private NotificationListenerService create() throws Exception {
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // Uses the first service the manifest declares for the listener action. create() runs
        // onCreate, which is where the service has to register for commands.
        String name = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name;
        return (NotificationListenerService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class), bind).create().get();
    }

    private void send(String command) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("MsgService").putExtra("command", command));
        // LocalBroadcastManager dispatches on the main looper, so idling here delivers the command
        // and also any reply it triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification(String title, boolean ongoing) {
        Notification.Builder builder = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setOngoing(ongoing);
        // With a null title, setContentTitle is skipped, so the notification has no title at all.
        return (title == null ? builder : builder.setContentTitle(title)).build();
    }

    @Test
    public void answersWithTheActiveNotificationsThatAreNotOngoing() throws Exception {
        // Only "a.chat" is installed, so "gone.app" has no label to look up.
        ListAppsActivityTest.install(app, "a.chat", "Chat", null);
        ShadowNotificationListenerService service = shadowOf(create());
        service.addActiveNotification("a.chat", 1, notification("Hello", false));
        service.addActiveNotification("a.chat", 2, notification("Playing", true));
        service.addActiveNotification("gone.app", 3, notification(null, false));

        send("get_notifications");

        assertEquals(1, replies.size());
        StringBuilder s = new StringBuilder();
        for (NotificationModel n : (ArrayList<NotificationModel>) replies.get(0).getSerializableExtra("notification_list")) {
            s.append(n.getTitle()).append('|').append(n.getApplication()).append('|').append(n.getPackageName()).append(';');
        }
        // The ongoing "Playing" is dropped. The untitled notification comes back with a single
        // space as its title, and "(unknown)" as its app name because its package is not
        // installed.
        assertEquals("Hello|Chat|a.chat; |(unknown)|gone.app;", s.toString());
    }

    @Test
    public void sendsAnEmptyListWhenNothingIsActive() throws Exception {
        create();
        send("get_notifications");
        assertEquals(1, replies.size());
        assertTrue(((ArrayList<?>) replies.get(0).getSerializableExtra("notification_list")).isEmpty());
    }

    @Test
    @Config(shadows = RefusingShadow.class)
    public void restartsItselfWithoutReplyWhenRefused() throws Exception {
        create();
        send("get_notifications");
        assertTrue(replies.isEmpty());
        // Instead of replying, the service stopped and started the NotificationListener component,
        // and both calls were recorded on the application shadow.
        assertEquals(NotificationListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NotificationListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopsAnsweringOnceDestroyed() throws Exception {
        create().onDestroy();
        send("get_notifications");
        assertTrue(replies.isEmpty());
    }

    @Test
    public void otherCommandsGetNoReply() throws Exception {
        shadowOf(create()).addActiveNotification("a.chat", 1, notification("Hello", false));
        send("something_else");
        assertTrue(replies.isEmpty());
        // An unknown command gets no reply, and no service is started, so an ignored command does
        // not cause a restart.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
