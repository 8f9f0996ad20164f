package com.melvatro.html.doc.render.to;

/** Receives the progress of a rendering run. */
public interface ProgressListener {

    void setProgress(int percent, String note);

    /**
     * Same as setProgress unless overridden.
     */
    default void report(int percent, String note) {
        setProgress(percent, note);
    }

    /**
     * Does nothing unless overridden.
     */
    default void setTotalPages(int pages) {
    }
}
