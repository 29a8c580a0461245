/*
 * Checks AmqpMsgGenerator's three jobs: building push PDUs, building report PDUs and decoding
 * bytes back into a Pdu. Each test calls make, then reads the protobuf extension (Push.pdu or
 * Report.pdu) to check the payload. It also checks the header fields the generator fills in, such
 * as version "1.0" and a checksum equal to the payload's serialized size.
 */
package com.zaltelio.amqp.generator;

import static org.junit.jupiter.api.Assertions.*;

import com.zaltelio.amqp.proto.PmsProto.Pdu;
import com.zaltelio.amqp.proto.PmsProto.Push;
import com.zaltelio.amqp.proto.PmsProto.PushMessage;
import com.zaltelio.amqp.proto.PmsProto.Report;
import com.zaltelio.amqp.proto.PmsProto.Report.ReturnCode;
import com.zaltelio.amqp.proto.PmsProto.ReportMessage;
import com.zaltelio.amqp.proto.PmsProto.TargetInfo;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AmqpMsgGeneratorTest {

	private final AmqpMsgGenerator generator = new AmqpMsgGenerator();

	@Test
	void makesPushPdu() {
		// Taken before make so that the expected expiry can be bounded on both sides.
		long before = System.currentTimeMillis();
		Pdu pdu = generator.make(Arrays.asList(PushMessage.getDefaultInstance(), PushMessage.getDefaultInstance()), 0, "client", "key", TargetInfo.getDefaultInstance(), "grp");
		Push push = pdu.getExtension(Push.pdu);

		assertEquals(Pdu.CommandType.PUSH, pdu.getCommand());
		assertEquals("1.0", pdu.getHeader().getVersion());
		assertEquals("client", pdu.getHeader().getClientId());
		assertEquals("key", pdu.getHeader().getKey());
		assertEquals("grp", pdu.getHeader().getAppGrpKey());
		// The checksum counts only the Push extension's serialized size, not the whole PDU.
		assertEquals(push.getSerializedSize(), pdu.getHeader().getCheckSum());
		long expiredAt = pdu.getHeader().getExpiredAt();
		// Expiry 0 is expected to become the clock at make time plus 1800000 ms. For example,
		// before=1000 requires at least 1801000, and the upper bound uses the clock after the
		// call.
		assertTrue(expiredAt >= before + 1800000 && expiredAt <= System.currentTimeMillis() + 1800000);
		assertEquals(2, push.getPushMsgCount());
		// A non-null TargetInfo, even an empty default one, turns useTargeting on.
		assertTrue(push.getUseTargeting());
		assertTrue(push.hasTargetInfo());

		// The single-message overload with a null TargetInfo leaves targeting off and no
		// TargetInfo set.
		Push untargeted = generator.make(PushMessage.getDefaultInstance(), 5L, "client", "key", null, "grp").getExtension(Push.pdu);
		assertFalse(untargeted.getUseTargeting());
		assertFalse(untargeted.hasTargetInfo());
	}

	@Test
	void makesReportPdu() {
		Pdu pdu = generator.make(ReturnCode.EXPIRED, "client", "key", "grp");
		Report report = pdu.getExtension(Report.pdu);

		assertEquals(Pdu.CommandType.REPORT, pdu.getCommand());
		// A report PDU carries -1 as its expiry.
		assertEquals(-1L, pdu.getHeader().getExpiredAt());
		assertEquals(report.getSerializedSize(), pdu.getHeader().getCheckSum());
		assertEquals(ReturnCode.EXPIRED, report.getReturnCode());
		// The generated report holds exactly one ReportMessage that echoes the header key.
		ReportMessage msg = report.getReportMessage(0);
		assertEquals(1, report.getReportMessageCount());
		assertEquals("key", msg.getKey());
		assertEquals(ReportMessage.ResponseType.SEND, msg.getResType());
		assertEquals(ReportMessage.ResponseCode.NO_SEND, msg.getResult());
		// resDate is expected as exactly fourteen digits.
		assertTrue(msg.getResDate().matches("\\d{14}"));

		// The cast picks the overload that takes a ReportMessage; passing null yields a report
		// with zero messages.
		Pdu empty = generator.make((ReportMessage) null, ReturnCode.WRONG_PARAM, "client", "key", "grp");
		assertEquals(0, empty.getExtension(Report.pdu).getReportMessageCount());
	}

	@Test
	void decodesMadePduAndRejectsMalformedBytes() {
		Pdu push = generator.make(PushMessage.getDefaultInstance(), 0, "client", "key", null, "grp");
		Pdu report = generator.make(ReturnCode.EXPIRED, "client", "key", "grp");

		// Decoding the made bytes must give back an equal Pdu for both commands.
		assertEquals(push, generator.decode(push.toByteArray()));
		assertEquals(report, generator.decode(report.toByteArray()));
		// Malformed bytes must make decode return null rather than throw.
		assertNull(generator.decode(new byte[] {(byte) 0xff, 0x01}));
	}
}
