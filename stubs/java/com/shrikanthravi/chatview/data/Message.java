// Stand-in for the ChatView library's message: one chat message.
package com.shrikanthravi.chatview.data;

/**
 * One chat message. The type says which side it is shown on.
 */
public class Message {

    /** Shown on the left: a message from someone else. */
    public static final String LeftSimpleMessage = "LeftSimpleMessage";
    /** Shown on the right: a message from the user. */
    public static final String RightSimpleMessage = "RightSimpleMessage";

    private String mBody;
    private String mType;
    private String mTime;
    private String mUserName;

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }
}
