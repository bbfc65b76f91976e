/*
 * Covers the thoughts list, a thought's detail screen and its comments popup. The list fetches 3
 * thoughts and writes them to the AJ_THOUGHTS preference. The detail opens either from a list tap,
 * reading that cache, or from a notification-style intent carrying AJ_THOUGHT_ID and
 * AJ_FROM_NOTIFICATION, where the test waits for the title to arrive. openComments, message,
 * shownDialog, inputOf and find look up the popup, dialogs and text boxes the activity creates, so
 * tests can act on them without holding references. In the comment test, the name asked for on the
 * first comment is kept, and the second comment goes out with no dialog.
 */
package com.ixrato;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixrato.models.Comment;
import com.ixrato.models.Thought;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The thoughts list, a thought's detail from the cache or a notification, its comments. */
public class ThoughtsTest extends AppTest {

    @Test
    public void listCachesThoughtsAndOpensOneWithItsComments() {
        ThoughtsListActivity list = Robolectric.setupActivity(ThoughtsListActivity.class);
        ListView listView = list.findViewById(R.id.thoughtsListView);
        // The adapter is set only after the fetch, so the wait checks for a non-null adapter
        // before its count of 3.
        waitUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 3);
        // A person name found in the cached JSON shows that the list stored what it fetched.
        assertTrue(app.getSharedPreferences("AJ_PREF", 0).getString("AJ_THOUGHTS", "").contains("Arthur Ashe"));

        listView.performItemClick(null, 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        ThoughtDetailActivity detail = Robolectric.buildActivity(ThoughtDetailActivity.class, opened).setup().get();
        assertEquals("Start where you are", text(detail, R.id.thought_title));
        assertEquals("Start where you are. Use what you have. Do what you can.", text(detail, R.id.thought_content));
        assertEquals("2024-05-02", text(detail, R.id.thought_created));
        assertEquals("Arthur Ashe", text(detail, R.id.thought_person_name));
        // This listed thought shows its image, unlike thought 3 below, whose image and person name
        // are hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.thought_image).getVisibility());

        // The comments popup's list already holds a comment whose first author is checked.
        ListView comments = openComments(detail).getContentView().findViewById(R.id.listView_comments);
        assertEquals("Meena", ((Comment) comments.getAdapter().getItem(0)).getCommentBy());
    }

    @Test
    public void thoughtFromNotificationTakesCommentsAndAsksTheNameOnce() {
        Intent notification = new Intent(app, ThoughtDetailActivity.class)
                .putExtra("AJ_THOUGHT_ID", "3").putExtra("AJ_FROM_NOTIFICATION", true);
        ThoughtDetailActivity detail = Robolectric.buildActivity(ThoughtDetailActivity.class, notification).setup().get();
        // The notification path fetches the thought, so the title is polled until it arrives.
        waitUntil(() -> "Kindness".equals(text(detail, R.id.thought_title)));
        assertEquals(View.GONE, detail.findViewById(R.id.thought_image).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.thought_person_name).getVisibility());

        // an empty comment is refused in place
        PopupWindow popup = openComments(detail);
        EditText comment = popup.getContentView().findViewById(R.id.edit_comment);
        // Sending with an empty box sets an error on the box and keeps the popup open.
        popup.getContentView().findViewById(R.id.img_send).performClick();
        assertNotNull(comment.getError());
        assertTrue(popup.isShowing());

        // the first comment asks the name, then is stored on this thought
        String text = "Kind words " + System.nanoTime(), added = detail.getString(R.string.comment_added);
        comment.setText(text);
        popup.getContentView().findViewById(R.id.img_send).performClick();
        // The first send from this app asks for a name; the dialog is found by its message among
        // the dialogs that are showing.
        Dialog ask = shownDialog(detail.getString(R.string.please_enter_name));
        inputOf(ask).setText("Kiran");
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the latest dialog's message is comment_added, which marks the stored
        // comment.
        waitUntil(() -> added.equals(message(ShadowDialog.getLatestDialog())));
        // The popup is opened again so its list reloads; the new comment is expected as the last
        // adapter item, with the kept name and this text.
        popup = openComments(detail);
        ListView comments = popup.getContentView().findViewById(R.id.listView_comments);
        Comment last = (Comment) comments.getAdapter().getItem(comments.getAdapter().getCount() - 1);
        assertEquals("Kiran", last.getCommentBy());
        assertEquals(text, last.getCommentText());

        // the next one goes out under the kept name, without asking again
        ((EditText) popup.getContentView().findViewById(R.id.edit_comment)).setText("And again");
        popup.getContentView().findViewById(R.id.img_send).performClick();
        // No name dialog this time: the latest dialog goes straight to comment_added.
        waitUntil(() -> added.equals(message(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void cachedThoughtIsFoundByItsExactIdOnly() {
        // commit writes synchronously, so getThought sees this two-entry cache at once; only the
        // second entry has a person_name.
        app.getSharedPreferences("AJ_PREF", 0).edit().putString("AJ_THOUGHTS",
                "[{\"id\":\"7\",\"title\":\"A\",\"content\":\"a\",\"created\":\"d\"},"
                        + "{\"id\":\"8\",\"title\":\"B\",\"content\":\"b\",\"created\":\"d\",\"person_name\":\"P\"}]").commit();
        Thought found = Thought.getThought(app, "8");
        assertEquals("B", found.getTitle());
        assertEquals("P", found.getPersonName());
        // Ids are matched as exact strings, so 07 does not find the entry with id 7.
        assertNull(Thought.getThought(app, "07"));

        // a thought missing from the cache, or no id at all, closes the detail
        assertTrue(Robolectric.buildActivity(ThoughtDetailActivity.class,
                new Intent(app, ThoughtDetailActivity.class).putExtra("AJ_THOUGHT_ID", "9")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ThoughtDetailActivity.class,
                new Intent(app, ThoughtDetailActivity.class)).setup().get().isFinishing());
    }

    private PopupWindow openComments(ThoughtDetailActivity detail) {
        // The popup from before the click is remembered, so the wait demands a new one; otherwise
        // an earlier popup still showing would be returned.
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        detail.findViewById(R.id.relComments).performClick();
        waitUntil(() -> shadowOf(app).getLatestPopupWindow() != before && shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of a dialog (an alert or a progress dialog), or null. */
    static String message(Dialog dialog) {
        // Yields null for a missing dialog or a dialog without a message view, so polling waits
        // can call it on any latest dialog without a check.
        TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    /** The showing dialog with this message. */
    static Dialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing dialogs count, so an earlier, dismissed dialog with the same message is
            // skipped; when none matches, the assertion fails with the message it wanted.
            if (dialog.isShowing() && message.equals(message(dialog))) return dialog;
        }
        throw new AssertionError("no dialog showing " + message);
    }

    /** The text box a name dialog holds. */
    static EditText inputOf(Dialog dialog) {
        // Searches the dialog's whole window from its decor view and returns the first EditText
        // found.
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    /** The first view of this type in the tree under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth first: the root itself is tested first, then each child subtree in index order,
        // and the first match ends the search.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
