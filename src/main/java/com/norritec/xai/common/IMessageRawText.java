package com.norritec.xai.common;

/**
 * One message text as read from the message table.
 */
public interface IMessageRawText {

	int getNumber();

	String getText();
}
