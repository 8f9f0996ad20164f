package com.melvatro.html.doc.render.to;

/** Marker for canvases that take text only. */
public interface TextCanvas {
}
