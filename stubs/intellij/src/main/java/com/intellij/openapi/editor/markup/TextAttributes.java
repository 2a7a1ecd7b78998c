package com.intellij.openapi.editor.markup;

/** Colours of a piece of text. */
public class TextAttributes {
}
