package com.ixvara.mementofx.reports;

import java.util.List;
import java.util.function.Function;

import net.sf.dynamicreports.report.builder.expression.AbstractComplexExpression;
import net.sf.dynamicreports.report.definition.ReportParameters;

/**
 * The value of one data source field, mapped by a function; declaring it declares the field in
 * the report.
 */
public class ReportFieldExpression<V, T> extends AbstractComplexExpression<T> {
    private final Function<V, T> mapper;

    public ReportFieldExpression(String fieldName, Class<V> valueClass, Function<V, T> mapper) {
        this.mapper = mapper;
        addExpression(fieldName, valueClass);
    }

    public static <V> ReportFieldExpression<V, V> of(String fieldName, Class<V> valueClass) {
        return new ReportFieldExpression<>(fieldName, valueClass, v -> v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T evaluate(List<?> values, ReportParameters reportParameters) {
        return mapper.apply((V) values.get(0));
    }
}
