/*
 * Callbacks driven by AmqpMessageListener, which calls onPushMessage, onReportMessage and onError
 * with the header, body or exception plus a short JSON-like context string; init is not called
 * there.
 */
package com.zaltelio.amqp.listener;

import com.zaltelio.amqp.exception.PmsProtoException;
import com.zaltelio.amqp.proto.PmsProto.Header;
import com.zaltelio.amqp.proto.PmsProto.Push;
import com.zaltelio.amqp.proto.PmsProto.Report;

public interface PmsMsgProcessor {
	
	//초기화 
	void init();
	
	//PUSH 메시지 수신 
	void onPushMessage(Header header, Push pushMsg, String shortContext);
	
	//Report 메시지 수신 
	void onReportMessage(Header header, Report reportMessage, String shortContext);
	
	//Error 발생 
	void onError(PmsProtoException e, String shortContext);
}
