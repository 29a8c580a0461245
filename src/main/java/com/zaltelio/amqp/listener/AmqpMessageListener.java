/*
 * Receives AMQP messages, decodes each body into a Pdu and dispatches it by command. PUSH messages
 * are checked for expiry and body size before going to onPushMessage; REPORT messages are
 * size-checked and go to onReportMessage. Decoding failures are only logged, while later failures
 * become a PmsProtoException passed to onError. The processor is set through setPmsMsgProcessor,
 * and while it is null messages are only logged.
 */
package com.zaltelio.amqp.listener;

import com.zaltelio.amqp.exception.PmsProtoException;
import com.zaltelio.amqp.generator.AmqpMsgGenerator;
import com.zaltelio.amqp.proto.PmsProto.Header;
import com.zaltelio.amqp.proto.PmsProto.Pdu;
import com.zaltelio.amqp.proto.PmsProto.Push;
import com.zaltelio.amqp.proto.PmsProto.Report;
import com.zaltelio.amqp.proto.PmsProto.Report.ReturnCode;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;

public class AmqpMessageListener implements MessageListener {
	
	private static final Logger logger = LoggerFactory.getLogger(AmqpMessageListener.class);

	private static final String MQ_PUSH_LOG_CONTEXT_FORMAT = "{\"useTargeting\":\"%s\", \"pushMsgSize\":\"%d\", \"targetInfo\":\"%s\", \"qosLevel\":\"%s\"}";

	private static final String MQ_REPORT_LOG_CONTEXT_FORMAT = "{\"returnCode\":\"%s\", \"reportMsgSize\":\"%d\"}";

	/**
	 * Each listener has its own generator, whose registry lets decode read Push and Report
	 * extensions.
	 */
	private AmqpMsgGenerator amqpMsgGenerator = new AmqpMsgGenerator();
	private PmsMsgProcessor pmsMsgProcessor;

	@Override
	public void onMessage(Message message) {

		logger.info("onMessage : {}", message.toString());
		Pdu pdu = null;
		try {
			pdu = amqpMsgGenerator.decode(message.getBody());
			
		} catch (Exception e) {
			logger.error("pdu decode error :{}", e);
			// decode already turns parse errors into null; this catch covers anything else it
			// throws, such as a null body.
			return;
		}
		//디코딩 실패 시 처리하지 않음 
		if (pdu == null) {
			logger.error("pdu decode error : empty pdu");
			return;
		}

		try {
			
			//PDU 헤더 
			Header header = pdu.getHeader();
			// The sender's serialized body size, compared later with the size of the extension
			// actually parsed.
			int checkSum = pdu.getHeader().getCheckSum();
			
			// The PUSH case reads the Push extension and the REPORT case the Report extension. Any other
			// command number is rejected with INVALID_COMMAND_TYPE.
			switch (pdu.getCommand().getNumber()) {
			case Pdu.CommandType.PUSH_VALUE: {
				
				//header 만료 시간 체크 
				long expiredTime = pdu.getHeader().getExpiredAt();
				// expiredAt is epoch milliseconds, so a header left at 0 or -1 always counts as
				// expired.
				if(expiredTime < System.currentTimeMillis()) {
					throw new PmsProtoException("Expired Msg", ReturnCode.EXPIRED, pdu.getHeader());
				}
				
				//Push 처리 
				processOnPushMessage(header ,checkSum ,pdu.getExtension(Push.pdu));
				break;
			}
			case Pdu.CommandType.REPORT_VALUE:
				
				//Report 처리 
				processOnReportMessage(header, checkSum, pdu.getExtension(Report.pdu));
				break;
			default:
				//지원하지 않는 PMS Proto Command 로 수신 
				throw new PmsProtoException(String.format("%s command is not supported!", pdu.getCommand().name()), ReturnCode.INVALID_COMMAND_TYPE, pdu.getHeader());
			}

		} catch (PmsProtoException e) {
			// Protocol errors keep their own return code; with no processor set they are dropped
			// without logging.
			if(pmsMsgProcessor != null) {
				pmsMsgProcessor.onError(e, e.getShortContext());
			}
		} catch(Exception e) {
			logger.error("Error : {}", e);
			
			if(pmsMsgProcessor != null) {
				// Other exceptions are wrapped as UNKNOWN_ERROR; pdu is non-null here because
				// decode failures returned earlier.
				PmsProtoException e1 = new PmsProtoException(e.getMessage(), ReturnCode.UNKNOWN_ERROR, pdu.getHeader());
				
				pmsMsgProcessor.onError(e1, e1.getShortContext());
			}
			
		}
	}

	private void processOnReportMessage(Header header, int checkSum, Report report) throws PmsProtoException {

		//pdu 사이즈
		if (checkSum != report.getSerializedSize()) {
			// A mismatch, e.g. header says 42 but the parsed report serializes to 40 bytes, is
			// reported as WRONG_PARAM.
			throw new PmsProtoException("Invalid CheckSum Size", ReturnCode.WRONG_PARAM, header);
		}


		// e.g. {"returnCode":"EXPIRED", "reportMsgSize":"2"} for two report messages.
		String shortContext = String.format(MQ_REPORT_LOG_CONTEXT_FORMAT
												, report.getReturnCode().name()
												, report.getReportMessageCount());

		logger.info("onMessage : [{}] [appGrpKey:{}, clientId:{}, key:{}, shortContext:{}]", new Object[]{Pdu.CommandType.REPORT.name()
				, header.getAppGrpKey()
				, header.getClientId()
				, header.getKey()
				, shortContext } );

		if (pmsMsgProcessor != null) {
			pmsMsgProcessor.onReportMessage(header, report, shortContext);
		}
	}

	private void processOnPushMessage(Header header, int checkSum, Push pushMsg) throws PmsProtoException {
		// A fresh instance per call keeps it unshared between threads, since SimpleDateFormat
		// isn't thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		if (checkSum != pushMsg.getSerializedSize()) {
			throw new PmsProtoException("Invalid CheckSum Size", ReturnCode.WRONG_PARAM, header);
		}

		// getTargetInfo returns a default instance when none was set, so this does not fail for
		// untargeted pushes.
		String shortContext = String.format(MQ_PUSH_LOG_CONTEXT_FORMAT
												, String.valueOf(pushMsg.getUseTargeting())
												, pushMsg.getPushMsgCount()
												, pushMsg.getTargetInfo().toString()
												, pushMsg.getQosLevel().name());
		
		logger.info("onMessage : [{}] [appGrpKey:{}, clientId:{}, key:{}, expiredAt:{}, shortContext:{}]", new Object[]{Pdu.CommandType.PUSH.name()
				, header.getAppGrpKey()
				, header.getClientId()
				, header.getKey()
				, sdf.format(new Date(header.getExpiredAt()))
				, shortContext } );
		
		if (pmsMsgProcessor != null) {
			pmsMsgProcessor.onPushMessage(header, pushMsg, shortContext);
		}

	}

	public void setPmsMsgProcessor(PmsMsgProcessor pmsMsgProcessor) {
		this.pmsMsgProcessor = pmsMsgProcessor;
	}

}
