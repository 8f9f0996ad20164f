package com.melvatro.util;

/**
 * Base class of PDF documents.
 */
public class DocumentBase extends Loggable {
}
