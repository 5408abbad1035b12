/*
 * Immutable wrapper holding one text string set at construction.
 */
package com.lormevio.accounting.event;

/**
 * 纯文本
 */

public class TextParam {

    public final String text;

    public TextParam(String text) {
        this.text = text;
    }
}
