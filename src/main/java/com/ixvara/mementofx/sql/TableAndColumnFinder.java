/*
 * Walks a parsed SQL statement with JSqlParser's table-name visitor and also records column names,
 * the tables whose columns are all selected through * or t.*, and an alias-to-table map. The
 * Column, Table, PlainSelect and star overrides call the parent visit so tables are still
 * collected, then add to one of three collections that grow over the walk. The PlainSelect
 * override also sends ORDER BY and GROUP BY expressions back through this visitor so their columns
 * are counted. Results are read from the getters after the walk.
 */
package com.ixvara.mementofx.sql;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.parser.SimpleNode;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.GroupByVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.OrderByVisitor;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

public class TableAndColumnFinder extends TablesNamesFinder implements OrderByVisitor, GroupByVisitor {
    /**
     * Bare column names without table qualifier, so a.id and b.id together add id once.
     */
    private final Set<String> columnNames = new HashSet<>();
    private final Set<String> tablesWithAllColumns = new HashSet<>();
    /**
     * Alias name to real table name, for example FROM items i stores i to items; a repeated alias
     * keeps the last table.
     */
    private final Map<String, String> tableAliasMap = new HashMap<>();

    @Override
    public void visit(Column tableColumn) {
        columnNames.add(tableColumn.getColumnName());
        super.visit(tableColumn);
    }

    @Override
    public void visit(Table tableName) {
        super.visit(tableName); // Important to collect table names
        if (tableName.getAlias() != null) {
            tableAliasMap.put(tableName.getAlias().getName(), tableName.getName());
        }
    }

    @Override
    public void visit(PlainSelect plainSelect) {
        super.visit(plainSelect); // Important to collect table names and columns

        // Check for AllColumns (SELECT *)
        if (plainSelect.getFromItem() instanceof Table) {
            // Only a plain table in FROM counts; a subquery or other FROM item leaves the star
            // unrecorded here.
            Table table = (Table) plainSelect.getFromItem();
            for (SelectItem<?> selectItem : plainSelect.getSelectItems()) {
                // AllTableColumns is excluded because it is also an AllColumns but names its own
                // table, handled in its own visit; for SELECT * FROM a JOIN b both a and b are
                // added, while joins on subqueries are skipped.
                if (selectItem.getExpression() instanceof AllColumns
                        && !(selectItem.getExpression() instanceof AllTableColumns)) {
                    tablesWithAllColumns.add(table.getName());
                    if (plainSelect.getJoins() != null) {
                        for (Join join : plainSelect.getJoins()) {
                            if (join.getRightItem() instanceof Table) {
                                tablesWithAllColumns.add(((Table) join.getRightItem()).getName());
                            }
                        }
                    }
                }
            }
        }

        if (plainSelect.getOrderByElements() != null) {
            for (OrderByElement orderBy : plainSelect.getOrderByElements()) {
                // Feeding each ORDER BY and GROUP BY element back through this visitor lets
                // visit(Column) collect the columns they name.
                orderBy.accept(this);
            }
        }

        if (plainSelect.getGroupBy() != null) {
            plainSelect.getGroupBy().accept(this);
        }
    }

    @Override
    public void visit(AllColumns allColumns) {
        // Finds the enclosing SELECT through the parse tree node when one is set; without it only
        // the parent visit runs.
        if (allColumns.getASTNode() != null && allColumns.getASTNode().jjtGetParent() instanceof SimpleNode) {
            SimpleNode parentNode = (SimpleNode) allColumns.getASTNode().jjtGetParent();
            if (parentNode.jjtGetValue() instanceof PlainSelect) {
                PlainSelect plainSelect = (PlainSelect) parentNode.jjtGetValue();
                if (plainSelect.getFromItem() instanceof Table) {
                    Table table = (Table) plainSelect.getFromItem();
                    tablesWithAllColumns.add(table.getName());
                }
            }
        }
        super.visit(allColumns);
    }

    @Override
    public void visit(AllTableColumns allTableColumns) {
        super.visit(allTableColumns);
        // The name is taken as written, so SELECT t.* FROM items t records t, which tableAliasMap
        // resolves to items.
        tablesWithAllColumns.add(allTableColumns.getTable().getName());
    }

    public Set<String> getColumnNames() {
        return columnNames;
    }

    /**
     * Returns the live set, so later visits by the same finder keep changing it.
     */
    public Set<String> getTablesWithAllColumns() {
        return tablesWithAllColumns;
    }

    public Map<String, String> getTableAliasMap() {
        return tableAliasMap;
    }

    @Override
    public void visit(OrderByElement orderBy) {
        orderBy.getExpression().accept(this);
    }

    @Override
    public void visit(GroupByElement groupBy) {
        if (groupBy.getGroupByExpressionList() != null) {
            // Reuses the inherited expression-list visit so each grouping expression reaches
            // visit(Column).
            visit(groupBy.getGroupByExpressionList());
        }
    }
}
