/*
 * Fixed layout numbers for the Dictation status box, read as static constants; the private
 * constructor prevents instances.
 */
package com.jaltavik.english11000;

/** Geometry for the rounded Dictation status area. */
final class DictationStatusBoxGeometry {
    static final int DICTATION_DIVIDER_TOP = 695;

    static final int VERTICAL_PADDING_PX = 0;

    static final int TOP = 596;
    static final int HEIGHT = 54;
    static final int WIDTH = 286;

    static final int LEFT = 284;

    static final int RADIUS = 11;
    static final int TEXT_SIZE_SP = 12;

    private DictationStatusBoxGeometry() { }
}
