// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served here.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of the ffmpeg program: its state, exit code and everything it printed.
 */
public class FFmpegSession {
    private static final AtomicLong lastSessionId = new AtomicLong();
    private static final Map<Long, FFmpegSession> sessions = new ConcurrentHashMap<>();

    private final long sessionId = lastSessionId.incrementAndGet();
    private final List<String> command = new ArrayList<>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String output = "";
    private volatile String failStackTrace;
    private volatile Process process;

    FFmpegSession(String[] arguments) {
        command.add("ffmpeg");
        Collections.addAll(command, arguments);
        sessions.put(sessionId, this);
    }

    static FFmpegSession find(long sessionId) {
        return sessions.get(sessionId);
    }

    void run() {
        state = SessionState.RUNNING;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(printed);
            }
            output = printed.toString(StandardCharsets.UTF_8);
            returnCode = new ReturnCode(process.waitFor());
            state = SessionState.COMPLETED;
        } catch (IOException | InterruptedException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        } finally {
            // The session is forgotten once it ends, so a later cancel by its id finds nothing;
            // ffmpeg-kit keeps ended sessions in a session history.
            sessions.remove(sessionId);
        }
    }

    void cancel() {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getAllLogsAsString() {
        return output;
    }

    public String getOutput() {
        return output;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    /**
     * Always empty here, whereas ffmpeg-kit collects statistics as ffmpeg reports its progress.
     */
    public List<Statistics> getAllStatistics() {
        return new ArrayList<>();
    }
}
