package com.melvatro.html.doc.render;

/** Box measured by its total width. */
public interface Measurable {
}
