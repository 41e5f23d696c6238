/*
 * Default color column size: 30 points wide, cells 14 points high.
 */
package com.ixvara.mementofx.reports.styles;

/**
 * Size of the color cells of a table report column.
 */
public class ColorColumnProperties extends SizedColumnProperties {
    public ColorColumnProperties() {
        super(30, 14);
    }
}
