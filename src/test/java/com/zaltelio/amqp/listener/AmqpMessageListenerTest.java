/*
 * Drives AmqpMessageListener end to end by serializing PDUs from AmqpMsgGenerator into Messages. A
 * recording PmsMsgProcessor stores each callback as a row of header, payload or return code, and
 * shortContext. Through send, each test expects exactly one callback for one message and checks
 * its row. The cases cover push and report delivery, rejection of an expired push, a wrong
 * checksum or an unknown command, a processor that throws, malformed bytes and a missing
 * processor.
 */
package com.zaltelio.amqp.listener;

import static org.junit.jupiter.api.Assertions.*;

import com.zaltelio.amqp.exception.PmsProtoException;
import com.zaltelio.amqp.generator.AmqpMsgGenerator;
import com.zaltelio.amqp.proto.PmsProto.Header;
import com.zaltelio.amqp.proto.PmsProto.Pdu;
import com.zaltelio.amqp.proto.PmsProto.Push;
import com.zaltelio.amqp.proto.PmsProto.PushMessage;
import com.zaltelio.amqp.proto.PmsProto.Report;
import com.zaltelio.amqp.proto.PmsProto.Report.ReturnCode;
import com.zaltelio.amqp.proto.PmsProto.TargetInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;

class AmqpMessageListenerTest {

	private final AmqpMsgGenerator generator = new AmqpMsgGenerator();
	private final AmqpMessageListener listener = new AmqpMessageListener();
	/**
	 * JUnit 5 creates a new instance for each test, so this list starts empty in every test.
	 */
	private final List<Object[]> received = new ArrayList<Object[]>();
	/**
	 * When set, onPushMessage throws before it records anything, so only the listener's error
	 * callback can add a row.
	 */
	private boolean failOnPush;

	//호출자의 PmsMsgProcessor: 받은 것을 기록 
	private final PmsMsgProcessor processor = new PmsMsgProcessor() {
		public void init() {
		}
		public void onPushMessage(Header header, Push pushMsg, String shortContext) {
			if(failOnPush) {
				throw new IllegalStateException("processor failed");
			}
			received.add(new Object[]{header, pushMsg, shortContext});
		}
		public void onReportMessage(Header header, Report reportMessage, String shortContext) {
			received.add(new Object[]{header, reportMessage, shortContext});
		}
		public void onError(PmsProtoException e, String shortContext) {
			received.add(new Object[]{e.getHeader(), e.getReturnCode(), shortContext});
		}
	};

	private Pdu push(long expiredAt) {
		// Two messages with a default TargetInfo, so pushMsgSize is 2 and useTargeting is true.
		return generator.make(Arrays.asList(PushMessage.getDefaultInstance(), PushMessage.getDefaultInstance()), expiredAt, "client", "key", TargetInfo.getDefaultInstance(), "grp");
	}

	/**
	 * Sets the processor again on every call and requires exactly one recorded callback, so
	 * callers that send twice must clear received first.
	 */
	private Object[] send(Pdu pdu) {
		listener.setPmsMsgProcessor(processor);
		listener.onMessage(new Message(pdu.toByteArray()));
		assertEquals(1, received.size());
		return received.get(0);
	}

	@Test
	void receivesPush() {
		Pdu pdu = push(0);
		Object[] call = send(pdu);

		assertEquals(pdu.getHeader(), call[0]);
		assertEquals(pdu.getExtension(Push.pdu), call[1]);
		// The default TargetInfo is rendered as an empty string, and qosLevel shows DEFAULT when
		// nothing is set.
		assertEquals("{\"useTargeting\":\"true\", \"pushMsgSize\":\"2\", \"targetInfo\":\"\", \"qosLevel\":\"DEFAULT\"}", call[2]);
	}

	@Test
	void receivesReport() {
		Pdu pdu = generator.make(ReturnCode.EXPIRED, "client", "key", "grp");
		Object[] call = send(pdu);

		assertEquals(pdu.getHeader(), call[0]);
		assertEquals(pdu.getExtension(Report.pdu), call[1]);
		assertEquals("{\"returnCode\":\"EXPIRED\", \"reportMsgSize\":\"1\"}", call[2]);
	}

	@Test
	void rejectsExpiredPush() {
		Pdu pdu = push(System.currentTimeMillis() - 1000);
		Object[] call = send(pdu);

		assertEquals(pdu.getHeader(), call[0]);
		assertEquals(ReturnCode.EXPIRED, call[1]);
		// An expired push reaches onError with the original header and a context that reports zero
		// report messages.
		assertEquals("{\"returnCode\":\"EXPIRED\", \"reportMsgSize\":\"0\"}", call[2]);
	}

	@Test
	void rejectsWrongCheckSum() {
		Pdu push = push(0);
		Pdu report = generator.make(ReturnCode.EXPIRED, "client", "key", "grp");
		for(Pdu pdu : new Pdu[]{push, report}) {
			// Cleared because send insists on exactly one recorded callback.
			received.clear();
			// Adding one to the header checksum must give WRONG_PARAM for both push and report.
			Pdu wrong = pdu.toBuilder().setHeader(pdu.getHeader().toBuilder().setCheckSum(pdu.getHeader().getCheckSum() + 1)).build();
			assertEquals(ReturnCode.WRONG_PARAM, send(wrong)[1]);
		}
	}

	@Test
	void rejectsOtherCommand() {
		// Any command other than PUSH or REPORT, here UNKNOWN, must give INVALID_COMMAND_TYPE.
		Pdu pdu = push(0).toBuilder().setCommand(Pdu.CommandType.UNKNOWN).build();
		assertEquals(ReturnCode.INVALID_COMMAND_TYPE, send(pdu)[1]);
	}

	@Test
	void reportsProcessorFailureAsUnknownError() {
		failOnPush = true;
		// An exception thrown from onPushMessage must come back through onError as UNKNOWN_ERROR.
		assertEquals(ReturnCode.UNKNOWN_ERROR, send(push(0))[1]);
	}

	@Test
	void dropsMalformedBytesAndRunsWithoutProcessor() {
		listener.setPmsMsgProcessor(processor);
		// Bytes that do not parse must produce no callback at all, not even onError.
		listener.onMessage(new Message(new byte[] {(byte) 0xff, 0x01}));
		assertTrue(received.isEmpty());

		listener.setPmsMsgProcessor(null);
		// With no processor set, an expired push (expiry 1) and a valid push (expiry 0) must both
		// pass through without throwing.
		assertDoesNotThrow(() -> listener.onMessage(new Message(push(1).toByteArray())));
		assertDoesNotThrow(() -> listener.onMessage(new Message(push(0).toByteArray())));
	}
}
