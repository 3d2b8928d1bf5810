// Stand-in for the awesomeqr library (com.github.sumimakito.awesomeqr), written for this project
// from the app's callers: the colours of a rendered code (ARGB ints).
package com.github.sumimakito.awesomeqr.option.color;

public class Color {

    private int light = 0xFFFFFFFF;
    private int dark = 0xFF000000;
    private int background = 0xFFFFFFFF;
    private boolean auto = false;

    /** Colour of the light modules. */
    public int getLight() { return light; }
    public void setLight(int light) { this.light = light; }

    /** Colour of the dark modules. */
    public int getDark() { return dark; }
    public void setDark(int dark) { this.dark = dark; }

    /** Colour of the border around the code. */
    public int getBackground() { return background; }
    public void setBackground(int background) { this.background = background; }

    /** Kept only: there is no background image here to take colours from. */
    public boolean getAuto() { return auto; }
    public void setAuto(boolean auto) { this.auto = auto; }
}
