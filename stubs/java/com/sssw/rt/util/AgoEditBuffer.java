/*
 * Stand-in for the SilverStream API: a growable text buffer.
 */
package com.sssw.rt.util;

public class AgoEditBuffer {

    private final StringBuilder m_text;

    public AgoEditBuffer(int capacity) {
        m_text = new StringBuilder(capacity);
    }

    public AgoEditBuffer append(String text) {
        m_text.append(text);
        return this;
    }

    public String toString() {
        return m_text.toString();
    }
}
