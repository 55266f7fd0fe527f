// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served here.
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED,
    RUNNING,
    FAILED,
    COMPLETED
}
