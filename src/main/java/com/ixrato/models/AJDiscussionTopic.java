/*
 * Each of the two fields has a getter and a setter, so instances can be filled by Gson or built by
 * hand. Neither value is checked.
 */
package com.ixrato.models;

/**
 * One discussion topic. Gson fills it from the topic list, so the field names are the JSON keys.
 * topicid is kept as a String, as in AJMessage, and is also the MQTT topic of its messages.
 */
public class AJDiscussionTopic {
    private String topicid;
    private String topic;

    public String getTopicid() {
        return topicid;
    }

    public void setTopicid(String topicid) {
        this.topicid = topicid;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
