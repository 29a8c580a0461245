/*
 * Builds three PDUs with AmqpMsgGenerator (a two-message push, an EXPIRED report and a push whose
 * expiry is one second in the past) and turns each into bytes. It hands each one to an
 * AmqpMessageListener as a Spring AMQP Message, with no broker in between. The listener passes
 * what it decodes to an anonymous PmsMsgProcessor that only prints it, so the processor must be
 * set on the listener before onMessage is first called.
 */
package com.zaltelio.amqp.example;

import com.zaltelio.amqp.exception.PmsProtoException;
import com.zaltelio.amqp.generator.AmqpMsgGenerator;
import com.zaltelio.amqp.listener.AmqpMessageListener;
import com.zaltelio.amqp.listener.PmsMsgProcessor;
import com.zaltelio.amqp.proto.PmsProto.Header;
import com.zaltelio.amqp.proto.PmsProto.Pdu;
import com.zaltelio.amqp.proto.PmsProto.Push;
import com.zaltelio.amqp.proto.PmsProto.PushMessage;
import com.zaltelio.amqp.proto.PmsProto.Report;
import com.zaltelio.amqp.proto.PmsProto.Report.ReturnCode;

import java.util.Arrays;

import org.springframework.amqp.core.Message;

/**
 * 예제: push, report, 만료된 push PDU 를 만들어 AmqpMessageListener 에 넘기고 받은 것을 출력한다.
 * 브로커 없이 호출자의 몫(PDU 생성, Message 전달, PmsMsgProcessor)만 한다.
 */
public class PmsExample {

	public static void main(String[] args) {
		PmsMsgProcessor processor = new PmsMsgProcessor() {
			public void init() {
				System.out.println("processor init");
			}
			public void onPushMessage(Header header, Push pushMsg, String shortContext) {
				System.out.printf("PUSH   clientId=%s key=%s pushMsgCount=%d %s%n", header.getClientId(), header.getKey(), pushMsg.getPushMsgCount(), shortContext);
			}
			public void onReportMessage(Header header, Report reportMessage, String shortContext) {
				System.out.printf("REPORT clientId=%s key=%s reportMsgCount=%d %s%n", header.getClientId(), header.getKey(), reportMessage.getReportMessageCount(), shortContext);
			}
			public void onError(PmsProtoException e, String shortContext) {
				// The header comes from the exception, so errors can still be traced to a client
				// and key.
				System.out.printf("ERROR  clientId=%s key=%s %s (%s) %s%n", e.getHeader().getClientId(), e.getHeader().getKey(), e.getReturnCode(), e.getMessage(), shortContext);
			}
		};
		processor.init();

		AmqpMessageListener listener = new AmqpMessageListener();
		listener.setPmsMsgProcessor(processor);

		AmqpMsgGenerator generator = new AmqpMsgGenerator();
		PushMessage msg = PushMessage.getDefaultInstance();
		// Expiry 0 and a null target info give a push whose expiry the generator moves thirty
		// minutes ahead, with targeting off.
		Pdu push = generator.make(Arrays.asList(msg, msg), 0, "client-1", "push-key", null, "app-group");
		Pdu report = generator.make(ReturnCode.EXPIRED, "client-1", "report-key", "app-group");
		// An expiry already in the past makes the listener send this push to onError with EXPIRED,
		// not to onPushMessage.
		Pdu expired = generator.make(msg, System.currentTimeMillis() - 1000, "client-1", "expired-key", null, "app-group");

		for(Pdu pdu : new Pdu[]{push, report, expired}) {
			listener.onMessage(new Message(pdu.toByteArray()));
		}
	}
}
