/*
 * Default image column size: 80 points wide, cells 80 points high.
 */
package com.ixvara.mementofx.reports.styles;

/**
 * Size of the image cells of a table report column.
 */
public class ImageColumnProperties extends SizedColumnProperties {
    public ImageColumnProperties() {
        super(80, 80);
    }
}
