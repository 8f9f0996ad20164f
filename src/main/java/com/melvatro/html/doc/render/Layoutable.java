package com.melvatro.html.doc.render;

/** Box with a width-driven layout pass. */
public interface Layoutable {
}
