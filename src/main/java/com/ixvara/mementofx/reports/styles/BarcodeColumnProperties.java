/*
 * Default barcode column size: 120 points wide, cells 40 points high.
 */
package com.ixvara.mementofx.reports.styles;

/**
 * Size of the barcode cells of a table report column.
 */
public class BarcodeColumnProperties extends SizedColumnProperties {
    public BarcodeColumnProperties() {
        super(120, 40);
    }
}
