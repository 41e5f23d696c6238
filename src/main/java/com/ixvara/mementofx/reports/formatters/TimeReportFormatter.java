package com.ixvara.mementofx.reports.formatters;

/**
 * Times of day as the field shows them.
 */
public class TimeReportFormatter extends TextReportFormatter {
}
