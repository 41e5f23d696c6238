package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * createFilterOption builds an editor node, and saveRule reads a rule back from that same node.
 */
public interface IFieldFilter<T extends IFilterRules> {

	Node createFilterOption(T rule, FieldTemplate fieldTemplate);
	T saveRule(Node node);

	T createDefaultRules();

	/**
	 * Null means the filter offers no expression form.
	 */
	default String toExpr(String fieldName, T rule, FieldTemplate fieldTemplate) {
		return null;
	}

	/**
	 * Escapes \ and " so the text can stand inside a double-quoted string of an expression.
	 */
	static String escapeExprString(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
