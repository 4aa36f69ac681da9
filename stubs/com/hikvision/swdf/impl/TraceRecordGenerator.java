/*
 * Stand-in for the call-tracing library that the library is built against, which no registry
 * serves. It starts and ends the thread's trace, gives each call a span id and logs the outcome.
 */
package com.hikvision.swdf.impl;

import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceRecordGenerator {

    private static final Logger log = LoggerFactory.getLogger(TraceRecordGenerator.class);

    public static void traceStart() {
        TraceLocalUtil.setTraceContext(new TraceContext(newId()));
    }

    public static void clientSend(String rpcName) {
        TraceContext context = TraceLocalUtil.getTraceContext();
        if (context != null) {
            context.setSpanId(newId());
            log.debug("trace {} span {} send {}", context.getTraceId(), context.getSpanId(), rpcName);
        }
    }

    public static void clientReceiveSucceed() {
        log.debug("trace {} received", traceId());
    }

    public static void clientReceiveFailed(String result, String code) {
        log.warn("trace {} failed, code {}: {}", traceId(), code, result);
    }

    public static void traceEnd() {
        TraceLocalUtil.setTraceContext(null);
    }

    private static String traceId() {
        TraceContext context = TraceLocalUtil.getTraceContext();
        return context == null ? "-" : context.getTraceId();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
