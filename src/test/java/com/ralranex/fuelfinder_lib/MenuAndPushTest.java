/*
 * Robolectric tests of the side menu and push messages. They check that the menu rows come from
 * the server and open web pages, that the promotion footer and its count work, and that push
 * consent is asked and registered. They follow a push from its broadcast through GcmIntentService
 * and PushSaveIntentService into the "push_notifications" preferences, then into the unread count
 * and the message history. Robolectric only records started services, so each one is taken from
 * the shadow application and run by hand with buildIntentService. That also fixes the order in
 * which the test sees the notification, the save and the counts.
 */
package com.ralranex.fuelfinder_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralranex.fuelfinder_lib.domainobjects.DrawerListItem;
import com.ralranex.fuelfinder_lib.domainobjects.MessageListItem;
import com.ralranex.fuelfinder_lib.fragments.DialogBuilder;
import com.ralranex.fuelfinder_lib.network.PushSaveIntentService;
import com.ralranex.push.GcmIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPushTest {

    @After
    public void settle() throws Exception {
        TestApp.settle();
    }

    private static ListView menu(final ApplicationEntryActivity activity) throws Exception {
        final ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        // The menu is read only once all seven rows are in place, so the row numbers used by the
        // tests are stable.
        TestApp.waitFor("the menu", () -> menu.getAdapter() != null && menu.getAdapter().getCount() == 7);
        return menu;
    }

    private static DrawerListItem item(ListView menu, int position) {
        return (DrawerListItem) menu.getAdapter().getItem(position);
    }

    private static String loadedUrl(ApplicationEntryActivity activity) {
        // Reads the last URL the shadow WebView recorded, not what is on screen.
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void theMenuListsTheServersItemsWhichOpenTheirPages() throws Exception {
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        ListView menu = menu(activity);
        // Row 2 is not checked by title here; the promotion test reads its count.
        assertEquals("Favorites", item(menu, 0).getTitle());
        assertEquals("Car Care", item(menu, 1).getTitle());
        assertNotNull(item(menu, 1).getImage());
        assertEquals("Loyalty Card", item(menu, 3).getTitle());
        assertEquals("Message History", item(menu, 4).getTitle());
        assertEquals("Settings", item(menu, 5).getTitle());

        // Opening Car Care shows the web screen, loads the country site's page and sets the action
        // bar title. Back restores the app name.
        TestApp.clickRow(menu, 1);
        TestApp.waitFor("the page", () -> "web".equals(TestApp.screen(activity)));
        assertEquals("http://gb.fuelfinder.example/car-care", loadedUrl(activity));
        assertEquals("Car Care", activity.getActionBarTitle());
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // The WebViewClient is called directly with a link that already has a query string. The
        // reloaded URL gets hideTopNav=yes joined with "&".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.esso.example/offers?week=1");
        assertEquals("http://www.esso.example/offers?week=1&hideTopNav=yes", loadedUrl(activity));
        activity.onBackPressed();
        TestApp.waitFor("the map", () -> "map".equals(TestApp.screen(activity)));
        assertEquals(activity.getString(R.string.app_name), activity.getActionBarTitle());
    }

    @Test
    public void theFirstPromotionShowsBelowTheMenuAndItsCountFallsOnceSeen() throws Exception {
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        final ListView menu = menu(activity);
        TestApp.waitFor("the promotions' count", () -> item(menu, 2).getNumber() == 3);
        // Row 6 is built from the adapter as the promotion footer. Clicking it opens the
        // promotions page with hideTopNav=yes, and row 2's count drops from 3 to 1.
        View footer = menu.getAdapter().getView(6, null, menu);
        assertEquals(View.VISIBLE, footer.getVisibility());

        footer.performClick();
        TestApp.waitFor("the promotions page", () -> "web".equals(TestApp.screen(activity)));
        assertEquals("http://gb.fuelfinder.example/promotions?hideTopNav=yes", loadedUrl(activity));
        assertEquals(1, item(menu, 2).getNumber());
    }

    @Test
    public void pushConsentIsAskedOnceAndAllowingRegistersTheDevice() throws Exception {
        final StandInServer server = TestApp.server();
        // The flag is set before launch so the consent dialog comes up right after terms and
        // onboarding.
        RuntimeEnvironment.getApplication().getSharedPreferences(GFFConfig.SETTINGS_KEY, 0).edit()
                .putBoolean("ask_push_notifications", true).commit();
        final ApplicationEntryActivity activity = TestApp.launch().get();
        TestApp.waitFor("terms", () -> "terms".equals(TestApp.screen(activity)));
        activity.accepted();
        TestApp.waitFor("onboarding", () -> "onboard".equals(TestApp.screen(activity)));
        activity.findViewById(R.id.findFuel).performClick();
        TestApp.waitFor("dialog", () -> TestApp.dialog(activity) != null);
        assertEquals(DialogBuilder.DialogType.ALLOW_NOTIFICATIONS.toString(), TestApp.dialog(activity));
        // Once the dialog has shown, askPushNotifications is false, so the question is not asked
        // again.
        assertFalse(activity.askPushNotifications());

        activity.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.button_positive).performClick();
        SharedPreferences settings = activity.getSharedPreferences(GFFConfig.SETTINGS_KEY, 0);
        assertTrue(settings.getBoolean("push_enabled", false));
        // Allowing sets push_enabled at once, but the server sees the registration only later, so
        // it is polled.
        TestApp.waitFor("the registration", () -> server.getRegistrations().values().contains("866,914"));

        activity.disablePushNotifications();
        assertFalse(settings.getBoolean("push_enabled", true));
    }

    @Test
    public void aPushMessageIsNotifiedSavedWithItsActionAndCounted() throws Exception {
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        activity.enablePushNotifications();
        final ListView menu = menu(activity);
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the message text and a JSON data field whose action number the
        // save step turns into an offer URL.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Half price car wash").putExtra("data", "{\"title\":\"Summer\",\"action\":1}");
        app.sendBroadcast(gcm);
        TestApp.waitFor("GCM's service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent gcmService = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), gcmService.getComponent().getClassName());
        // Running GCM's service posts exactly one notification and then starts the save service,
        // which is taken and run next.
        Robolectric.buildIntentService(GcmIntentService.class, gcmService).handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        TestApp.waitFor("the save service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(PushSaveIntentService.class.getName(), save.getComponent().getClassName());
        Robolectric.buildIntentService(PushSaveIntentService.class, save).handleIntent();
        // After saving, the latest wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        SharedPreferences messages = app.getSharedPreferences("push_notifications", 0);
        assertEquals(1, messages.getAll().size());
        MessageListItem message = MessageListItem.createFromJSONString((String) messages.getAll().values().iterator().next());
        assertEquals("Half price car wash", message.getMsg());
        assertEquals("http://www.fuelfinder.example/offers/summer", message.getAction());

        // One saved message shows as one unread in the Message History row.
        TestApp.waitFor("the unread count", () -> item(menu, 4).getNumber() == 1);

        // The notification's content intent is passed to onNewIntent as a tap would. The page
        // opens, the notification is cleared, the message is kept and the unread count falls to 0.
        activity.onNewIntent(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        TestApp.waitFor("its page", () -> "web".equals(TestApp.screen(activity)));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, messages.getAll().size());
        TestApp.waitFor("read", () -> item(menu, 4).getNumber() == 0);
    }

    @Test
    public void aPushWithoutDataIsSavedWithNoAction() throws Exception {
        TestApp.launchOnMap();
        Bundle noData = new Bundle();
        noData.putString("message", "No data");
        // Both intents carry no data: the first has no message2 bundle and the second has one
        // without a "data" key. Each is saved under its UNIQUE_ID as a string key.
        Intent[] pushes = {new Intent().putExtra("UNIQUE_ID", 1), new Intent().putExtra("UNIQUE_ID", 2).putExtra("message2", noData)};
        for (Intent push : pushes) {
            push.putExtra("push_notification", true).putExtra("readable_message", "New station open");
            Robolectric.buildIntentService(PushSaveIntentService.class, push).handleIntent();
        }
        SharedPreferences messages = RuntimeEnvironment.getApplication().getSharedPreferences("push_notifications", 0);
        for (String id : new String[] {"1", "2"}) {
            MessageListItem message = MessageListItem.createFromJSONString(messages.getString(id, null));
            // Both use readable_message as the text and have a null action.
            assertEquals("New station open", message.getMsg());
            assertNull(message.getAction());
        }
    }

    @Test
    public void theHistoryOpensAMessageAsReadAndDeletesOnLongPress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessageListItem offer = new MessageListItem();
        offer.setMsg("Half price car wash");
        offer.setAction("/promotions");
        MessageListItem news = new MessageListItem();
        news.setMsg("New station open");
        // Messages are saved before launch under keys the test chooses. Only the offer has an
        // action, a path relative to the country site.
        app.getSharedPreferences("push_notifications", 0).edit().putString("1700000000", offer.writeJSONstring())
                .putString("1700000100", news.writeJSONstring()).commit();
        final ApplicationEntryActivity activity = TestApp.launchOnMap();
        activity.openMessageHistory();
        TestApp.waitFor("the history", () -> "messages".equals(TestApp.screen(activity)));
        final ListView list = (ListView) activity.findViewById(R.id.list_messages);
        assertEquals(2, list.getAdapter().getCount());
        // The row order is not asserted, so the offer row is found by its non-null action and the
        // news row is the other one.
        int offerRow = ((MessageListItem) list.getAdapter().getItem(0)).getAction() != null ? 0 : 1;

        // Clicking marks the stored message as viewed at once, then loads the action path on the
        // country site.
        TestApp.clickRow(list, offerRow);
        assertTrue(MessageListItem.createFromJSONString(app.getSharedPreferences("push_notifications", 0)
                .getString("1700000000", null)).hasBeenViewed());
        TestApp.waitFor("its page", () -> "web".equals(TestApp.screen(activity)));
        assertEquals("http://gb.fuelfinder.example/promotions", loadedUrl(activity));
        activity.onBackPressed();
        TestApp.waitFor("the history", () -> "messages".equals(TestApp.screen(activity)));

        int newsRow = 1 - offerRow;
        // A fresh row view is built and given to the long-click listener, so the delete icon
        // checked is on that view.
        View row = list.getAdapter().getView(newsRow, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, newsRow, newsRow);
        View delete = row.findViewById(R.id.image_delete_message);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Deleting removes the message's key from the preferences and its row from the adapter.
        delete.performClick();
        assertFalse(app.getSharedPreferences("push_notifications", 0).contains("1700000100"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void openingTheAppFromANotificationSavesAndOpensTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle message = new Bundle();
        message.putString("message", "Half price car wash");
        message.putString("data", "{\"title\":\"Summer\",\"action\":2}");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(GcmIntentService.MESSAGE, message).putExtra(GcmIntentService.UNIQUE_ID, 1700000200L);
        // The country and language are stored as already chosen, so launch skips terms and
        // onboarding and goes straight to the message's page.
        TestApp.onboarded("{\"id\":913,\"description\":\"United Kingdom\",\"iso\":\"GB\"}",
                "{\"id\":867,\"iso\":\"en_GB\",\"name\":\"English (UK)\",\"en_name\":\"English\"}");
        final ApplicationEntryActivity activity = TestApp.launch(launch).get();
        TestApp.waitFor("its page", () -> "web".equals(TestApp.screen(activity)));
        assertEquals("http://gb.fuelfinder.example/promotions", loadedUrl(activity));
        MessageListItem saved = MessageListItem.createFromJSONString(
                app.getSharedPreferences("push_notifications", 0).getString("1700000200", null));
        assertEquals("Half price car wash", saved.getMsg());
        // A message opened from a notification is saved already marked as viewed.
        assertTrue(saved.hasBeenViewed());
    }
}
