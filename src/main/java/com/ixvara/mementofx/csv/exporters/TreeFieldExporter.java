package com.ixvara.mementofx.csv.exporters;

/**
 * Tree items are written by their full paths, which the tree controller's string values give.
 */
public class TreeFieldExporter extends MultiChoiceFieldExporter {
}
