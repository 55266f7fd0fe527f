// Stand-in for ffmpeg-kit (com.arthenica.ffmpegkit), which is not served here.
package com.arthenica.ffmpegkit;

/**
 * The exit code of an ffmpeg run; 0 is success.
 */
public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
