/*
 * Plain holder for one message: its numeric id, text, sender, creation time and the topic it
 * belongs to, with no parsing or checks of its own.
 */
package com.ixrato.models;

public class AJMessage {
	/**
	 * The message id is an int, while topicid is kept as a String.
	 */
	private int messageid;
	private String text;
	private String msgBy;
	private String created;
	private String topicid;
	
	public int getMessageid() {
		return messageid;
	}
	public void setMessageid(int messageid) {
		this.messageid = messageid;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getMsgBy() {
		return msgBy;
	}
	public void setMsgBy(String msgBy) {
		this.msgBy = msgBy;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getTopicid() {
		return topicid;
	}
	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}
	
}
