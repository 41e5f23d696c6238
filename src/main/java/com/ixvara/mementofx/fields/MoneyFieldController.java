/*
 * Money field type built on the real-number field. The template's string content holds a currency
 * code, which is resolved through a static loader that reads classpath resources under /currency.
 * The resolved currency sets the fraction digits for on-screen and report formatting, with 2 used
 * when no currency is found. Formatted values are prefixed with the code. The property sheet gains
 * a currency chooser that writes the chosen code back into the template content.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import javafx.collections.FXCollections;

import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.Nullable;

public class MoneyFieldController extends RealFieldController {

	@Override
	public String getTitle() {
		return "field.type.money";
	}

	@Override
	public String getCode() {
		return "ft_money";
	}

	@Override
	@Nullable
	protected String formatNumber(FieldTemplate template, Number number){
		// The code and the base text are joined by one space, e.g. code "EUR" and base text
		// "12.50" give "EUR 12.50".
		return getCurrentCurrencyCode(template)+ " "
			+ super.formatNumber(template, number);
	}

	private String getCurrentCurrencyCode(FieldTemplate template) {
		// The currency code is kept in the template's string content, written by
		// createDefaultTemplateContent and setCurrency.
		return template.getContent().getStringContent();
	}

	private void setCurrency(FieldTemplate template, CurrencyMap.Currency newCurrency) {
		template.getContent().setStringContent(newCurrency.getCode());
	}

	private CurrencyMap.Currency getCurrency(FieldTemplate template) {
		// Callers treat a null result as no known currency and fall back to 2 fraction digits.
		return CurrencyMap.INSTANCE.getByCode(currencyFilesLoader, getCurrentCurrencyCode(template));
	}

	@Override
	protected DecimalFormat getDecimalFormatter(FieldTemplate template){
		CurrencyMap.Currency currency = getCurrency(template);
		DecimalFormat f = super.getDecimalFormatter(template);
		f.setRoundingMode(RoundingMode.HALF_EVEN);
		// Minimum equals maximum, so amounts always show a fixed number of digits; with 2 digits,
		// 3 shows as "3.00", and half-even rounding turns 2.125 into "2.12" but 2.375 into "2.38".
		f.setMaximumFractionDigits(currency != null ? currency.getDecimalDigits() : 2);
		f.setMinimumFractionDigits(f.getMaximumFractionDigits());
		return f;
	}

	@Override
	public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
		List<PropertySheet.Item> properties = super.getFieldProperties(template, controller);
		// Inserted at index 0 so currency is the first property; choosing one rewrites the
		// template's stored code.
		properties.add(0,
			new SingleChoiceFieldPropertyItem("currency", CurrencyMap.Currency.class,
				getCurrency(template), (o) -> setCurrency(template, o),
				FXCollections.observableArrayList(CurrencyMap.INSTANCE.listCurrency(currencyFilesLoader)),
				new TitledObjectStringConverter<>()));
		return properties;
	}

	@Override
	protected boolean isHaveMeasures() {
		return false;
	}


	/**
	 * One static loader is shared by every currency lookup and list call.
	 */
	public static final CurrencyMap.ICurrencyFilesLoader currencyFilesLoader = new CurrencyFilesLoaderImpl();

	private static class CurrencyFilesLoaderImpl implements CurrencyMap.ICurrencyFilesLoader{

		@Override
		public String[] listCurrencyFiles() throws IOException {
			// The index resource lists currency file names, one per line; try-with-resources
			// closes the reader after all lines are collected.
			try(BufferedReader buffer = new BufferedReader(
					new InputStreamReader(getClass().getResourceAsStream("/currency/currency.index")))){
				return buffer.lines().toArray(String[]::new);
			}
		}

		@Override
		public InputStream openCurrencyFile(String fileName) throws IOException {
			// The name is resolved under /currency/ and the caller owns the returned stream.
			return getClass().getResourceAsStream("/currency/"+fileName);
		}
	}

	@Override
	public TemplateContent createDefaultTemplateContent(String templateUUID){
		TemplateContent content = super.createDefaultTemplateContent(templateUUID);
		// New money templates start with the currency code from the localized "money.default"
		// string.
		content.setStringContent(CommonStrings.getString("money.default"));
		return content;
	}

	@Override
	protected boolean isShowIncDecButtons(NumberFieldJsonOptions options) {
		return false;
	}

	@Override
	public IFieldReportFormatter getReportFormatter(FieldTemplate template) {
		CurrencyMap.Currency currency = getCurrency(template);
		// Report precision follows the same currency-or-2 rule as getDecimalFormatter.
		return new DoubleReportFormatter(currency != null ? currency.getDecimalDigits() : 2);
	}

	@Override
	public String getIconId() {
		return "mdi2c-currency-usd";
	}
}
