/*
 * Produces bulk test data: 8000 numbered PNG images, and a CSV of title/image rows that refers to
 * the same numbers, both written to fixed local paths. createImageFile draws the text on a JavaFX
 * canvas and snapshots it into a PNG through SwingFXUtils and ImageIO. It needs the FX thread,
 * since snapshot requires it. generateTestCSV writes one row per index, matching the image file
 * names.
 */
package com.ixvara.mementofx.utils;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.stream.IntStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import javax.imageio.ImageIO;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class Tools {

    public static void generateImages() throws IOException {
        IntStream.range(0, 8000).forEach( value -> {
            createImageFile(String.valueOf(value), new File("d:\\0\\images\\"+value+".png"));
        });
    }

    public static void createImageFile(String text, File file) {

        // A 1024-pixel square with a green fill, and the text in blue 280-point font with its
        // baseline at (100, 800).
        Canvas canvas = new Canvas(1024, 1024);
        GraphicsContext graphicContext = canvas.getGraphicsContext2D();
        graphicContext.setFill(Color.GREEN);
        graphicContext.fillRect(0, 0, 1024, 1024);
        graphicContext.setFill(Color.BLUE);
        graphicContext.setFont(new Font(280));
        graphicContext.fillText(text, 100, 800);

        RenderedImage renderedImage = SwingFXUtils.fromFXImage(canvas.snapshot(null, null), null);
        try {
            ImageIO.write(renderedImage, "png", file);
        }
        catch (IOException e) {
            // Write errors are only printed, so generateImages carries on with the next index.
            e.printStackTrace();
        }
    }

    public static void generateTestCSV() {
        try {
            // The header row "title,image" is written first, and each record ends with "\n".
            final CSVFormat csvFormat = CSVFormat.newFormat(',')
                    .withRecordSeparator("\n")
                    .withHeader("title", "image");

            FileWriter writer = new FileWriter(new File("d:\\0\\images\\images.csv"));
            CSVPrinter csvPrinter = new CSVPrinter(writer, csvFormat);

            for (int i=0; i<8000; i++) {
                // Each row holds the index as title and an image URI ending in the same index plus
                // ".png".
                csvPrinter.print(i);
                csvPrinter.print("file:///storage/AFAE-1406/test_images/"+i+".png");
                csvPrinter.println();
            }
            writer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
