package com.melvatro;

/**
 * Run configuration handed to the renderers: version, stop request and fit-to-page settings.
 */
public class MELVATRO {

    private static final String VERSION = "0.0.1";

    /** 0 breaks content into pages; any other value fits everything on one page. */
    public int fitPageVertically;
    /** Rendered document height in layout px, used in fit-to-page mode. */
    public int documentHeight;
    /**
     * volatile, so a terminate() call from another thread is seen by the thread that calls
     * testTermination.
     */
    private volatile boolean terminated;

    public static String getVersion() {
        return VERSION;
    }

    /** Asks a running conversion to stop at its next termination check. */
    public void terminate() {
        terminated = true;
    }

    public void testTermination() throws ForcedTerminationException {
        if (terminated) {
            throw new ForcedTerminationException("Conversion terminated");
        }
    }

    public int getFitPageVertically() {
        return fitPageVertically;
    }

    /**
     * width is ignored; this returns documentHeight as the caller set it.
     */
    public int getHeight(int width) {
        return documentHeight;
    }
}
