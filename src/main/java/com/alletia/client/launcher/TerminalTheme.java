package com.alletia.client.launcher;

/**
 * The operator terminal's palette: green for the instruments, amber and red for things that need
 * attention.
 */
final class TerminalTheme {
    /**
     * Colours are ARGB ints with alpha in the top byte. PANEL_EDGE and GREEN_DIM share one value.
     */
    static final int GREEN = 0xFF3BFF8C;
    static final int GREEN_DIM = 0xFF1E8F4E;
    static final int AMBER = 0xFFFFB21E;
    static final int RED = 0xFFFF3B30;
    static final int CYAN = 0xFF5AD7FF;
    static final int WHITE = 0xFFE8F2EC;
    static final int DIM = 0xFF5E6B64;
    static final int PANEL = 0xB4020A06;
    static final int PANEL_EDGE = 0xFF1E8F4E;

    private TerminalTheme() {}
}
