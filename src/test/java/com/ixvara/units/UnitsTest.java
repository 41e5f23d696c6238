/*
 * Covers three utilities: NumberUnits conversion and formatting through the javax.measure API,
 * splitting a duration over time units with DateUtils, and CurrencyMap reading currencies from
 * files its loader hands over, here one in-memory file.
 */
package com.ixvara.units;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

import org.junit.jupiter.api.Test;

class UnitsTest {
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    void convertsAndFormatsUnits() {
        // The raw Unit cast lets the converter call compile whatever generic type getUnit returns;
        // 42.195 km is about 26.219 mi.
        double miles = ((javax.measure.unit.Unit) NumberUnits.KILOMETER.getUnit()).getConverterTo(NumberUnits.MILE.getUnit()).convert(42.195);
        assertEquals(26.219, miles, 0.001);
        // US symbols fix the decimal point, so "12.5 km" does not depend on the machine's locale.
        DecimalFormat f = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        assertEquals("12.5 km", MeasureFormat.getInstance(f, UnitFormat.getInstance()).format(Measure.valueOf(12.5, NumberUnits.KILOMETER.getUnit())));
        // An unknown name falls back to CUSTOM.
        assertEquals(NumberUnits.CUSTOM, NumberUnits.getSafe("NO_SUCH_UNIT"));
    }

    @Test
    void splitsDurationOverUnits() {
        // 26 h 1 min 5 s: (26 × 60 + 1) = 1561 min, × 60 + 5 = 93665 s, so 93,665,000 ms.
        long ms = ((26 * 60 + 1) * 60 + 5) * 1000L;
        // Slots run seconds, minutes, hours, days: 26 h becomes 1 day and 2 h, giving {5, 1, 2,
        // 1}.
        assertArrayEquals(new int[]{5, 1, 2, 1}, DateUtils.splitDurationByUnits(ms, u -> true));
        // With minutes the only allowed unit, the whole span is 1561 minutes and the 5 seconds are
        // dropped.
        assertArrayEquals(new int[]{0, 1561, 0, 0}, DateUtils.splitDurationByUnits(ms, u -> u == TimeUnits.MINUTE));
    }

    @Test
    void readsCurrencyFiles() {
        // One file with a comment line, a line with a code alone, and a line of code, digits and
        // name separated by semicolons.
        CurrencyMap.INSTANCE.init(new CurrencyMap.ICurrencyFilesLoader() {
            public String[] listCurrencyFiles() {
                return new String[]{"a.txt"};
            }

            public InputStream openCurrencyFile(String fileName) {
                return new ByteArrayInputStream("# test\nJPY\nXBT;8;Bitcoin\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        // Lookup ignores case; JPY, listed by code alone, reports 0 decimal digits.
        assertEquals(0, CurrencyMap.INSTANCE.getByCode(null, "jpy").getDecimalDigits());
        // The title joins code and name with " - ".
        assertEquals("XBT - Bitcoin", CurrencyMap.INSTANCE.getByCode(null, "XBT").getTitle());
        // A code in none of the loaded files gives null.
        assertNull(CurrencyMap.INSTANCE.getByCode(null, "EUR"));
    }
}
