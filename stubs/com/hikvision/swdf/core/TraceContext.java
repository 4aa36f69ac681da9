/*
 * Stand-in for the call-tracing library that the library is built against, which no registry
 * serves. One trace of the current thread.
 */
package com.hikvision.swdf.core;

public class TraceContext {

    private final String traceId;

    private String spanId;

    public TraceContext(String traceId) {
        this.traceId = traceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }
}
