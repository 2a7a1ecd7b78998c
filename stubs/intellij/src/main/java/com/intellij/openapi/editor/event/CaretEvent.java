package com.intellij.openapi.editor.event;

/** The caret of an editor has moved. */
public class CaretEvent {
}
