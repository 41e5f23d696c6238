/*
 * Loads currencies once, from every file the caller's loader lists, into an insertion-ordered map
 * keyed by upper-case code, and serves them from the enum singleton. listCurrency and getByCode
 * load lazily on first use. All three of these methods lock INSTANCE, so a load and a lookup never
 * overlap. Titles read the singleton's current locale on each call, so setDefaultLocale also
 * changes the titles of currencies already loaded.
 */
package com.ixvara.droidbase.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Currencies read from the loader's files. Each line of a file is "CODE[;decimal digits[;name]]";
 * blank lines and lines starting with '#' are skipped. Missing digits and names come from
 * java.util.Currency, the name in the default locale.
 */
public enum CurrencyMap {
    INSTANCE;

    public interface ICurrencyFilesLoader {
        String[] listCurrencyFiles() throws IOException;

        InputStream openCurrencyFile(String fileName) throws IOException;
    }

    public static class Currency implements ITitledObject {
        private final String code;
        private final int decimalDigits;
        private final String name;

        public Currency(String code, int decimalDigits, String name) {
            this.code = code;
            this.decimalDigits = decimalDigits;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public int getDecimalDigits() {
            return decimalDigits;
        }

        @Override
        public String getTitle() {
            if (name != null) {
                return code + " - " + name;
            }
            try {
                // When the file gives no name, the JDK display name is used; a code the JDK does
                // not know gives just the code.
                return code + " - " + java.util.Currency.getInstance(code).getDisplayName(INSTANCE.defaultLocale);
            } catch (IllegalArgumentException e) {
                return code;
            }
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }

    private static final Logger log = Logger.getLogger(CurrencyMap.class.getName());
    private Map<String, Currency> currencies;
    private Locale defaultLocale = Locale.getDefault();

    public synchronized void init(ICurrencyFilesLoader loader) {
        Map<String, Currency> result = new LinkedHashMap<>();
        try {
            for (String file : loader.listCurrencyFiles()) {
                if (file.isBlank()) {
                    continue;
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(loader.openCurrencyFile(file.trim()), StandardCharsets.UTF_8))) {
                    // A later line with the same code replaces the earlier entry but keeps its
                    // first position in the map. lines() wraps read errors as
                    // UncheckedIOException, a RuntimeException, so the catch below still handles
                    // them.
                    reader.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                            .map(this::parse).forEach(c -> result.put(c.getCode(), c));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a digit count that is not a number, ends the loading of all
            // remaining lines and files.
            log.log(Level.WARNING, "Can't load currencies", e);
        }
        // This is assigned even after a failure, so the entries read so far stay and the lazy
        // getters do not retry; only a new init call reloads.
        currencies = result;
    }

    private Currency parse(String line) {
        String[] parts = line.split(";");
        // The code is upper-cased with the root locale, which matches the lookup in getByCode, so
        // "eur" finds "EUR".
        String code = parts[0].trim().toUpperCase(Locale.ROOT);
        java.util.Currency known = null;
        try {
            known = java.util.Currency.getInstance(code);
        } catch (IllegalArgumentException ignore) {
        }
        // Example: "XYZ;3" gives 3, "USD" takes the JDK's 2, and an unknown code gives 2. A
        // negative JDK value, as for codes without minor units, is raised to 0.
        int digits = parts.length > 1 && !parts[1].isBlank() ? Integer.parseInt(parts[1].trim())
                : known != null ? Math.max(known.getDefaultFractionDigits(), 0) : 2;
        return new Currency(code, digits, parts.length > 2 && !parts[2].isBlank() ? parts[2].trim() : null);
    }

    public void setDefaultLocale(Locale locale) {
        this.defaultLocale = locale;
    }

    public synchronized Collection<Currency> listCurrency(ICurrencyFilesLoader loader) {
        if (currencies == null) {
            init(loader);
        }
        // The caller gets a copy, so it cannot change the shared map through it.
        return new ArrayList<>(currencies.values());
    }

    /**
     * Null when the code is unknown or null.
     */
    public synchronized Currency getByCode(ICurrencyFilesLoader loader, String code) {
        if (currencies == null) {
            init(loader);
        }
        return code == null ? null : currencies.get(code.toUpperCase(Locale.ROOT));
    }
}
