// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served here. The stand-in
// gathers no statistics of a run, so a session's list of them stays empty.
package com.arthenica.ffmpegkit;

public class Statistics {
}
