// Stand-in for the awesomeqr library (com.github.sumimakito.awesomeqr), written for this project
// from the app's callers: what AwesomeQrRenderer.render draws.
package com.github.sumimakito.awesomeqr.option;

import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class RenderOption {

    private String content = "";
    private int size = 800;
    private int borderWidth = 20;
    private ErrorCorrectionLevel ecl = ErrorCorrectionLevel.M;
    private float patternScale = 1.0f;
    private boolean roundedPatterns = false;
    private Color color = new Color();
    private Logo logo;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    /** Width and height of the whole image in pixels. */
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }

    /** Pixels of background colour around the code. */
    public int getBorderWidth() { return borderWidth; }
    public void setBorderWidth(int borderWidth) { this.borderWidth = borderWidth; }

    public ErrorCorrectionLevel getEcl() { return ecl; }
    public void setEcl(ErrorCorrectionLevel ecl) { this.ecl = ecl; }

    /** Share of a module's side that a dark dot covers, 1 = the whole module. */
    public float getPatternScale() { return patternScale; }
    public void setPatternScale(float patternScale) { this.patternScale = patternScale; }

    public boolean getRoundedPatterns() { return roundedPatterns; }
    public void setRoundedPatterns(boolean roundedPatterns) { this.roundedPatterns = roundedPatterns; }

    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }

    public Logo getLogo() { return logo; }
    public void setLogo(Logo logo) { this.logo = logo; }
}
