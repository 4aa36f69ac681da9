/*
 * Stand-in for the log text helper that the library is built against, which no registry serves.
 * It only formats text for slf4j: the project's own loggers do the logging.
 */
package log;

import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;

import java.util.Arrays;

public final class HikLog {

    private HikLog() {
    }

    /**
     * Appends one " key:{}" placeholder per key, filled by slf4j from the arguments after it.
     */
    public static String message(String text, String... keys) {
        StringBuilder sb = new StringBuilder(text);
        for (String key : keys) {
            sb.append(' ').append(key).append(":{}");
        }
        return sb.toString();
    }

    public static String toLog(String text) {
        return text;
    }

    public static String toLog(String code, String text) {
        return "[" + code + "] " + text;
    }

    public static String toLog(String code, String text, String[] params) {
        return toLog(code, text) + " " + Arrays.toString(params);
    }

    public static String toLogWithTrace(String code, String text) {
        TraceContext context = TraceLocalUtil.getTraceContext();
        return toLog(code, "[trace:" + (context == null ? "-" : context.getTraceId()) + "] " + text);
    }
}
