/*
 * Maps JavaFX fonts and colours onto DynamicReports styles and AWT colours, one call per template
 * setting; initDefaults sets a global JasperReports property and so affects every report the
 * process builds.
 */
package com.ixvara.mementofx.reports;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;

/**
 * Converts the JavaFX fonts and colours of report templates into report styles.
 */
public class ReportStyleHelper {
    /**
     * Fonts named by templates need not be installed: a missing font falls back to the default one
     * instead of failing the report.
     */
    public static void initDefaults() {
        DefaultJasperReportsContext.getInstance().setProperty("net.sf.jasperreports.awt.ignore.missing.font", "true");
    }

    public static java.awt.Color toAwtColor(Color color) {
        // JavaFX channels are doubles in 0..1, which the float AWT constructor takes directly,
        // with opacity becoming alpha; null stays null.
        return color == null ? null : new java.awt.Color((float) color.getRed(), (float) color.getGreen(),
                (float) color.getBlue(), (float) color.getOpacity());
    }

    public static StyleBuilder createStyle(Font font, Color color) {
        StyleBuilder style = DynamicReports.stl.style();
        if (font != null) {
            // Bold and italic are found by substring in the lowercased style name, so a style such
            // as "Bold Italic" sets both.
            String fontStyle = font.getStyle().toLowerCase();
            // Point sizes are rounded to whole numbers, for example 11.6 becomes 12.
            style.setFontName(font.getFamily()).setFontSize((int) Math.round(font.getSize()))
                    .setBold(fontStyle.contains("bold")).setItalic(fontStyle.contains("italic"));
        }
        if (color != null) {
            style.setForegroundColor(toAwtColor(color));
        }
        return style;
    }
}
