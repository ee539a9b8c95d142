package com.pelvivio.vrbio;

/**
 * Wrapper class for the generated string resources.
 */
public final class R {

    private R() {
    }

    /**
     *
     * The {@code R.string} resource type.
     */
    public static final class string {
        public static final int downloader_title = 2131689535;

        private string() {
        }
    }
}
