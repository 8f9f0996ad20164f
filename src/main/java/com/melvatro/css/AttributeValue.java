/*
 * Empty marker interface: implementers gain only this type, no methods.
 */
package com.melvatro.css;

public interface AttributeValue {
}
