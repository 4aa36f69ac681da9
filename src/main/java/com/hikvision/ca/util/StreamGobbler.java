/*
 * Reads an input stream to its end on its own thread, decoding it as UTF-8 line by line without
 * keeping the lines. Start it with start(). A read failure is logged as a warning, and the stream
 * is closed afterwards in every case.
 */
package com.hikvision.ca.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains an input stream on its own thread and closes it afterwards.
 */
class StreamGobbler extends Thread {
    protected static final Logger LOG = LoggerFactory.getLogger(StreamGobbler.class);
    private InputStream is;

    public StreamGobbler(InputStream is) {
        this.is = is;
    }

    @Override
    public void run() {
        // readLine returns null only at end of stream, so the loop ends only when the writer
        // closes its end or the read fails.
        try {
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;

            // 取返回内容
            while ((line = br.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                }
            }
        } catch (IOException ioe) {
            LOG.warn(HikLog.toLog("Execution script failed."), ioe);
        } finally {
            // Closing runs after both normal end and a read failure. A close failure is logged
            // rather than thrown.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LOG.warn(HikLog.toLog("close IO failed."), e);
            }

        }
    }
}
