// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {

    /**
     * The translucent colour goes to the java.awt.Graphics2D that MicroEmulator draws with; on any
     * other Graphics only the opaque colour is set.
     */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                graphics.setColor(argbColor & 0xffffff);
                if (graphics instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argbColor, true));
                }
            }
        };
    }
}
