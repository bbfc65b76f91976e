/*
 * Runs a live chat for one discussion topic: history is fetched over HTTP, new messages arrive
 * over MQTT, and sent text is posted over HTTP. onCreate checks the topic extras, asks for a
 * sender name if none is stored, wires the ChatView send button and loads earlier messages.
 * onResume connects to the broker on a background thread and subscribes to the topic id, and
 * onPause disconnects. MQTT payloads are parsed on the client's thread and handed to the main
 * thread through DiscussionDetailsHandler, which renders them with updateUI. mLatestMsgid, set by
 * initMessages and updateUI, drops messages already shown, and mSenderName decides whether a
 * message is drawn as the user's own.
 */
package com.ixrato;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixrato.models.AJDiscussionTopic;
import com.ixrato.models.AJMessage;
import com.ixrato.utils.Utility;
import com.ixrato.utils.VolleyResponseListner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shrikanthravi.chatview.data.Message;
import com.shrikanthravi.chatview.widget.ChatView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.ixrato.utils.Utility.LOG;

public class DiscussionDetailActivity extends AppCompatActivity
    implements MqttCallbackExtended {

    /**
     * Holds only the id and name from the intent; the id is both the HTTP topic parameter and the
     * MQTT topic.
     */
    private AJDiscussionTopic mDiscussionTopicObj;

    private Context mContext;

    /**
     * Stored under CUSTOMER_NAME; sent as message_by and compared with each message's author to
     * pick the right-hand or left-hand bubble.
     */
    private String mSenderName;

    private ChatView mChatView;

    public static final String TAG = "DISC_DETAIL";

    private Gson mGson;

    /**
     * Starts at -1 so any live message passes before history loads. If history ends at id 57, a
     * live message with id 57 is dropped and 58 is shown.
     */
    private int mLatestMsgid = -1;

    private Bitmap mBitMapAvatar;

    private static final int MSG_UPDATE_UI = 102;

    /**
     * Created with the activity on the main thread, so its messages are handled on the main
     * looper.
     */
    private DiscussionDetailsHandler mHandler = new DiscussionDetailsHandler(this);

    private MqttClient mMqttClient;

    private int mqttConnectRetryCount;

    private boolean isMqttConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e) {
            LOG(TAG,e);
        }

        mContext = this;
        Intent intent = getIntent();
        // Both extras must be present and non-empty, or the screen closes without building any
        // view.
        if(intent.hasExtra("AJ_TOPIC_ID") && intent.hasExtra("AJ_TOPIC_NAME")) {
            String topicid = intent.getStringExtra("AJ_TOPIC_ID");
            String topicname = intent.getStringExtra("AJ_TOPIC_NAME");
            if(TextUtils.isEmpty(topicid)||TextUtils.isEmpty(topicname)) {
                onBackPressed();
                finish();
            }else {
                //check if launching from notification
                boolean isFromNotification = intent.getBooleanExtra("AJ_FROM_NOTIFICATION",false);
                if(isFromNotification) {
                    // cancelAll removes every notification of the app, not only the one for this
                    // topic.
                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancel the persistent notification.
                    mNotificationManager.cancelAll();
                }
                mDiscussionTopicObj = new AJDiscussionTopic();
                mDiscussionTopicObj.setTopicid(topicid);
                mDiscussionTopicObj.setTopic(topicname);
                //Init Sender Name
                initSenderName();
                initView();
                loadMessages();
            }
        }else {
            onBackPressed();
            finish();
        }
        mGson  = new Gson();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's Up arrow behaves exactly like Back.
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Connects to the MQTT broker off the main thread
    private class ConnectMqttAsync extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void ... voids) {
            connectMqtt();
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts a new connect task, and connectMqtt closes any earlier client before
        // making a new one.
        new ConnectMqttAsync().execute();

        try {
            IxraToApplication application = (IxraToApplication) getApplication();
            // Marks this screen as the active one in the application object; onPause clears the
            // mark.
            application.setActiveActivityTag(TAG);
        }catch(Exception e) {
            LOG(TAG,e);
        }
        // Ads are initialized and loaded on every resume, and any failure is only logged.
        loadGoogleAd();
    }

    private void loadGoogleAd() {
        try {
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }catch(Exception e) {
            try {
                LOG(TAG,e);
            }catch(Exception ee) {
                LOG(TAG,ee);
            }
        }
    }

    @Override
    protected void onPause() {
        // After a connect still running (the same serial executor), so its client is closed too.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                disconnectMqtt();
            }
        });
        try {
            IxraToApplication application = (IxraToApplication) getApplication();
            application.setActiveActivityTag(null);
        }catch(Exception e) {
            LOG(TAG,e);
        }
        super.onPause();
    }

    private void connectMqtt() {
        LOG(TAG,"connectMqtt");
        try {
            // Any earlier client is disconnected and closed before it is replaced, so at most one
            // client is kept open.
            if(mMqttClient != null) {
                if(mMqttClient.isConnected()) {
                    mMqttClient.disconnect();
                }
                mMqttClient.close();
                mMqttClient = null;
            }
            // The client id is the phone UUID and state lives only in memory. The clean session
            // makes the broker drop earlier subscriptions, so the topic is subscribed again on
            // every connect.
            mMqttClient = new MqttClient("tcp://citydirectory.example", Utility.getPhoneUUID(mContext), new MemoryPersistence());
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setCleanSession(true);
            mMqttClient.connect(connOpts);
            mMqttClient.setCallback(this);
            LOG(TAG,"MQTT Connected");
            // QoS 2 asks the broker for exactly-once delivery on this topic.
            mMqttClient.subscribe( mDiscussionTopicObj.getTopicid(), 2);

        }catch(Exception e) {
            Log.e(TAG,"Exception in initMQTT",e);
            // Without the broker no live messages come: say so.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, getString(R.string.network_timeout_error), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Re-subscribes the current client to the topic id; failures are only logged.
     */
    private void subscribeTopic() {
        try {
            mMqttClient.subscribe( mDiscussionTopicObj.getTopicid(), 2);
        }catch(Exception e) {
            LOG(TAG,e);
        }
    }
    /**
     * Only disconnects; the client object remains until the next connectMqtt closes and replaces
     * it.
     */
    private void disconnectMqtt() {
        try {
            LOG(TAG,"disconnectMqtt");
            if(mMqttClient != null) {
                if(mMqttClient.isConnected()) {
                    mMqttClient.disconnect();
                }
            }
        }catch(Exception e) {
            LOG(TAG,"Exception in disconnectMqtt",e);
        }

    }

    /**
     * A static class holding a WeakReference, so queued messages don't keep a finished activity
     * alive; a cleared reference just drops the message.
     */
    private static class DiscussionDetailsHandler extends Handler {
        private final WeakReference<DiscussionDetailActivity> mActivity;

        public DiscussionDetailsHandler(DiscussionDetailActivity activity) {
            mActivity = new WeakReference<DiscussionDetailActivity>(activity);

        }
        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            if(what == MSG_UPDATE_UI){
                //update UI
                try {
                    LOG(TAG,"Received handler message update UI");
                    DiscussionDetailActivity activity = mActivity.get();
                    if(activity!=null) {
                        // updateUI changes the ChatView, so it runs here on the main thread rather
                        // than on the MQTT thread.
                        activity.updateUI((AJMessage)msg.obj);
                    }
                }catch(Exception e) {
                    LOG(TAG,e);
                }
            }
        }
    }


    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        try {
            LOG(TAG,"connectComplete, reconnect = " + reconnect);
            isMqttConnected = true;
            // After a connection completes, the topic is subscribed again.
            subscribeTopic();
        }catch(Exception e) {
            LOG(TAG,"Exception in connectComplete");
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        try {
            LOG(TAG,"connectionLost, cause = " + cause.getMessage());
            // A lost connection starts a new connect task, which builds a fresh client rather than
            // reusing this one.
            new ConnectMqttAsync().execute();

        }catch(Exception e) {
            LOG(TAG,"Exception in connectionLost");
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        try {
            LOG(TAG,"messageArrived, topic = "+topic);
            // The payload bytes are decoded with the platform default charset before Gson parses
            // them as an AJMessage.
            String data = new String(message.getPayload());
            LOG(TAG,"message = "+data);
            AJMessage msg = mGson.fromJson(data, AJMessage.class);
            //handle the new ajmessage obj
            if(msg.getMessageid() > mLatestMsgid) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI, msg));
            }
        }catch(Exception e) {
            LOG(TAG,"Exception in messageArrived",e);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
    private void initSenderName() {
        SharedPreferences pref = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
        // A null or empty stored name triggers the name dialog.
        mSenderName = pref.getString("CUSTOMER_NAME", null);

        if(TextUtils.isEmpty(mSenderName)) {//ask for name
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            final EditText input = new EditText(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            builder.setView(input);
            builder.setMessage(DiscussionDetailActivity.this.getString(R.string.please_enter_name));
            // The positive button gets a null listener and is overridden after show(), so an empty
            // name leaves the dialog open with an error instead of dismissing it.
            builder.setPositiveButton(DiscussionDetailActivity.this.getString(R.string.ok_label), null);
            builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Declining to give a name leaves the chat screen.
                    onBackPressed();
                }
            });
            final AlertDialog nameDialog = builder.show();
            nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSenderName = input.getText().toString();
                    if(TextUtils.isEmpty(mSenderName)) {
                        input.setError(getString(R.string.please_enter_name));

                    } else {
                        //set internal value
                        SharedPreferences pref = getSharedPreferences("AJ_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("CUSTOMER_NAME", mSenderName);
                        // commit writes the name synchronously, so later reads of AJ_PREF see it
                        // at once.
                        editor.commit();
                        nameDialog.dismiss();
                    }
                }
            });
        }
    }
    private void initView() {
        try {
            setTitle(mDiscussionTopicObj.getTopic());



            mChatView = (ChatView)findViewById(R.id.chatView);
            // Text from the send button goes straight to handleSendMsg.
            mChatView.setOnClickSendButtonListener(new ChatView.OnClickSendButtonListener() {
                @Override
                public void onSendButtonClick(String text) {
                    handleSendMsg(text);

                }
            });

        }catch( Exception e) {
            LOG(TAG,e);
        }
    }
    private void handleSendMsg(String msg) {

        try {
            // Initialize the params
            LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
            params.put("action","ADD_MSG");
            params.put("message_text", msg);
            params.put("message_by", mSenderName);
            params.put("discussion_topic_id", mDiscussionTopicObj.getTopicid());
            // The send reply is only logged, and nothing is added to the chat here; errors are
            // shown as a toast.
            Utility.httpRequest(mContext, "https://app.citydirectory.example/ServiceDiscussion", params, new VolleyResponseListner() {
                @Override
                public void onResponse(String response) {
                    LOG(TAG,response);
                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(mContext, Utility.getErrorString(mContext, error), Toast.LENGTH_LONG).show();
                }
            });
        }catch(Exception e) {
            LOG(TAG,e);
        }
    }

    private void loadMessages() {
        try {
            LinkedHashMap<String, String> params = Utility.getPhoneDetails(mContext);
            params.put("action", "GET_DISCUSSED_MSGS");
            params.put("topic_id",mDiscussionTopicObj.getTopicid());

            // Fetches the stored messages for this topic, with a loading message while the request
            // runs.
            Utility.httpRequest(mContext, "https://app.citydirectory.example/ServiceDiscussion", params, true, "Loading messages", new VolleyResponseListner() {
                @Override
                public void onResponse(String response) {
                    try {
                        LOG(TAG,response);
                        JSONObject obj = new JSONObject(response);
                        String status = obj.getString("status");
                        if ("ok".equals(status)) {
                            JSONArray array = obj.getJSONArray("response");

                            // A TypeToken gives Gson the element type, which generic erasure would
                            // otherwise hide, so the array string becomes a List of AJMessage.
                            List<AJMessage> messages = mGson.fromJson(array.toString(), new TypeToken<List<AJMessage>>() {
                            }.getType());
                            LOG(TAG, "message size = " + messages.size());
                            // Replies with a status other than "ok" are ignored, leaving the chat
                            // empty.
                            initMessages(messages);
                        }
                    }catch(Exception e) {
                        LOG(TAG,e);
                    }
                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }catch (Exception e){

        }
    }
    private void initMessages(List<AJMessage> messages) {
        // The last entry's id becomes the watermark; an empty list throws here, the caller's catch
        // logs it, and mLatestMsgid stays -1.
        mLatestMsgid = messages.get(messages.size()-1).getMessageid();
        LOG(TAG,"latest msg id = "+mLatestMsgid);
        Message message;
        for (AJMessage msg :
                messages) {
            message = new Message();
            message.setBody(msg.getText());
            // Messages whose author equals mSenderName go on the right and all others on the left;
            // with no sender name every message goes on the left.
            if(mSenderName != null && mSenderName.equals(msg.getMsgBy())){
                message.setType(Message.RightSimpleMessage);
            }
            else {
                message.setType(Message.LeftSimpleMessage);
            }
            message.setTime(msg.getCreated());
            message.setUserName(msg.getMsgBy());
            mChatView.addMessage(message);
        }
    }
    private void updateUI(AJMessage msg) {

        // Raises the watermark so a repeated delivery of this id is dropped in messageArrived.
        mLatestMsgid = msg.getMessageid();
        Message message = new Message();
        message.setBody(msg.getText());
        if(mSenderName != null && mSenderName.equals(msg.getMsgBy())){
            message.setType(Message.RightSimpleMessage);
        }
        else {
            message.setType(Message.LeftSimpleMessage);
        }
        message.setTime(msg.getCreated());
        message.setUserName(msg.getMsgBy());
        mChatView.addMessage(message);
    }
}
