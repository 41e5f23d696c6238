/*
 * Builds one Orders entry whose fields feed every expression, then evaluates calc expressions by
 * writing the options JSON into the calc template's content and reading the result back from the
 * entry's field 6. The Parts library supplies three linked entries with costs 3, 5 and 7 for the
 * ref aggregations. The tests share the static calc template and order entry, so each eval
 * overwrites the previous expression and result.
 */
package com.ixvara.mementofx.calc;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calc expressions over an entry's fields with each family of functions. */
class CalcEvaluatorTest {
    /**
     * The template's string content holds the serialized CalcOptions that eval writes before each
     * evaluation.
     */
    private static FieldTemplate calc;
    private static Entry order;

    @BeforeAll
    static void setUp() throws Exception {
        LibraryFixture.start();
        LocalLibrary parts = LibraryFixture.library("Parts");
        LibraryFixture.save(parts, LibraryFixture.field(parts, 1, "Cost", "ft_real"));
        List<Entry> partEntries = List.of(LibraryFixture.entry(parts), LibraryFixture.entry(parts), LibraryFixture.entry(parts));
        // Costs become 3.0, 5.0 and 7.0, the values the aggregation test sums, averages and
        // compares.
        for (int i = 0; i < 3; i++) partEntries.get(i).getField(1).getContent().setRealContent(3.0 + i * 2);
        ModelUtils.batchPersist(parts.getUuid(), partEntries);

        LocalLibrary orders = LibraryFixture.library("Orders");
        FieldTemplate items = LibraryFixture.field(orders, 5, "Items", "ft_lib_entry");
        ((LinkToEntryFieldController) items.getController()).setSlaveLibraryUUID(items, parts);
        calc = LibraryFixture.field(orders, 6, "Result", "ft_calc");
        LibraryFixture.save(orders, LibraryFixture.field(orders, 1, "Price", "ft_real"), LibraryFixture.field(orders, 2, "Qty", "ft_int"),
                LibraryFixture.field(orders, 3, "Due date", "ft_date"), LibraryFixture.field(orders, 4, "Status", "ft_string"), items, calc);
        order = LibraryFixture.entry(orders);
        order.getField(1).getContent().setRealContent(12.5);
        order.getField(2).getContent().setIntContent(2);
        // The due date is stored as a string of epoch milliseconds at local midnight, the form the
        // date functions read.
        order.getField(3).getContent().setStringContent(String.valueOf(LocalDate.of(2024, 3, 5).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        order.getField(4).getContent().setStringContent("done");
        order.getField(5).getContent().setRefs(partEntries.stream().map(Entry::getUUID).toList());
        order.getField(5).getContent().setStringContent(UUID.randomUUID().toString());
    }

    /**
     * Even an INT result is read back from the real content, so integers appear as "10.0"; only
     * when the real content is null does the string content come back, as for string results and
     * errors.
     */
    private static String eval(String expression, int resultType) {
        calc.getContent().setStringContent(ModelUtils.gson.toJson(new CalcOptions().setExpression(expression).setResultType(resultType)));
        new CalcEvaluator(calc).evaluate(order);
        Double number = order.getField(6).getContent().getRealContent();
        return number != null ? String.valueOf(number) : order.getField(6).getContent().getStringContent();
    }

    @Test
    void fieldsAndFunctions() {
        // Fields are named by title in any case: #{price} finds "Price", so 12.5 * 2 gives "25.0".
        assertEquals("25.0", eval("#{price} * #{qty}", CalcOptions.RESULT_TYPE_REAL));
        assertEquals("10.0", eval("daysBetween(#{due date}, dateAdd(#{due date}, 10, 'day'))", CalcOptions.RESULT_TYPE_INT));
        // Adding one month to the due date spans 31 days, so the result is 31 - 28 = 3.
        assertEquals("3.0", eval("daysBetween(#{due date}, dateAdd(#{due date}, 1, 'month')) - 28", CalcOptions.RESULT_TYPE_INT));
        // numberToString(12.5, 2) gives "12.50" and numberToString(2) gives "2", so the nested
        // concat yields "12.50 x 2".
        assertEquals("12.50 x 2", eval("concat(numberToString(#{price}, 2), concat(' x ', numberToString(#{qty})))", CalcOptions.RESULT_TYPE_STRING));
        assertEquals("many", eval("if(#{qty} > 1, 'many', 'one')", CalcOptions.RESULT_TYPE_STRING));
        // switch takes value and result pairs with a default last; "done" matches its pair and
        // gives 2.
        assertEquals("2.0", eval("switch(#{status}, 'new', 1, 'done', 2, 0)", CalcOptions.RESULT_TYPE_INT));
        // With no matching pair the last argument, "none", is returned.
        assertEquals("none", eval("switch(#{status}, 'new', 'fresh', 'none')", CalcOptions.RESULT_TYPE_STRING));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, formatted as "1:02:05".
        assertEquals("1:02:05", eval("formatDuration(3725)", CalcOptions.RESULT_TYPE_STRING));
    }

    @Test
    void aggregationsOverLinkedEntries() {
        // The linked costs sum to 3 + 5 + 7 = 15 and average 5.
        assertEquals("15.0", eval("refSum(#{items.cost})", CalcOptions.RESULT_TYPE_REAL));
        assertEquals("5.0", eval("refAvg(#{items.cost})", CalcOptions.RESULT_TYPE_REAL));
        // Multiplication binds first: 3 + 7 * 10 = 73.
        assertEquals("73.0", eval("refMin(#{items.cost}) + refMax(#{items.cost}) * 10", CalcOptions.RESULT_TYPE_REAL));
        assertEquals("7.0", eval("max(#{qty}, 7)", CalcOptions.RESULT_TYPE_REAL));
    }

    @Test
    void anErrorIsStoredAsTheResultText() {
        // An incomplete expression leaves the real content null, so eval falls back to the string
        // content, which must hold some text.
        String result = eval("#{price} * ", CalcOptions.RESULT_TYPE_REAL);
        assertNull(order.getField(6).getContent().getRealContent());
        assertNotNull(result);
    }
}
