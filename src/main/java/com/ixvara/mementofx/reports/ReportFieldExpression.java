/*
 * Turns one data source field into a DynamicReports expression whose value is the field's value
 * for the current row, passed through a mapper.
 */
package com.ixvara.mementofx.reports;

import java.util.List;
import java.util.function.Function;

import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.expression.AbstractComplexExpression;
import net.sf.dynamicreports.report.definition.ReportParameters;

/**
 * The value of one data source field, mapped by a function.
 */
public class ReportFieldExpression<V, T> extends AbstractComplexExpression<T> {
    private final Function<V, T> mapper;

    public ReportFieldExpression(FieldBuilder<?> field, Function<V, T> mapper) {
        this.mapper = mapper;
        // The field is registered as the only sub-expression, so evaluate finds its value at index
        // 0 of the values list.
        addExpression(field);
    }

    public static <V> ReportFieldExpression<V, V> of(FieldBuilder<?> field) {
        return new ReportFieldExpression<>(field, v -> v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T evaluate(List<?> values, ReportParameters reportParameters) {
        return mapper.apply((V) values.get(0));
    }
}
