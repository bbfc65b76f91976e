/*
 * Checks the news detail screen against the backend: its fields, the like button and its stored
 * state, sharing, comments with the one-time name prompt, loading from a notification with the
 * retry alert, and the full-screen image with its save permission. openFirstLocalNews follows the
 * user from the local list to the detail, and the text, icon and alert helpers read what the
 * screens show. Backend state is checked by posting to its endpoints with BackendCall. Likes and
 * comments persist on the backend, so tests use a fresh phone or a unique text to stay apart from
 * earlier runs.
 */
package com.ixrato;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrato.models.Comment;
import com.ixrato.services.NotificationEventReporterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News detail and its full-screen image. */
public class NewsDetailTest extends AppTest {

    /** Opens the first local news item as the user does: the category's list, then a tap. */
    private NewsDetail openFirstLocalNews() {
        // The news type extra picks the local category. The detail is built from the intent the
        // list recorded on the tap.
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class,
                new Intent().putExtra(NewsListActivity.EXTRA_NEWS_TYPE, "local")).setup().get();
        ListView listView = list.findViewById(R.id.newsListView);
        waitUntil(() -> listView.getCount() > 0);
        // Clicks position 0 through the list's item click listener, with no row view and id 0.
        listView.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(NewsDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(NewsDetail detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int icon(ImageButton button) {
        // The resource a drawable was created from, or 0 when there is none, so it can be compared
        // with R.drawable ids.
        return button.getDrawable() == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The message of the support alert showing last, or null. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed alert counts as none, so waits on alert() only end while a matching alert is
        // showing.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void showsLikesUnlikesAndShares() {
        // A new phone has no like yet, so the first tap must turn it on.
        String phone = BackendCall.newPhone("like-");
        NewsDetail detail = openFirstLocalNews();
        assertEquals("New water pipeline for the old town", text(detail, R.id.news_detail_title));
        assertEquals("The municipal board approved a new pipeline for the old town. Work starts next month.",
                text(detail, R.id.news_detail_content));
        assertEquals("City Desk", text(detail, R.id.news_detail_posted_by));
        assertEquals("2024-05-02 09:30", text(detail, R.id.news_detail_date));

        ImageButton like = detail.findViewById(R.id.news_detail_like_btn);
        waitUntil(() -> like.getDrawable() != null); // the like state from the backend is shown
        like.performClick();
        // The filled icon must appear, and the backend must then report the news as liked.
        waitUntil(() -> icon(like) == R.drawable.like_filled);
        // Posts afresh on each get() for news 1 with the same phone, so it reflects the backend
        // after each tap.
        Supplier<String> liked = () -> BackendCall.post("webservices/getNewsLiked.php", "phone_uuid", phone, "news_id", "1")
                .optString("isNewsLiked");
        assertEquals("true", liked.get());

        // opened again it shows as liked, and a tap unlikes it
        NewsDetail again = Robolectric.buildActivity(NewsDetail.class, detail.getIntent()).setup().get();
        // A second detail built from the same intent must read the liked state back from the
        // backend, and a tap then unlikes it.
        ImageButton likeAgain = again.findViewById(R.id.news_detail_like_btn);
        waitUntil(() -> icon(likeAgain) == R.drawable.like_filled);
        likeAgain.performClick();
        waitUntil(() -> icon(likeAgain) == R.drawable.like_not_filled);
        assertEquals("false", liked.get());

        again.findViewById(R.id.news_detail_share_btn).performClick();
        // The share chooser wraps a SEND intent whose text is the news link. Tapping the poster
        // line opens that same link as the data of a view intent.
        Intent send = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.citysite.example/news/1", send.getStringExtra(Intent.EXTRA_TEXT));
        again.findViewById(R.id.news_detail_posted_by).performClick();
        assertEquals("http://www.citysite.example/news/1", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void listsAndAddsCommentsAskingTheNameOnce() {
        NewsDetail detail = openFirstLocalNews();
        // The comments open in a popup window, which the application's shadow records rather than
        // the activity's.
        detail.findViewById(R.id.relComments).performClick();
        waitUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // The first listed comment, read from the adapter as a Comment model.
        Comment first = (Comment) ((ListView) popup.findViewById(R.id.listView_comments)).getAdapter().getItem(0);
        assertEquals("Ravi: Good news for the old town.", first.getCommentBy() + ": " + first.getCommentText());

        EditText edit = popup.findViewById(R.id.edit_comment);
        // Sending with an empty field sets an error on the field and sends nothing.
        popup.findViewById(R.id.img_send).performClick();
        assertEquals(app.getString(R.string.error_enter_comment), edit.getError().toString());

        // the first comment asks the name, the second does not
        String text = "Clean water at last " + System.nanoTime();
        // nanoTime makes the text unique, so the final contains checks can only match comments
        // from this run.
        edit.setText(text);
        popup.findViewById(R.id.img_send).performClick();
        assertEquals(app.getString(R.string.please_enter_name), alert());
        AlertDialog askName = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is the first child of the dialog's custom view area.
        EditText name = (EditText) ((ViewGroup) askName.findViewById(R.id.custom)).getChildAt(0);
        askName.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // an empty name keeps the prompt open
        ShadowLooper.idleMainLooper();
        // The dialog stays showing, and its field carries the please_enter_name error.
        assertTrue(askName.isShowing());
        assertEquals(app.getString(R.string.please_enter_name), name.getError().toString());
        name.setText("Meera");
        askName.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once a name is given, the comment is sent and the comment_added alert shows.
        waitUntil(() -> app.getString(R.string.comment_added).equals(alert()));
        edit.setText(text + " again");
        // The alert showing now is kept, so the wait below needs a newer one. The second send must
        // add its comment without asking the name again.
        Dialog added = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.img_send).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != added && app.getString(R.string.comment_added).equals(alert()));
        // Both comments must be stored under the name given once, read back through the news
        // service's comment list for news 1.
        String listed = BackendCall.post("ServiceNews", "action", "GET_COMMENTS_FOR_APP", "news_id", "1").toString();
        assertTrue(listed.contains("\"comment_by\":\"Meera\",\"comment_text\":\"" + text + " again\""));
        assertTrue(listed.contains("\"comment_by\":\"Meera\",\"comment_text\":\"" + text + "\""));
    }

    @Test
    public void fromNotificationLoadsTheNewsAndReportsTheClick() {
        int events = Net.count("notification events");
        // Here the id is a String, and the notification flag makes the detail load the news
        // itself.
        NewsDetail detail = Robolectric.buildActivity(NewsDetail.class, new Intent().putExtra("AJ_NEWS_ID", "3")
                .putExtra("AJ_FROM_NOTIFICATION", true)).setup().get();
        waitUntil(() -> "Monsoon expected on time this year".equals(text(detail, R.id.news_detail_title)));

        // The reporter service was only recorded; running it by hand is what sends the event
        // counted below.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals("AJ_NOTIFICATION_CLICKED", report.getAction());
        Robolectric.buildService(NotificationEventReporterService.class, report).create().startCommand(0, 1);
        waitUntil(() -> Net.count("notification events") > events);
    }

    @Test
    public void unknownOrUnreachableNewsRaisesTheRetryAlert() {
        // an id no cached list holds goes back home
        NewsDetail bounced = Robolectric.buildActivity(NewsDetail.class, new Intent().putExtra("AJ_NEWS_ID", "999")).setup().get();
        // setup() alone is enough: the home start is read with no wait.
        assertEquals(TabbedActivity.class.getName(), shadowOf(bounced).getNextStartedActivity().getComponent().getClassName());

        // an id the backend does not know: the retry alert, and Retry asks again
        String retry = app.getString(R.string.unable_to_load_news_retry);
        Robolectric.buildActivity(NewsDetail.class, new Intent().putExtra("AJ_NEWS_ID", "999")
                .putExtra("AJ_FROM_NOTIFICATION", true)).setup();
        // With the flag, the detail asks the backend, which does not know this id, and raises the
        // retry alert.
        waitUntil(() -> retry.equals(alert()));
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // Retry must ask again and fail again, which shows as a new alert instance with the same
        // message.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != first && retry.equals(alert()));

        // the backend unreachable: the same alert; Cancel goes home
        Net.unreachable(() -> {
            // Kept so the wait only accepts an alert raised by this detail, not the one left from
            // the retry above.
            Dialog before = ShadowDialog.getLatestDialog();
            NewsDetail detail = Robolectric.buildActivity(NewsDetail.class, new Intent().putExtra("AJ_NEWS_ID", "3")
                    .putExtra("AJ_FROM_NOTIFICATION", true)).setup().get();
            waitUntil(() -> ShadowDialog.getLatestDialog() != before && retry.equals(alert()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling lets the negative button's work run before the recorded start and the
            // finishing flag are read.
            ShadowLooper.idleMainLooper();
            assertEquals(TabbedActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
            assertTrue(detail.isFinishing());
        });
    }

    @Test
    public void fullScreenShowsTheImageAndSavesItOnceAllowed() throws Exception {
        NewsDetail detail = openFirstLocalNews();
        // The full-screen button is pressed only after the detail's image has loaded.
        waitUntil(() -> ((ImageView) detail.findViewById(R.id.news_detail_image)).getDrawable() != null);
        detail.findViewById(R.id.news_detail_fullscreenbtn).performClick();
        FullScreen full = Robolectric.buildActivity(FullScreen.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // A positive intrinsic width shows that a real image reached the full-screen view.
        assertTrue(((ImageView) full.findViewById(R.id.fullscreen_imageview)).getDrawable().getIntrinsicWidth() > 0);

        // asked, denied: nothing saved; granted: a PNG
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        File dir = new File(Environment.getExternalStorageDirectory(), "IxraTo");
        // The download button asks for storage permission. Each result is then handed to
        // onRequestPermissionsResult directly, always with the same request code, in place of the
        // system's answer.
        full.findViewById(R.id.fullscreen_downloadbtn).performClick();
        assertEquals(storage[0], shadowOf(full).getLastRequestedPermission().requestedPermissions[0]);
        full.onRequestPermissionsResult(100, storage, new int[]{PERMISSION_DENIED});
        assertEquals(app.getString(R.string.cannot_save_without_permission), ShadowToast.getTextOfLatestToast());
        // dir.list() is null when nothing exists at that path, so a denial made neither a folder
        // nor a file.
        assertNull(dir.list());
        // granted, but a file stands where the folder goes: nothing saved, and it says so
        assertTrue(dir.createNewFile());
        // The permission is also granted in the application's shadow, so the app's own permission
        // state agrees with the result passed in.
        shadowOf(app).grantPermissions(storage);
        full.onRequestPermissionsResult(100, storage, new int[]{PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(dir.delete());
        // With the file gone, the same granted result saves the image without pressing download
        // again.
        full.onRequestPermissionsResult(100, storage, new int[]{PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("\u0089PNG", new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "ISO-8859-1").substring(0, 4));
    }
}
