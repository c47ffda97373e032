/*
 * A checked exception for a failed server request. Besides the message, it holds which
 * ErrorDefinition failed, an optional map of extra string values and a separate detail text, all
 * fixed at construction.
 */
package com.pelverix.exception;

import java.util.HashMap;

/**
 * @Description: 标准异常
 */
public class ServerException extends Exception {

	private final ErrorDefinition errorDefinition;
    
    private HashMap<String, String> extras = null;
    
    private final String detail;
    
    public ServerException(String detailMessage, ErrorDefinition errorDefinition, HashMap<String, String> extras, String detail){
        super(detailMessage);
        this.errorDefinition = errorDefinition;
        this.extras = extras;
        this.detail = detail;
    }

    public ErrorDefinition getErrorDefinition() {
        return errorDefinition;
    }
    
    /**
     * Returns the stored map itself, so a change made by one caller is seen by every later reader.
     */
    public HashMap<String, String> getExtras() {
        return extras;
    }
    
    public String getDetail(){
        return detail;
    }
}
