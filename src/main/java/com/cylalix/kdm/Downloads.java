package com.cylalix.kdm;

/**
 * Status codes of the download table, as HTTP-like numbers: 1xx in progress, 2xx success,
 * 4xx and 5xx errors. The files use 190 pending, 192 running, 193 paused, 194 waiting to retry,
 * 195 and 196 waiting for a network, 490 canceled, 492 file error and 495 transfer error.
 */
class Downloads {

    /**
     * Only 2xx counts as success; 1xx statuses such as 192 are still in progress.
     */
    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusError(int status) {
        // Both bounds matter: 600 and above is neither an error nor a success.
        return status >= 400 && status < 600;
    }

    public static boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || isStatusError(status);
    }
}
