package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.TagName;

/**
 * A select box; its children are OptionElements (possibly inside OPTGROUP elements).
 */
public class SelectElement extends Element {
    public SelectElement(TagName tagName, CssStyle style) {
        super(tagName, style);
    }

    public boolean isMultiple() {
        return attributes.get("multiple") != null;
    }

    public boolean isDisabled() {
        return attributes.get("disabled") != null;
    }

    /** The index-th option, counting options inside groups. */
    public OptionElement getOption(int index) {
        for (ElementNode c : children) {
            // A direct option counts as itself; any other child, such as a group, is searched one
            // level deep only.
            for (ElementNode o : c instanceof OptionElement ? java.util.List.of(c) : c.children)
                if (o instanceof OptionElement && index-- == 0)
                    return (OptionElement) o;
        }
        // Null when the index is negative or not below the number of options.
        return null;
    }
}
