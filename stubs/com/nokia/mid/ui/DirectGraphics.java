// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

/**
 * Drawing with an alpha channel on a MIDP Graphics.
 */
public interface DirectGraphics {

    /**
     * Sets the colour for the next fills, as 0xAARRGGBB.
     */
    void setARGBColor(int argbColor);
}
