// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served here: it runs Debian's
// ffmpeg program with the command's arguments.
package com.arthenica.ffmpegkit;

/**
 * Runs ffmpeg commands, each in a session of its own.
 */
public class FFmpegKit {
    /** Starts ffmpeg with these arguments on a thread of its own; the callback gets the session when it ends. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(arguments);
        new Thread(() -> {
            session.run();
            completeCallback.apply(session);
        }).start();
        return session;
    }

    public static void cancel(long sessionId) {
        FFmpegSession session = FFmpegSession.find(sessionId);
        if (session != null) {
            session.cancel();
        }
    }
}
