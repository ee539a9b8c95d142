package com.evvovio.playavr.plugin.result;

/**
 * The download cannot resume and has to start over.
 */
public class RestartDownloadError extends ContentError {
    public static final RestartDownloadError Default = new RestartDownloadError("Restart download");

    private final String reason;

    public RestartDownloadError(String reason) {
        super(false);
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
