package com.intellij.openapi.editor.event;

/** A document has changed. */
public class DocumentEvent {
}
