/*
 * Checks discussions. The topic list opens DiscussionDetailActivity, which asks for and stores a
 * sender name and loads the topic's stored messages. It also sends typed messages to the backend
 * and shows messages arriving over MQTT, the phone's own on the right and others on the left.
 * Tests reach the MQTT path either through a real post by another phone via BackendCall or by
 * calling messageArrived directly. awaitMqttTasks lets connect and disconnect work on the
 * AsyncTask serial executor finish, so clients do not outlive their test.
 */
package com.ixrato;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrato.fragments.DiscussionTopicsFragment;
import com.ixrato.fragments.ThoughtsFragment;
import com.shrikanthravi.chatview.data.Message;
import com.shrikanthravi.chatview.widget.ChatView;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discussion topics, a topic's messages, sending and live messages over MQTT. */
public class DiscussionsTest extends AppTest {

    @Test
    public void topicChatShowsStoredSentAndLiveMessages() throws Exception {
        // the MQTT client id is the ANDROID_ID: keep it apart from every other client
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "disc-" + System.nanoTime());
        DiscussionListActivity list = Robolectric.setupActivity(DiscussionListActivity.class);
        ListView topics = list.findViewById(R.id.topcisListView);
        // The backend has two topics; item 0 is the one titled Roads and traffic below.
        waitUntil(() -> topics.getAdapter() != null && topics.getAdapter().getCount() == 2);
        topics.performItemClick(null, 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();

        ActivityController<DiscussionDetailActivity> controller =
                Robolectric.buildActivity(DiscussionDetailActivity.class, opened).setup();
        DiscussionDetailActivity detail = controller.get();
        assertEquals("Roads and traffic", detail.getTitle().toString());
        Dialog ask = ThoughtsTest.shownDialog(detail.getString(R.string.please_enter_name));
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // empty: stays open
        // Idles so any dismissal the click posted would already have happened before isShowing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(ask.isShowing());
        // An empty name keeps the dialog up and sets the prompt text as the input's error.
        assertEquals(detail.getString(R.string.please_enter_name), ThoughtsTest.inputOf(ask).getError().toString());
        ThoughtsTest.inputOf(ask).setText("Nisha");
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatView chat = detail.findViewById(R.id.chatView);
        List<Message> shown = chat.getMessageList();
        // Waits for at least two stored messages; the first is checked by its body.
        waitUntil(() -> shown.size() >= 2);
        assertEquals("The station road needs a speed breaker.", shown.get(0).getBody());
        // The accepted name is saved as CUSTOMER_NAME in AJ_PREF, which the next test presets to
        // skip the prompt.
        assertEquals("Nisha", app.getSharedPreferences("AJ_PREF", 0).getString("CUSTOMER_NAME", null));
        // Waits until the connection has subscribed, so the echo of the message sent next is not
        // missed.
        awaitMqttTasks();

        // typed and sent: it comes back on the topic's channel, on the right
        String mine = "Speed breaker is up " + System.nanoTime();
        ThoughtsTest.find(chat, EditText.class).setText(mine);
        ThoughtsTest.find(chat, Button.class).performClick();
        waitUntil(() -> last(shown).getBody().equals(mine));
        // The sender's own message is right-aligned and carries the stored name.
        assertEquals(Message.RightSimpleMessage, last(shown).getType());
        assertEquals("Nisha", last(shown).getUserName());
        assertTrue(Net.askedOverHttps("app.citydirectory.example/ServiceDiscussion"));

        // another phone writes while the screen is open: it shows on the left
        String theirs = "Thanks for the news " + System.nanoTime();
        // A different phone_uuid makes this another sender, so the message can only reach the open
        // screen over the topic's channel.
        assertEquals("ok", BackendCall.post("ServiceDiscussion", "action", "ADD_MSG", "phone_uuid", "other-phone",
                "discussion_topic_id", "1", "message_by", "Asha", "message_text", theirs).getString("status"));
        waitUntil(() -> last(shown).getBody().equals(theirs));
        assertEquals(Message.LeftSimpleMessage, last(shown).getType());
        assertEquals("Asha", last(shown).getUserName());

        // a pause while the connect still waits closes the client that connect makes
        controller.pause();
        BusTest.whileConnectWaits(() -> controller.resume().pause());
        awaitMqttTasks();
        assertFalse(BusTest.connected(detail));
        controller.stop().destroy();
    }

    @Test
    public void knownSenderIsNotAskedAndOldMessagesAreDropped() throws Exception {
        // commit writes synchronously, so the name is stored before the activity reads it in
        // create.
        app.getSharedPreferences("AJ_PREF", 0).edit().putString("CUSTOMER_NAME", "Ravi").commit();
        Intent intent = new Intent(app, DiscussionDetailActivity.class)
                .putExtra("AJ_TOPIC_ID", "1").putExtra("AJ_TOPIC_NAME", "Roads and traffic");
        // Only create runs: the stored messages load without start or resume, and no name prompt
        // appears.
        DiscussionDetailActivity detail = Robolectric.buildActivity(DiscussionDetailActivity.class, intent).create().get();
        List<Message> shown = ((ChatView) detail.findViewById(R.id.chatView)).getMessageList();
        waitUntil(() -> shown.size() >= 2);
        // The first stored message shows on the right and the second on the left.
        assertEquals(Message.RightSimpleMessage, shown.get(0).getType());
        assertEquals(Message.LeftSimpleMessage, shown.get(1).getType());
        String ask = detail.getString(R.string.please_enter_name);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> ask.equals(ThoughtsTest.message(d))));

        // a message arrives only when its id is above the latest one shown
        int before = shown.size();
        // Worked: the newest shown id is below 1000000, so id 1 is dropped and 1000000 is added.
        // Then 999999, now below the newest, is dropped, so the list grows by exactly one.
        arrive(detail, 1, "old one");
        arrive(detail, 1000000, "new one");
        arrive(detail, 999999, "late one");
        assertEquals(before + 1, shown.size());
        assertEquals("new one", last(shown).getBody());

        // a message that can't be sent says so
        ChatView chat = detail.findViewById(R.id.chatView);
        Net.unreachable(() -> {
            ThoughtsTest.find(chat, EditText.class).setText("Is the road open?");
            ThoughtsTest.find(chat, Button.class).performClick();
            waitUntil(() -> app.getString(R.string.network_timeout_error).equals(ShadowToast.getTextOfLatestToast()));
        });

        // a topic without its id and name closes
        for (Intent bare : new Intent[]{new Intent(), new Intent().putExtra("AJ_TOPIC_ID", "1")}) {
            // Lacking both extras, or only the topic name, finishes the activity during create.
            assertTrue(Robolectric.buildActivity(DiscussionDetailActivity.class, bare).create().get().isFinishing());
        }
    }

    @Test
    public void tabsListThoughtsAndTopics() {
        TabbedActivity home = Robolectric.setupActivity(TabbedActivity.class);
        ViewPager pager = home.findViewById(R.id.pager);
        // Page index 1 is the thoughts tab and index 2 the topics tab.
        pager.setCurrentItem(1);
        ListView thoughts = tabList(home, ThoughtsFragment.class, R.id.thoughtsListView);
        waitUntil(() -> thoughts.getAdapter() != null && thoughts.getAdapter().getCount() == 3);
        // Position 2 opens the third thought, whose id extra is "3".
        thoughts.performItemClick(null, 2, 2);
        Intent thought = shadowOf(home).getNextStartedActivity();
        assertEquals(ThoughtDetailActivity.class.getName(), thought.getComponent().getClassName());
        assertEquals("3", thought.getStringExtra("AJ_THOUGHT_ID"));

        pager.setCurrentItem(2);
        ListView topics = tabList(home, DiscussionTopicsFragment.class, R.id.topcisListView);
        waitUntil(() -> topics.getAdapter() != null && topics.getAdapter().getCount() == 2);
        topics.performItemClick(null, 1, 1);
        Intent topic = shadowOf(home).getNextStartedActivity();
        assertEquals(DiscussionDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("2", topic.getStringExtra("AJ_TOPIC_ID"));
        assertEquals("Clean city drive", topic.getStringExtra("AJ_TOPIC_NAME"));
    }

    private static ListView tabList(TabbedActivity home, Class<? extends Fragment> tab, int listId) {
        ListView[] list = new ListView[1];
        // ViewPager creates pages lazily, so this polls until the tab's fragment has a view that
        // holds the list. The list is stored from inside the predicate.
        waitUntil(() -> home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> tab.isInstance(f) && f.getView() != null && (list[0] = f.getView().findViewById(listId)) != null));
        return list[0];
    }

    /** Paho's part: hands the activity a message as it arrives on the topic, then lets the screen show it. */
    private static void arrive(DiscussionDetailActivity detail, int id, String text) throws Exception {
        // messageid decides whether the message counts as new; the other fields give the topic,
        // text, sender and time.
        detail.messageArrived("1", new MqttMessage(("{\"messageid\":" + id + ",\"topicid\":\"1\",\"text\":\""
                + text + "\",\"msgBy\":\"Meena\",\"created\":\"2024-05-02 09:00:00\"}").getBytes(StandardCharsets.UTF_8)));
        // Runs any main-thread work that messageArrived posted before the caller counts messages.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The MQTT connection and the pause's disconnect run on the AsyncTask serial executor; a task
     * queued after them runs once they are done (the connection subscribed).
     */
    static void awaitMqttTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this countdown runs
        // only after every MQTT task queued earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test if earlier MQTT work is still running after 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static Message last(List<Message> messages) {
        // Throws on an empty list; callers only use it after messages are shown.
        return messages.get(messages.size() - 1);
    }
}
