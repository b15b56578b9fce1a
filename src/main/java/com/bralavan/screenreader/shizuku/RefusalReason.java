/*
 * Enumerates the three reasons a RefusedResult can carry.
 */
package com.bralavan.screenreader.shizuku;

public enum RefusalReason {
    BAD_LIST,
    BAD_COMPONENT,
    PROTECTED
}
