/*
 * Receives one StreamInfoTask's outcome when that task was built with a listener; each finished
 * task calls exactly one of these methods.
 */
package com.mivorio.dev883951.app1032951;

/**
 * Told, on the main thread, the text a StreamInfoTask downloaded, or why there is none.
 */
interface TextTaskListener {

    void onTextComplete(String result);

    /** The page could not be fetched (network or I/O failure). */
    void onException(Exception e);

    /** The server answered without the page; result is the stream uri. */
    void onFileError(String result);
}
