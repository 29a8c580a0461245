/*
 * Builds and parses the protobuf PDUs exchanged over AMQP. The single-item make overloads feed two
 * list-based ones: one builds a Report, the other a Push. Each list-based overload stores the
 * body's serialized size in the Header as the checkSum, then wraps header and body in a Pdu whose
 * command type matches the extension. decode reverses this with an extension registry filled in
 * the constructor, so receivers can read the Push or Report extension back.
 */
package com.zaltelio.amqp.generator;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.GeneratedExtension;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zaltelio.amqp.proto.PmsProto;
import com.zaltelio.amqp.proto.PmsProto.Header;
import com.zaltelio.amqp.proto.PmsProto.Pdu;
import com.zaltelio.amqp.proto.PmsProto.Push;
import com.zaltelio.amqp.proto.PmsProto.PushMessage;
import com.zaltelio.amqp.proto.PmsProto.Report;
import com.zaltelio.amqp.proto.PmsProto.Report.ReturnCode;
import com.zaltelio.amqp.proto.PmsProto.ReportMessage;
import com.zaltelio.amqp.proto.PmsProto.TargetInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpMsgGenerator {

	private static final Logger logger = LoggerFactory.getLogger(AmqpMsgGenerator.class);
	private static final String DEFAULT_VER = "1.0";
	/**
	 * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
	 */
	private static final Long DEFAULT_EXPIRED_TIME = 1000l*60l*30;
	/**
	 * Holds every PmsProto extension; decode passes it to mergeFrom so the extension fields in the
	 * bytes are parsed into typed Push or Report values.
	 */
	private ExtensionRegistry registry;
	
	public AmqpMsgGenerator() {
		
		
		logger.debug("AmqpMsgGenerator generated");
		registry = ExtensionRegistry.newInstance();
		PmsProto.registerAllExtensions(registry);
	}

	//AMQP의 Body 생성 
	private static  <Type>  Pdu wrap(Pdu.CommandType type, GeneratedExtension<Pdu,Type> extension, Type cmd, Header header) {
	    // The generic Type ties the extension to the value placed in it; the command type must
	    // agree with that extension, because the listener chooses which extension to read from the
	    // command.
	    return
	    		PmsProto.Pdu.newBuilder()
	    			.setHeader(header)
	    			.setCommand(type)
	    			.setExtension(extension, cmd)
	    		.build();
	}

	//PDU의 헤더 생성 
    private Header generateHeader(String ver, long expiredAt, int checkSum, String clientId, String key, String appGrpKey) {
        // checkSum is not a hash here: callers pass the body's serialized byte count, and the
        // listener compares it with the size of the body it parses.
        PmsProto.Header h = PmsProto.Header.newBuilder()
                .setAppGrpKey(appGrpKey)
                .setVersion(ver)
                .setCheckSum(checkSum)
                .setExpiredAt(expiredAt)
                .setClientId(clientId)
                .setKey(key)
                .build();
        // The guard matters because h.toString() would otherwise be built on every call, even with
        // debug logging off.
        if(logger.isDebugEnabled()) {
        	logger.debug("generate header[{}]", h.toString());
        }
        return h;
    }
    
    //기본 ReportMessage(NO_SEND) 생성 후 전송 
    public PmsProto.Pdu make(ReturnCode returnCode, String clientId, String headerKey, String appGrpKey) {

    	// Placeholder report for the given key: response type SEND, result NO_SEND, and the
    	// current local time as a 14-digit yyyyMMddHHmmss string.
    	ReportMessage report = ReportMessage.newBuilder()
    			.setKey(headerKey)
    			.setResType(ReportMessage.ResponseType.SEND)
    			.setResDate(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
    			.setResult(ReportMessage.ResponseCode.NO_SEND)
    			.build();
    	
    	return make(report, returnCode, clientId, headerKey, appGrpKey);
    }
    
    public PmsProto.Pdu make(ReportMessage reportMessage, ReturnCode returnCode, String clientId, String headerKey, String appGrpKey) {
    	
    	List<ReportMessage> list = new ArrayList<ReportMessage>();
    	
    	// A null report leaves the list empty, so the PDU still carries the return code with zero
    	// report messages.
    	if(reportMessage != null) {
    		list.add(reportMessage);
    	} 
    	return make(list, returnCode, clientId, headerKey, appGrpKey);
    }

    public PmsProto.Pdu make(List<ReportMessage> list, ReturnCode returnCode, String clientId, String headerKey, String appGrpKey) {
        
    	// Report PDUs always get -1; the listener checks expiry only for PUSH, so this value is
    	// never compared.
    	long expiredAt = -1l;
    	
        Report report = Report.newBuilder()
        		.setReturnCode(returnCode)
        		.addAllReportMessage(list)
        	.build();
        
        // Serialized byte count of the finished Report, sent in the header for the receiver's size
        // check.
        int checkSum = report.getSerializedSize();
        
        Header h = generateHeader(DEFAULT_VER, expiredAt, checkSum, clientId, headerKey, appGrpKey);
        Pdu pdu = wrap(Pdu.CommandType.REPORT, Report.pdu, report, h);
        logger.debug("make pdu[{}]", pdu.toString());
        return pdu;
    }

    public Pdu make(PushMessage msg, long expiredAt, String clientId, String headerKey, TargetInfo targetInfo, String appGrpKey) {
    	
    	List<PushMessage> msgList = new ArrayList<PushMessage>();
    	// Unlike the report path there is no null check; the message is added as given.
    	msgList.add(msg);
    	return make(msgList, expiredAt, clientId, headerKey, targetInfo, appGrpKey);
    }
    
    public Pdu make(List<PushMessage> msgList, long expiredAt, String clientId, String headerKey, TargetInfo targetInfo, String appGrpKey) {
        
    	//expiredAt이 0이면 현재시간 + 30분 
    	if(expiredAt == 0 ) {
    		logger.info("expiredAt [ori:{}, to-be:{}]", expiredAt,  System.currentTimeMillis() + DEFAULT_EXPIRED_TIME);
    		// Only exactly 0 is replaced, e.g. now = T becomes T + 1,800,000 ms; negative or past
    		// values are kept, and the listener rejects them as EXPIRED.
    		expiredAt = System.currentTimeMillis() + DEFAULT_EXPIRED_TIME;
    	}
    	
        // useTargeting mirrors whether targetInfo was given, and targetInfo is set only when
        // non-null because protobuf builder setters reject null.
        Push.Builder pushBuilder =PmsProto.Push.newBuilder()
        		.setUseTargeting(targetInfo != null)
        		.addAllPushMsg(msgList);
        if(targetInfo != null) {
        	pushBuilder.setTargetInfo(targetInfo);
        }
        Push push = pushBuilder.build();
        
        // The header's checkSum is the Push body's serialized size, measured after targeting and
        // messages are added.
        Header h = generateHeader(DEFAULT_VER, expiredAt, push.getSerializedSize(), clientId, headerKey, appGrpKey);
        Pdu pdu = wrap(Pdu.CommandType.PUSH, Push.pdu, push, h);

        logger.debug("make pdu[{}]", pdu.toString());
        return pdu;
    }
 
    public Pdu decode(byte[] message) {
    	Pdu decodePdu = null;
		try {
			// On malformed bytes the exception is logged and null is returned, so every caller
			// must check for null.
			decodePdu = PmsProto.Pdu.newBuilder().mergeFrom(message, registry).build();
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
            logger.error("error : {}", e);
		}
    	return decodePdu;
    }
    
}
