// Stand-in for the ChatView library's widget: a plain working chat box built from framework views.
package com.shrikanthravi.chatview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.shrikanthravi.chatview.data.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat box: the messages in the order added, each a TextView (user name, body, time) on the
 * right for Message.RightSimpleMessage and on the left otherwise; below them a text box and a
 * Send button that hands the typed text to the listener and clears the box.
 */
public class ChatView extends LinearLayout {

    public interface OnClickSendButtonListener {
        void onSendButtonClick(String text);
    }

    private final List<Message> mMessageList = new ArrayList<>();
    private final ScrollView mScrollView;
    private final LinearLayout mMessagesLayout;
    private final EditText mInput;
    private OnClickSendButtonListener mOnClickSendButtonListener;

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mScrollView = new ScrollView(context);
        mMessagesLayout = new LinearLayout(context);
        mMessagesLayout.setOrientation(VERTICAL);
        mScrollView.addView(mMessagesLayout, new ScrollView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        mInput = new EditText(context);
        inputRow.addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mInput.getText().toString();
                mInput.setText("");
                if (mOnClickSendButtonListener != null) {
                    mOnClickSendButtonListener.onSendButtonClick(text);
                }
            }
        });
        inputRow.addView(sendButton, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnClickSendButtonListener(OnClickSendButtonListener listener) {
        mOnClickSendButtonListener = listener;
    }

    /** Shows the message below the others and scrolls to it. */
    public void addMessage(Message message) {
        mMessageList.add(message);

        int side = Message.RightSimpleMessage.equals(message.getType()) ? Gravity.END : Gravity.START;
        TextView textView = new TextView(getContext());
        textView.setText(message.getUserName() + "\n" + message.getBody() + "\n" + message.getTime());
        textView.setGravity(side);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = side;
        mMessagesLayout.addView(textView, params);

        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /** The messages shown, in order. */
    public List<Message> getMessageList() {
        return mMessageList;
    }
}
