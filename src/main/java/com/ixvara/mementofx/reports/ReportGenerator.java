/*
 * Builds a report off the JavaFX application thread and then shows it. generateReport wraps the
 * library, template and entries in a ReportGenerationService and opens a progress dialog bound to
 * that service. It then starts the service and registers the outcome handlers. On success the
 * filled JasperPrint opens in a JasperViewer window; on failure an error alert explains the cause.
 * The task runs scripts over the entries, asks the template for a builder and fields, attaches the
 * data source and fills the report.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.image.ImageView;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.constant.PageType;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

import org.controlsfx.dialog.ProgressDialog;

public class ReportGenerator {
    private static final Logger log = Logger.getLogger(ReportGenerator.class.getName());

    public static void generateReport(LocalLibrary library,
                                      ReportTemplateBase reportTemplate,
                                      List<Entry> entries) {

        final ReportGenerationService reportGenerationService = new ReportGenerationService(library, reportTemplate, entries);

        showProgressDialog(reportGenerationService);

        // Attaching the handlers after start still works, because Service.start must run on the
        // JavaFX application thread and its state events are delivered on that thread only after
        // this method returns.
        reportGenerationService.start();

        reportGenerationService.setOnSucceeded(event -> showReport(reportGenerationService));
        // The alert is queued with runLater instead of being opened directly inside the failure
        // handler.
        reportGenerationService.setOnFailed(event -> Platform.runLater(()-> showErrorDialog(reportTemplate, reportGenerationService)));
    }

    private static void showErrorDialog(ReportTemplateBase reportTemplate, ReportGenerationService reportGenerationService) {
        Throwable exception = reportGenerationService.getException();
        log.log(Level.WARNING, "Can't generate report", exception);

        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.ERROR, reportTemplate.getTitle());

        // By default the exception's own message is shown. Only the direct cause is checked for
        // OutOfMemoryError, for example a RuntimeException wrapping it. A message mentioning the
        // 'uuid' attribute is replaced by the localized incompatibility text.
        String errorText = exception.getMessage();
        if (exception.getCause() instanceof OutOfMemoryError){
            errorText = CommonStrings.getString("report.out_memory");
        } else if (isNotCompatibilityError(errorText)){
            errorText = CommonStrings.getString("jasper_report.error.not_compatibility");
        }

        alert.setHeaderText(CommonStrings.getString("report.error"));
        alert.setContentText(errorText);
        alert.showAndWait();
    }

    private static boolean isNotCompatibilityError(String errorMessage) {
        // A null message, which getMessage may return, counts as no match rather than throwing.
        return errorMessage != null && errorMessage.contains("Attribute 'uuid' is not allowed to appear in element");
    }

    private static void showProgressDialog(ReportGenerationService reportGenerationService) {
        // The dialog follows the service's message and progress. show returns at once, so
        // generation starts without waiting for the user.
        ProgressDialog progressDialog = new ProgressDialog(reportGenerationService);
        progressDialog.setHeaderText(null);
        progressDialog.show();

        ImageView imageView = new ImageView("/images/libs_icons/field_business_flat/report.png");
        // With the ratio preserved, only the height is fixed at 86 and the width scales to match.
        imageView.setFitHeight(86);
        imageView.setPreserveRatio(true);

        progressDialog.getDialogPane().setGraphic(imageView);
    }

    public static void showReport(ReportGenerationService reportGenerationService) {
        // getValue is the JasperPrint built by the task. Passing false keeps the JVM running when
        // the viewer window is closed.
        Platform.runLater(()->JasperViewer.viewReport(reportGenerationService.getValue(), false, Locale.getDefault()));
    }


    /**
     * Picks the page type from the default locale's country. For example en_US or en_CA gives
     * LETTER, while fr_FR or a locale with an empty country gives A4.
     */
    public static PageType getDefaultPageType() {
        String defaultCountry = Locale.getDefault().getCountry();

        if (defaultCountry != null &&
                (defaultCountry.equals(Locale.US.getCountry()) ||
                defaultCountry.equals(Locale.CANADA.getCountry()))) {

            return PageType.LETTER;
        }

        return PageType.A4;
    }

    /**
     * Holds its inputs in fields set once by the constructor. Each start creates a fresh Task that
     * reads them.
     */
    public static class ReportGenerationService extends Service<JasperPrint> {
        LocalLibrary library;
        ReportTemplateBase reportTemplate;
        List<Entry> entries;

        public ReportGenerationService(LocalLibrary library,
                                       ReportTemplateBase reportTemplate,
                                       List<Entry> entries) {
            this.library = library;
            this.reportTemplate = reportTemplate;
            this.entries = entries;
        }

        @Override
        protected Task<JasperPrint> createTask() {
            return new Task<JasperPrint>() {
                @Override
                protected JasperPrint call() throws Exception {
                    updateMessage(CommonStrings.getString("report.generation"));
                    ReportStyleHelper.initDefaults();

                    new ScriptHelper().calc(entries);

                    JasperReportBuilder report = reportTemplate.createReportBuilder(library, entries);

                    List<FieldTemplate> reportFields = reportTemplate.getReportFieldStream(library).collect(Collectors.toList());

                    report.setDataSource(reportTemplate.createDataSource(reportFields, entries));

                    return report.toJasperPrint();
                }
            };
        }
    }



}
