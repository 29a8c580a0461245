/*
 * Carries a protocol failure along with the PDU header it concerns and a ReturnCode, so that error
 * handlers can report which message failed and why.
 */
package com.zaltelio.amqp.exception;

import com.zaltelio.amqp.proto.PmsProto.Header;
import com.zaltelio.amqp.proto.PmsProto.Report.ReturnCode;

public class PmsProtoException extends Exception {

	private static final long serialVersionUID = 4893084882076037817L;
	
	private Header header;
	private ReturnCode returnCode;
	
	private static final String MQ_REPORT_LOG_CONTEXT_FORMAT = "{\"returnCode\":\"%s\", \"reportMsgSize\":\"%d\"}";
	
	public PmsProtoException(String message, ReturnCode code, Header header) {
		super(message);
		
		this.header = header;
		this.returnCode = code;
	}
	
	public PmsProtoException(String message, Throwable e, ReturnCode code, Header header) {
		super(message, e);
		
		this.header = header;
		this.returnCode = code;
	}

	public Header getHeader() {
		return header;
	}
	
	public ReturnCode getReturnCode() {
		return returnCode;
	}
	
	/**
	 * The report size is always written as 0 because the exception holds no report list, e.g.
	 * {"returnCode":"EXPIRED", "reportMsgSize":"0"}; a null returnCode makes name() throw
	 * NullPointerException.
	 */
	public String getShortContext () {
		
		return String.format(MQ_REPORT_LOG_CONTEXT_FORMAT
				, returnCode.name()
				, 0);
	}
	
}
