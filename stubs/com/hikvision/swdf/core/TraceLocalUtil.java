/*
 * Stand-in for the call-tracing library that the library is built against, which no registry
 * serves. Holds the trace of each thread.
 */
package com.hikvision.swdf.core;

public class TraceLocalUtil {

    private static final ThreadLocal<TraceContext> CONTEXT = new ThreadLocal<>();

    /**
     * null outside a trace.
     */
    public static TraceContext getTraceContext() {
        return CONTEXT.get();
    }

    public static void setTraceContext(TraceContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }
}
