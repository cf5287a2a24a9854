// Stand-in for PRDownloader (com.mindorks.android:prdownloader) written for this app: why a download failed.
package com.downloader;

/**
 * Only the connection exception is readable; PRDownloader's Error also offers the response code
 * and server message.
 */
public class Error {
    private final int responseCode;
    private final String serverErrorMessage;
    private final Exception connectionException;

    private Error(int responseCode, String serverErrorMessage, Exception connectionException) {
        this.responseCode = responseCode;
        this.serverErrorMessage = serverErrorMessage;
        this.connectionException = connectionException;
    }

    static Error server(int responseCode, String message) {
        return new Error(responseCode, message, null);
    }

    static Error connection(Exception exception) {
        return new Error(0, null, exception);
    }

    /** Null when the server answered with an error status. */
    public Exception getConnectionException() {
        return connectionException;
    }

    @Override
    public String toString() {
        return connectionException != null
                ? "Connection error: " + connectionException
                : "Server error " + responseCode + (serverErrorMessage == null ? "" : " " + serverErrorMessage);
    }
}
