/*
 * Marker type for style property values; it declares no methods.
 */
package com.melvatro.css;

public interface StyleValue {
}
