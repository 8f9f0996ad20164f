/*
 * Holds one saved drawing state, keeping the given references as they are.
 */
package com.melvatro.html.doc.render.to;

import java.awt.geom.AffineTransform;

/** Entry of the painter's saveState/restoreState stack. */
public class SavedState {

    public Object clip;
    public AffineTransform transform;
    /**
     * RenderContext2 stores an Object array here (colour, opacity, stroke), which restoreState
     * casts back in that order.
     */
    public Object colour;

    public SavedState(Object clip, AffineTransform transform, Object colour) {
        this.clip = clip;
        this.transform = transform;
        this.colour = colour;
    }
}
