/*
 * Shows the detail screen for one thought, chosen by the "AJ_THOUGHT_ID" intent extra, and lets
 * the user read and post comments on it. onCreate takes the thought from Thought.getThought, or,
 * when opened from a notification, clears the app's notifications and fetches it with
 * loadThoughtDetails. Both paths end in initView, which fills the views and wires the comments
 * row. A tap on that row runs loadComments, and its reply is turned into a popup list with a send
 * box by handleCommentsResponse. Sending goes through handleAddComment, which makes sure a user
 * name is stored in the "AJ_PREF" preferences before addComment posts the comment.
 */
package com.ixrato;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.Comment;
import com.ixrato.models.Thought;
import com.ixrato.utils.AlertCallBack;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.ixrato.utils.Utility.LOG;

public class ThoughtDetailActivity extends AppCompatActivity {

    private static final String TAG = "THOUGHT_DETAIL";

    private Context mContext;

    /**
     * Set in onCreate or by the detail reply. Every comment request reads its id, so the comment
     * paths assume a thought has already been shown.
     */
    private Thought mThought;

    /**
     * Stays null until the first comments reply arrives, and a new window replaces it on every
     * load. The back and send buttons dismiss whichever window is current.
     */
    private PopupWindow commentsPopupWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thought_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // The try block keeps a missing action bar from stopping the screen; the failure is
            // only logged.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            LOG(TAG, e);

        }

        mContext = this;

        Intent i = getIntent();
        // With no extra, an empty id, or an id that Thought.getThought does not know, the screen
        // leaves without showing anything.
        if (i.hasExtra("AJ_THOUGHT_ID")) {
            String thoughtId = i.getStringExtra("AJ_THOUGHT_ID");
            if (TextUtils.isEmpty(thoughtId)) {
                onBackPressed();
                finish();
                return;
            }

            // Picks the data source: false reads the thought from local data, true fetches it from
            // the server.
            boolean fromNotification = i.getBooleanExtra("AJ_FROM_NOTIFICATION", false);
            if (!fromNotification) {
                mThought = Thought.getThought(ThoughtDetailActivity.this, thoughtId);
                if (mThought == null) {
                    onBackPressed();
                    finish();
                } else {
                    initView(mThought);
                }
            } else {
                //Clear all notifications
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, not only the one that
                // opened this screen.
                manager.cancelAll();
                loadThoughtDetails(thoughtId);
            }
        } else {
            onBackPressed();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each return to the screen initialises the ads SDK again and
        // requests a new banner.
        loadGoogleAd();
    }

    /**
     * Fills the views from the thought and wires the comments row. A missing view or a null title
     * or content throws into the catch, which only logs. In that case the comments listener below
     * is never set, so comments cannot be opened.
     */
    private void initView(Thought thought) {
        try {
            TextView tvTitle = (TextView) findViewById(R.id.thought_title);
            TextView tvCreated = (TextView) findViewById(R.id.thought_created);
            TextView tvContent = (TextView) findViewById(R.id.thought_content);
            ImageView imgThought = (ImageView) findViewById(R.id.thought_image);
            TextView tvPersonName = (TextView) findViewById(R.id.thought_person_name);

            // Title and content are rendered through Html.fromHtml, so markup in them is shown as
            // formatting.
            tvTitle.setText(Html.fromHtml(thought.getTitle()));
            tvCreated.setText(thought.getCreated());
            tvContent.setText(Html.fromHtml(thought.getContent()));

            // The literal text "null", in any letter case, is treated the same as an empty value,
            // so the image view is hidden instead of loaded. The same rule applies to the person
            // name below.
            if (TextUtils.isEmpty(thought.getImageUrl()) || "null".equalsIgnoreCase(thought.getImageUrl())) {
                imgThought.setVisibility(View.GONE);
            } else {
                //load image
                Glide.with(this).load(thought.getImageUrl()).into(imgThought);
            }

            if (TextUtils.isEmpty(thought.getPersonName()) || "null".equalsIgnoreCase(thought.getPersonName())) {
                tvPersonName.setVisibility(View.GONE);
            } else {
                tvPersonName.setText(thought.getPersonName());
            }

            // Comments are fetched only when this row is tapped, never when the screen opens.
            RelativeLayout relComments = (RelativeLayout) findViewById(R.id.relComments);
            relComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadComments();
                }
            });
        } catch (Exception e) {
            LOG(TAG, e);
        }
    }

    private void loadGoogleAd() {
        try {
            // Any failure here is only logged, so the screen keeps working without the banner.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            try {
                LOG(TAG, e);
            } catch (Exception e1) {
                LOG(TAG, e1);
            }
        }
    }

    /**
     * Sends the phone details from Utility.getPhoneDetails plus the thought id and the
     * GET_THOUGHT_DETAILS action, with the loading_thought_detail text for the request.
     */
    private void loadThoughtDetails(final String thoughtId) {
        LOG(TAG, "Enter loadThoughtDetails, thought_id = " + thoughtId);
        LinkedHashMap<String, String> map = Utility.getPhoneDetails(mContext);
        map.put("thought_id", thoughtId);
        map.put("action", "GET_THOUGHT_DETAILS");

        String url = "http://api.service.example/ServiceThought";
        Utility.httpRequest(mContext, url, map, true, getString(R.string.loading_thought_detail),
                new VolleyResponseListner() {
                    @Override
                    public void onResponse(String mResponse) {
                        try {
                            LOG(TAG, "Enter onResponse");
                            JSONObject jResponse = new JSONObject(mResponse);
                            String status = jResponse.getString("status");
                            // Only the status "ok" is accepted. Any other status, unparseable JSON
                            // or a missing key all end in handleThoughtError.
                            if ("ok".equals(status)) {
                                mThought = Thought.parse(jResponse.getJSONObject("response"));
                                // The id is copied from the request, not read from the reply, so
                                // later comment requests use the id the screen was opened with.
                                mThought.setId(thoughtId);
                                initView(mThought);
                            } else {
                                handleThoughtError();
                            }
                        } catch (Exception e) {
                            LOG(TAG, e);
                            handleThoughtError();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        LOG(TAG, "Enter onError");
                        handleThoughtError();
                    }
                });
    }

    /**
     * Offers a retry or a cancel. Retry re-reads the id from the intent, not from a parameter, so
     * it always asks for the thought the screen was opened with. The user can keep retrying as
     * often as the request keeps failing. Cancel leaves the screen.
     */
    private void handleThoughtError() {
        LOG(TAG, "Enter handleThoughtError");
        Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.unable_to_load_thought),
                getString(R.string.retry_label),
                true, getString(R.string.cancel_label),
                new AlertCallBack() {
                    @Override
                    public void onOkClick() {
                        LOG(TAG, "handleNewsError, retry clicked");
                        loadThoughtDetails(getIntent().getStringExtra("AJ_THOUGHT_ID"));
                    }

                    @Override
                    public void onCancelClick() {
                        LOG(TAG, "handleNewsError, cancel clicked");
                        onBackPressed();
                    }
                });
    }

    /**
     * Requests the comment list for mThought's id. A reply of "ok" goes to handleCommentsResponse.
     * Any other status shows the server's "errormsg" text. A parse failure or a network error
     * shows the generic comments_load_error alert. None of these alerts act on their buttons.
     */
    private void loadComments() {
        LOG(TAG, "in loadComments");
        LinkedHashMap<String, String> map = Utility.getPhoneDetails(mContext);
        map.put("thought_id", mThought.getId());
        map.put("action", "GET_COMMENTS_FOR_APP");

        String url = "http://api.service.example/ServiceThought";
        Utility.httpRequest(mContext, url, map, true, getString(R.string.loading_comments),
                new VolleyResponseListner() {
                    @Override
                    public void onResponse(String mResponse) {
                        try {
                            LOG(TAG, "Enter onResponse");
                            JSONObject jResponse = new JSONObject(mResponse);
                            String status = jResponse.getString("status");
                            if ("ok".equals(status)) {
                                handleCommentsResponse(jResponse);
                            } else {
                                Utility.showAlert(mContext, getString(R.string.app_name), jResponse.getString("errormsg"),
                                        getString(R.string.ok_label), false, null, new AlertCallBack() {
                                            @Override
                                            public void onOkClick() {

                                            }

                                            @Override
                                            public void onCancelClick() {

                                            }
                                        });
                            }
                        } catch (Exception e) {
                            LOG(TAG, e);
                            Utility.showAlert(mContext, getString(R.string.app_name),
                                    getString(R.string.comments_load_error),
                                    getString(R.string.ok_label), false, null, new AlertCallBack() {
                                        @Override
                                        public void onOkClick() {

                                        }

                                        @Override
                                        public void onCancelClick() {

                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        LOG(TAG, "Enter onError");
                        Utility.showAlert(mContext, getString(R.string.app_name),
                                getString(R.string.comments_load_error),
                                getString(R.string.ok_label), false, null, new AlertCallBack() {
                                    @Override
                                    public void onOkClick() {

                                    }

                                    @Override
                                    public void onCancelClick() {

                                    }
                                });
                    }
                });
    }

    /**
     * Builds the comment list and opens it in a popup centred on the screen. An empty or absent
     * array still opens the popup, with an empty list. If any element lacks "comment_by" or
     * "comment_text", the whole popup is replaced by an error toast.
     */
    private void handleCommentsResponse(JSONObject jResponse) {
        try {
            JSONArray array = jResponse.getJSONArray("response");
            List<Comment> listComments = new ArrayList<Comment>();
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jComment = array.getJSONObject(i);
                    Comment c = new Comment();
                    c.setCommentBy(jComment.getString("comment_by"));
                    c.setCommentText(jComment.getString("comment_text"));
                    listComments.add(c);
                }
            }

            LayoutInflater inflater = this.getLayoutInflater();
            // Inflated with no parent because the view becomes a popup's content, not part of the
            // activity layout.
            View popUpView = inflater.inflate(R.layout.layout_popup_comments, null);
            ListView listViewComments = (ListView) popUpView.findViewById(R.id.listView_comments);
            ImageView imgBack = (ImageView) popUpView.findViewById(R.id.img_back);
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentsPopupWindow != null && commentsPopupWindow.isShowing()) {
                        commentsPopupWindow.dismiss();
                    }
                }
            });

            final ImageView imgSend = (ImageView) popUpView.findViewById(R.id.img_send);
            final EditText etComment = (EditText) popUpView.findViewById(R.id.edit_comment);
            // Empty text marks the field with an error and keeps the popup open. Any other text
            // goes to handleAddComment, which closes the popup first.
            imgSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comment = etComment.getText().toString();
                    if (TextUtils.isEmpty(comment)) {
                        etComment.setError(getString(R.string.error_enter_comment));
                    } else {
                        handleAddComment(comment);
                    }
                }
            });

            CommentAdapter adapter = new CommentAdapter(mContext, R.layout.layout_item_comment, listComments);
            listViewComments.setAdapter(adapter);

            // The window is 350 by 500 dp, converted to pixels for this screen's density.
            commentsPopupWindow = new PopupWindow(popUpView,
                    Utility.getPixelsFromDP(mContext, 350), Utility.getPixelsFromDP(mContext, 500));
            commentsPopupWindow.setContentView(popUpView);

            // setElevation is available only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                commentsPopupWindow.setElevation(1.0f);
            }

            // Resize mode lets the keyboard shrink the popup instead of covering the comment box.
            commentsPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            commentsPopupWindow.setOutsideTouchable(true);
            commentsPopupWindow.setTouchable(true);
            // Focusable is what lets the EditText inside the popup receive keyboard input.
            // Together with outside-touchable and a background, it also lets a touch outside the
            // popup close it.
            commentsPopupWindow.setFocusable(true);
            commentsPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            commentsPopupWindow.showAtLocation((View) findViewById(R.id.thoughtDetailActivity), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            LOG(TAG, e);
            Toast.makeText(mContext, getString(R.string.comments_load_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the popup, then makes sure a user name is stored under "CUSTOMER_NAME" before
     * posting. The comment text survives in the final parameter even though its popup is gone. If
     * the name is missing, a dialog asks for it. Cancelling that dialog drops the comment.
     */
    private void handleAddComment(final String commentText) {
        try {
            if (commentsPopupWindow != null && commentsPopupWindow.isShowing()) {
                commentsPopupWindow.dismiss();
            }

            SharedPreferences prefs = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
            String userName = prefs.getString("CUSTOMER_NAME", null);
            if (TextUtils.isEmpty(userName)) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
                final EditText input = new EditText(mContext);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                builder.setView(input);

                builder.setMessage(getString(R.string.please_enter_name));
                // The OK handler is attached after show(), on the button itself, so an empty name
                // keeps the dialog open. A listener passed here would let the dialog close on
                // every tap.
                builder.setPositiveButton(getString(R.string.ok_label), null);

                builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                final AlertDialog nameDialog = builder.show();
                nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String userName = input.getText().toString();
                        if (TextUtils.isEmpty(userName)) {
                            input.setError(getString(R.string.please_enter_name));
                        } else {
                            SharedPreferences prefs = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("CUSTOMER_NAME", userName);
                            // commit writes the name synchronously, so it is stored before
                            // addComment runs. Later comments skip the dialog.
                            editor.commit();
                            nameDialog.dismiss();

                            addComment(userName, commentText);
                        }
                    }
                });
            } else {
                addComment(userName, commentText);
            }
        } catch (Exception e) {
            LOG(TAG, e);
        }
    }

    /**
     * Posts the thought id, user name and comment text. Success only shows the comment_added
     * alert. The popup is not reopened, so the new comment shows up only when comments are loaded
     * again.
     */
    private void addComment(String userName, String commentText) {
        try {
            LinkedHashMap<String, String> map = Utility.getPhoneDetails(mContext);
            map.put("thought_id", mThought.getId());
            map.put("action", "ADD_COMMENT");
            map.put("user_name", userName);
            map.put("comment", commentText);

            String url = "http://api.service.example/ServiceThought";
            Utility.httpRequest(mContext, url, map, true, getString(R.string.loading_adding_comment),
                    new VolleyResponseListner() {
                        @Override
                        public void onResponse(String mResponse) {
                            try {
                                LOG(TAG, "Enter onResponse");
                                JSONObject jResponse = new JSONObject(mResponse);
                                String status = jResponse.getString("status");
                                if ("ok".equals(status)) {
                                    Utility.showAlert(mContext, getString(R.string.app_name), getString(R.string.comment_added),
                                            getString(R.string.ok_label), false, null, new AlertCallBack() {
                                                @Override
                                                public void onOkClick() {

                                                }

                                                @Override
                                                public void onCancelClick() {

                                                }
                                            });
                                } else {
                                    Utility.showAlert(mContext, getString(R.string.app_name), jResponse.getString("errormsg"),
                                            getString(R.string.ok_label), false, null, new AlertCallBack() {
                                                @Override
                                                public void onOkClick() {

                                                }

                                                @Override
                                                public void onCancelClick() {

                                                }
                                            });
                                }
                            } catch (Exception e) {
                                LOG(TAG, e);
                                // A parse failure is routed into onError, so it shows the same
                                // error_adding_comment alert as a network failure.
                                onError(new VolleyError(e));
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            LOG(TAG, "Enter onError");
                            Utility.showAlert(mContext, getString(R.string.app_name),
                                    getString(R.string.error_adding_comment),
                                    getString(R.string.ok_label), false, null, new AlertCallBack() {
                                        @Override
                                        public void onOkClick() {

                                        }

                                        @Override
                                        public void onCancelClick() {

                                        }
                                    });
                        }
                    });
        } catch (Exception e) {
            LOG(TAG, e);
        }
    }

    /**
     * Renders each comment's author and text. It keeps its own reference to the list it was built
     * with, so getView indexes the same list the adapter counts.
     */
    private class CommentAdapter extends ArrayAdapter {

        private List<Comment> listComments;

        public CommentAdapter(@NonNull Context context,
                              @LayoutRes int resource, List<Comment> listComments) {
            super(context, resource, listComments);
            this.listComments = listComments;
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. A row is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_comment, null);
            }

            TextView tvUser = (TextView) convertView.findViewById(R.id.txt_unm);
            TextView tvComment = (TextView) convertView.findViewById(R.id.txt_post);
            Comment comment = listComments.get(position);
            tvUser.setText(comment.getCommentBy());
            tvComment.setText(comment.getCommentText());

            return convertView;
        }
    }
}
