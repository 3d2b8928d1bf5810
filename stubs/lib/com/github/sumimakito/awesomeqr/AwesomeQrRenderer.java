// Stand-in for the awesomeqr library (com.github.sumimakito.awesomeqr), written for this project
// from the app's callers: draws a real QR code (zxing core) with the option's colours, size,
// border and centre logo into a Bitmap. The pixels are computed here and handed to the Bitmap in
// one go, so it works on any Canvas implementation.
package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;

import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

public class AwesomeQrRenderer {

    public static RenderResult render(RenderOption option) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix matrix = Encoder.encode(option.getContent(), option.getEcl(), hints).getMatrix();
        Color color = option.getColor() != null ? option.getColor() : new Color();

        int size = option.getSize();
        int modules = matrix.getWidth();
        // Whole pixels per module; what is left over widens the border evenly.
        int module = Math.max(1, (size - 2 * option.getBorderWidth()) / modules);
        int codeSide = module * modules;
        int offset = (size - codeSide) / 2;
        float dot = Math.max(0.1f, Math.min(1f, option.getPatternScale())) / 2f;

        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int cx = x - offset, cy = y - offset;
                int c = color.getBackground();
                if (cx >= 0 && cy >= 0 && cx < codeSide && cy < codeSide) {
                    c = color.getLight();
                    if (matrix.get(cx / module, cy / module) == 1) {
                        // Distance from the module's centre, as a share of the module side.
                        float dx = Math.abs((cx % module + 0.5f) / module - 0.5f);
                        float dy = Math.abs((cy % module + 0.5f) / module - 0.5f);
                        boolean inside = option.getRoundedPatterns() ? dx * dx + dy * dy <= dot * dot : dx <= dot && dy <= dot;
                        if (inside) c = color.getDark();
                    }
                }
                pixels[y * size + x] = c;
            }
        }

        Logo logo = option.getLogo();
        if (logo != null && logo.getBitmap() != null && logo.getScale() > 0) {
            drawLogo(pixels, size, (int) (codeSide * logo.getScale()), logo, color.getLight());
        }

        return new RenderResult(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
    }

    // A light frame with rounded corners in the middle, the logo scaled into it and blended by its alpha.
    private static void drawLogo(int[] pixels, int size, int side, Logo logo, int frameColor) {
        Bitmap bitmap = logo.getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (side < 1 || w < 1 || h < 1) return;
        int[] source = new int[w * h];
        bitmap.getPixels(source, 0, w, 0, 0, w, h);

        int border = Math.max(0, logo.getBorderWidth());
        int frame = side + 2 * border;
        int left = (size - frame) / 2;
        int radius = Math.min(Math.max(0, logo.getBorderRadius()), frame / 2);
        for (int fy = 0; fy < frame; fy++) {
            for (int fx = 0; fx < frame; fx++) {
                int x = left + fx, y = left + fy;
                if (x < 0 || y < 0 || x >= size || y >= size || outsideCorner(fx, fy, frame, radius)) continue;
                int c = frameColor;
                int lx = fx - border, ly = fy - border;
                if (lx >= 0 && ly >= 0 && lx < side && ly < side) {
                    c = blend(source[(ly * h / side) * w + (lx * w / side)], frameColor);
                }
                pixels[y * size + x] = c;
            }
        }
    }

    private static boolean outsideCorner(int x, int y, int frame, int radius) {
        if (radius == 0) return false;
        int cx = x < radius ? radius : (x >= frame - radius ? frame - radius - 1 : x);
        int cy = y < radius ? radius : (y >= frame - radius ? frame - radius - 1 : y);
        int dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy > radius * radius;
    }

    private static int blend(int over, int under) {
        int a = over >>> 24;
        int r = (((over >> 16) & 0xFF) * a + ((under >> 16) & 0xFF) * (255 - a)) / 255;
        int g = (((over >> 8) & 0xFF) * a + ((under >> 8) & 0xFF) * (255 - a)) / 255;
        int b = ((over & 0xFF) * a + (under & 0xFF) * (255 - a)) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
