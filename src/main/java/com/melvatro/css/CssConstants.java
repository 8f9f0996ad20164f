/*
 * Shared CssName constants, each made once through CssName.forName from a keyword.
 */
package com.melvatro.css;

public interface CssConstants {
    CssName ALWAYS = CssName.forName("always");
    CssName LEFT = CssName.forName("left");
    CssName RIGHT = CssName.forName("right");
    CssName NONE = CssName.forName("none");
}
