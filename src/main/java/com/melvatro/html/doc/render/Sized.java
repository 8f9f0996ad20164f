package com.melvatro.html.doc.render;

/** Box with an intrinsic size. */
public interface Sized {
}
