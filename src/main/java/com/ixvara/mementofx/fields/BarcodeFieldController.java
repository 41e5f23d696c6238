/*
 * Text field that stores a code and can present it as a barcode, a QR code or an NFC tag.
 * Per-template JSON options choose the type and can also fix a barcode format. Card views render
 * the value as an image with barcode4j or QRGen, falling back to the inherited text view when no
 * image is made. Reports get a dynamicreports barcode builder chosen the same way. When the format
 * is AUTO, it is inferred from the value's length. Autofill rules are kept separately, as JSON in
 * the template's string content.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.BarcodeReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import javax.annotation.Nullable;

import net.glxn.qrgen.javase.QRCode;
import net.sf.dynamicreports.report.builder.barcode.AbstractBarcodeBuilder;
import net.sf.dynamicreports.report.builder.barcode.Barcodes;
import net.sf.dynamicreports.report.builder.expression.ValueExpression;
import net.sf.dynamicreports.report.definition.expression.DRIExpression;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONException;
import org.json.JSONObject;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.codabar.CodabarBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.impl.upcean.UPCEBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeFieldController extends StringFieldAdvController {
    private static final Logger log = Logger.getLogger(BarcodeFieldController.class.getName());

    /**
     * Values stored in barcodeType; each also forms the suffix of its localized name,
     * "field.property.barcode_type." + number, in the property sheet.
     */
    public static final int TYPE_BARCODE = 0;
    public static final int TYPE_QRCODE = 1;
    public static final int TYPE_NFC = 2;

    @Override
    public String getTitle() {
        return "field.type.barcode";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public String getCode() {
        return "ft_barcode";
    }

    @Override
    protected String getEditFieldImage(EntryField field) {
        // Barcode and QR code get their own icons; any other type, NFC included, falls through to
        // the NFC icon.
        int type = getBarcodeJsonOptions(field.getTemplate()).barcodeType;
        return type == TYPE_BARCODE ? "bi-upc" :
                type == TYPE_QRCODE ? "mdi-qrcode" : "mdi-nfc";
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        int type = getBarcodeJsonOptions(field.getTemplate()).barcodeType;
        ImageView barcodeImageView = null;
        // Trimmed so surrounding whitespace neither enters the encoded data nor changes the AUTO
        // length check.
        String barcode = getStringValue(field).trim();
        if(type == TYPE_BARCODE){
            BarcodeFormat barcodeFormat = getBarcodeFormat(field.getTemplate());
            barcodeImageView = generateBarcodeImageView(barcode, barcodeFormat);
        }
        else if(type == TYPE_QRCODE){
            barcodeImageView = generateQRCodeImageView(barcode);
        }

        // NFC, and a barcode that failed to render, fall back to the inherited text card.
        return (barcodeImageView != null) ? barcodeImageView : super.createCardView(field, parent);
    }

    private ImageView generateQRCodeImageView(String text){
        // The QR image is produced as bytes in memory and decoded by JavaFX's Image from that
        // stream.
        byte[] array = QRCode.from(text).stream().toByteArray();
        return new ImageView(new Image(new ByteArrayInputStream(array)));
    }

    private ImageView generateBarcodeImageView(String barcode, BarcodeFormat format){
        try {
            // With no output stream or MIME type, the canvas only draws into memory; its
            // BufferedImage is then converted for JavaFX.
            BitmapCanvasProvider canvas =
                    new BitmapCanvasProvider(null, null, 100, 2, false, 0);

            AbstractBarcodeBean barcodeBean = getBarcodeBeanByFormat(format, barcode);
            barcodeBean.generateBarcode(canvas, barcode);
            canvas.finish();
            return new ImageView(SwingFXUtils.toFXImage(canvas.getBufferedImage(), null));

        } catch (Exception e) {
            log.log(Level.WARNING, "Can't generate barcode image for "+barcode+" "+format.name(), e);
            return null;
        }
    }

    private AbstractBarcodeBean getBarcodeBeanByFormat(BarcodeFormat format, String barcode){
        // AUTO has no bean of its own (its supplier returns null), so the bean is picked from the
        // value's length instead.
        return format == BarcodeFormat.AUTO ?
                getBarcodeFormatByValue(barcode).uiBuilder.get() :
                format.uiBuilder.get();
    }

    @Override
    protected boolean isHaveDefaultValueOptions() {
        return false;
    }

    /**
     * Options saved for one template; barcodeFormat holds an enum constant's name, with null
     * meaning AUTO.
     */
    public static class BarcodeJsonOptions extends StringFieldJsonOptions {
        public int barcodeType = TYPE_BARCODE;
        public String barcodeFormat;

        public BarcodeJsonOptions setType(int type){
            barcodeType = type;
            return this;
        }

        public BarcodeJsonOptions setFormat(BarcodeFormat format){
            // AUTO is stored as null, so saved options name a format only when one was chosen
            // explicitly.
            barcodeFormat = BarcodeFormat.AUTO == format ? null : format.name();
            return this;
        }

        private BarcodeFormat getBarcodeFormat(){
            try {
                // Empty or unrecognised names fall back to AUTO instead of throwing.
                return StringUtils.isNotEmpty(barcodeFormat) ? BarcodeFormat.valueOf(barcodeFormat) : BarcodeFormat.AUTO;
            } catch (IllegalArgumentException e) {
                return BarcodeFormat.AUTO;
            }
        }
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return BarcodeJsonOptions.class;
    }

    public BarcodeJsonOptions getBarcodeJsonOptions(FieldTemplate template){
        return ((BarcodeJsonOptions)getJsonOptions(template));
    }

    /**
     * Each constant pairs a dynamicreports builder factory for reports with a barcode4j bean
     * factory for the UI. AUTO's factories both return null. They are never called, because both
     * callers swap AUTO for a concrete format first.
     */
    enum BarcodeFormat {
        AUTO(e->null, ()->null),
        UPC_A(Barcodes::upca, UPCABean::new),
        UPC_E(Barcodes::upce, UPCEBean::new),
        EAN_13(Barcodes::ean13, EAN13Bean::new),
        EAN_8(Barcodes::ean8, EAN8Bean::new),
        CODE_39(Barcodes::code39, Code39Bean::new),
        CODE_128(Barcodes::code128, Code128Bean::new),
        CODABAR(Barcodes::codabar, CodabarBean::new),
        PDF_417(Barcodes::pdf417, PDF417Bean::new);

        private Function<DRIExpression<String>, AbstractBarcodeBuilder> reportBuilder;
        private Supplier<AbstractBarcodeBean> uiBuilder;

        BarcodeFormat(Function<DRIExpression<String>, AbstractBarcodeBuilder> reportBuilder,
                      Supplier<AbstractBarcodeBean> uiBuilder){
            this.reportBuilder = reportBuilder;
            this.uiBuilder = uiBuilder;
        }
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        FieldPropertiesBuilder builder =  new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("barcode_type", int.class,
                        getBarcodeJsonOptions(template).barcodeType, o->{
                            // Each callback re-reads the options from the template, changes one
                            // field and saves them back, so the type and format choices don't
                            // overwrite each other.
                            saveJsonOptions(template, getBarcodeJsonOptions(template).setType(o));
                },
                        FXCollections.observableArrayList(TYPE_BARCODE, TYPE_QRCODE, TYPE_NFC),
                        TextUtils.creteStringConverter( s->CommonStrings.getString("field.property.barcode_type." + s))))
                .add(new SingleChoiceFieldPropertyItem("barcode_format", BarcodeFormat.class,
                        getBarcodeFormat(template), f->{
                            saveJsonOptions(template, getBarcodeJsonOptions(template).setFormat(f));
                        },
                        FXCollections.observableArrayList(BarcodeFormat.values()),
                        TextUtils.creteStringConverter(f-> f == BarcodeFormat.AUTO ?
                                CommonStrings.getString("autodetection") : f.name())))
                .addReadonly(template)
                .addUnique(template)
                .addDescription(template)
                .addColorize(template);
        // Validation is added after the chained readonly, unique, description and colorize
        // properties.
        addValidationProperty(builder, template);
        return builder.build();
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new BarcodeReportFormatter();
    }

    public BarcodeFormat getBarcodeFormat(FieldTemplate template){
        return getBarcodeJsonOptions(template).getBarcodeFormat();
    }

    private BarcodeFormat getBarcodeFormatByValue(String barcode) {
        // Guess by length: 8 characters gives EAN-8, 12 gives UPC-A, 13 gives EAN-13, and anything
        // else, e.g. a 10-character value, gives CODE_128. The characters themselves are not
        // inspected.
        switch (barcode.length()){
            case 8: return BarcodeFormat.EAN_8;
            case 12: return BarcodeFormat.UPC_A;
            case 13: return BarcodeFormat.EAN_13;
            default: return BarcodeFormat.CODE_128;
        }
    }

    public AbstractBarcodeBuilder createBarcodeBuilderForReport(FieldTemplate template, DRIExpression<String> codeExpression){
        BarcodeJsonOptions options = getBarcodeJsonOptions(template);
        // Returns null for NFC and for any type other than barcode or QR code.
        if(options.barcodeType == TYPE_BARCODE){
            //выбираем формат
            BarcodeFormat barcodeFormat = getBarcodeFormat(template);
            if(barcodeFormat == BarcodeFormat.AUTO){
                // Only a constant expression can be read while the report is built; its value
                // picks the format by length, while computed expressions get CODE_128 because
                // their values are unknown at this point.
                if(codeExpression instanceof ValueExpression){
                    barcodeFormat = getBarcodeFormatByValue(((ValueExpression<String>)codeExpression).evaluate(null).toString());
                }
                else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
            }
            return barcodeFormat.reportBuilder.apply(codeExpression);
        }
        else if(options.barcodeType == TYPE_QRCODE){
            return Barcodes.qrCode(codeExpression);
        }
        return null;
    }

    @Override
    public AutofillRules getAutofillRules(FieldTemplate template) {
        // Missing or unparsable content gives an options object whose rules are null.
        return BarcodeAutofillOptions.parse(template.getContent().getStringContent()).rules;
    }

    @Override
    public void setAutofillRules(FieldTemplate template, @Nullable AutofillRules rules) {
        // Null rules clear the string content entirely rather than storing an empty object.
        template.getContent().setStringContent(rules != null ?
                new BarcodeAutofillOptions(rules).toJson() :
                null);
    }

    /**
     * JSON form of barcode autofill rules kept in the template content; a true "auto_fill_2" flag
     * marks the content as holding rules.
     */
    public static class BarcodeAutofillOptions implements Serializable {
        public AutofillRules rules;

        public BarcodeAutofillOptions(AutofillRules rules) {
            this.rules = rules;
        }

        public BarcodeAutofillOptions() {
        }

        /**
         * rules must be non-null here, which setAutofillRules ensures. A JSONException is rethrown
         * unchecked, so callers need no handling.
         */
        public String toJson(){
            JSONObject object = new JSONObject();
            try {
                object.put("auto_fill_2", true);
                object.put("source_code", rules._sourceCode);
                object.put("fill_map_2", CommonUtils.mapToJSON(rules._autoFillMap));
                object.put("extra_options", rules.optionsJson);
                object.put("lang", rules.lang);
                return object.toString();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public static BarcodeAutofillOptions parse(String json){
            BarcodeAutofillOptions options = new BarcodeAutofillOptions();
            // Null or empty content returns options with null rules.
            if(StringUtils.isEmpty(json)) return options;

            try {
                JSONObject obj = new JSONObject(json);
                // Without a true flag, the content is ignored and rules stay null.
                if(obj.optBoolean("auto_fill_2", false)){
                    //auto fill
                    options.rules = new AutofillRules();
                    options.rules._sourceCode = obj.optString("source_code", null);
                    if(obj.has("fill_map_2"))
                        options.rules._autoFillMap = CommonUtils.JSONToMap(obj.getJSONArray("fill_map_2"));
                    // optString without a default gives an empty string for a missing key, so
                    // extra options and lang become empty, unlike source_code, which defaults to
                    // null.
                    options.rules.setOptionsJson(obj.optString("extra_options"));
                    options.rules.lang = obj.optString("lang");
                }

            } catch (JSONException ignored) {
            }

            return options;
        }
    }

    @Override
    protected String getAutofillQueryFormat() {
        return "barcode";
    }

    @Override
    public String getIconId() {
        return "mdi2b-barcode-scan";
    }
}
