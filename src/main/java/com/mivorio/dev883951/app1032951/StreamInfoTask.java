/*
 * Runs one status download per execution. doInBackground fetches the page and, for a Callback,
 * parses it, storing the text, the info or the exception in fields. onPostExecute reads those
 * fields to pick exactly one listener or callback method, and the constructor used decides both
 * whether parsing happens and which interface is told.
 */
package com.mivorio.dev883951.app1032951;

/**
 * Fetches a live stream's Shoutcast status page, given the stream uri. A TextTaskListener is
 * handed the raw page text; a StreamInfoTask.Callback is handed the parsed ShoutcastInfo, or on
 * any failure the stream uri itself, so that the caller can skip that stream next time.
 */
final class StreamInfoTask extends AbstractTask {

    /**
     * Told the parsed status of a stream, or, with the stream uri as html, that none was had.
     */
    interface Callback {
        void getStatusCompleted(StreamInfoTask task, ShoutcastInfo result);

        void getStatusFailed(StreamInfoTask task, String html);
    }

    /**
     * Told the status of one stream, or why it is missing; the responses -1 and -3 mark a page
     * worth remembering.
     */
    interface DownloadListener {
        void onTrackInfoDownloaded(ShoutcastInfo trackInfo);

        void onDownloadFailed(String html, int httpResponse);
    }

    /**
     * Exactly one of listener and callback is non-null, set by the constructor chosen.
     */
    private final TextTaskListener listener;
    private final Callback callback;
    private String uri;
    private String text;
    private ShoutcastInfo info;
    private Exception error;

    StreamInfoTask(final TextTaskListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    StreamInfoTask(final Callback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final Object... uris) {
        uri = (String) uris[0];
        try {
            text = ShoutcastInfoDownloader.download(uri);
            // Only a Callback gets parsing, so a malformed page never becomes an error for a
            // TextTaskListener, which receives the raw text instead.
            if (callback != null && text != null) {
                info = ShoutcastInfo.parse(text);
            }
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        if (listener != null) {
            if (error != null) {
                listener.onException(error);
            } else if (text == null) {
                listener.onFileError(uri);
            } else {
                listener.onTextComplete(text);
            }
        } else if (info != null) {
            callback.getStatusCompleted(this, info);
        } else {
            callback.getStatusFailed(this, uri);
        }
    }
}
