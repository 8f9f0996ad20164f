package com.melvatro.html.doc.render;

/** Box laid out per page. */
public interface RenderLayout {
}
