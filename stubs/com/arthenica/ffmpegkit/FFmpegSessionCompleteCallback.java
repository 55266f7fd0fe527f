// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served here.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
