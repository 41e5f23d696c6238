/*
 * Hosts the subscription upgrade pages in an embedded web view inside the main window. init shows
 * the current plan, loads individual pricing for the signed-in user, applies stylesheets, watches
 * page loads and starts a background fetch of the subscription management URL. The toggle buttons
 * switch between the individual and team pricing pages. The action handlers reload the page, go
 * back in history, or pass the management URL to URIUtils.openURI. When the store's order-complete
 * page finishes loading, the main controller is refreshed after a short delay.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.GetSubscriptionsService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class UpgradeStorageController extends StackPane implements MainController.IMainControllerChildren {
    public Label currentPlan;
    public Label curentLicense;

    public WebView webView;
    public StackPane webViewStackPane;
    public ProgressIndicator loadProgress;
    public Button goBackButton;
    public Button subsManagementButton;
    /**
     * Set by setMainController. It must be set before an order completes, because the load
     * listener calls refresh on it.
     */
    private MainController mainController;
    public ToggleButton individualButton;
    public ToggleButton teamButton;
    private final GetSubscriptionsService getSubscriptionsService = new GetSubscriptionsService();
    /**
     * Stays empty until the subscriptions request returns a management URL. The management button
     * is shown only while this value is non-empty.
     */
    private final SimpleStringProperty subsManagementURL = new SimpleStringProperty();

    public void init(UserStorageModel3 storage) {
        setCurrentPlan(storage);

        loadIndividualPricing();

        // The dark-theme stylesheet goes on the WebView node, while the user stylesheet on the
        // engine applies to every page it loads.
        if (MementoTheme.isDark()) {
            webView.getStylesheets().add(getClass().getResource("/css/webview_dark_fix.css").toExternalForm());
        }
        webView.getEngine().setUserStyleSheetLocation(getClass().getResource("/css/webview_engine_style.css").toExternalForm());

        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            // Only successful loads hide the progress indicator; failed or cancelled loads leave
            // it as it is.
            if (newValue == Worker.State.SUCCEEDED) {
                loadProgress.setVisible(false);

                // An exact match on the store's order-complete address schedules refresh 2000 ms
                // later through a one-shot Timeline on the FX thread, and records an analytics
                // event.
                if (webView.getEngine().getLocation().equals("https://sites.fastspring.com/examplestore/order/complete")) {
                    final Timeline refreshTimeline = new Timeline(
                            new KeyFrame(Duration.millis(2000), ae -> mainController.refresh(null))
                    );
                    refreshTimeline.play();

                    MementoApp.app.gaEventHit("feature", "subs_completed", null);
                }
            }
        });

        // Back is disabled at history index 0, the first page loaded in this view.
        goBackButton.disableProperty().bind(webView.getEngine().getHistory().currentIndexProperty().isEqualTo(0));

        individualButton.setOnAction(event -> loadIndividualPricing());
        teamButton.setOnAction(event -> loadTeamPricing());

        subsManagementButton.visibleProperty().bind(subsManagementURL.isNotEmpty());
        // Binding managed to visible keeps the hidden button from taking up layout space.
        subsManagementButton.managedProperty().bind(subsManagementButton.visibleProperty());

        getSubscriptionsService.setOnSucceeded(this::onGetSubscriptions);
        getSubscriptionsService.start();
    }

    /**
     * Keeps the previous URL when the response has no subscription data or no management URL.
     */
    private void onGetSubscriptions(WorkerStateEvent workerStateEvent) {
        if (getSubscriptionsService.getValue().getSubs() != null &&
            getSubscriptionsService.getValue().getSubs().getSubsManagementUrl() != null) {
            subsManagementURL.set(getSubscriptionsService.getValue().getSubs().getSubsManagementUrl());
        }
    }

    public void loadIndividualPricing() {
        // The user name is appended as the user query parameter of the server's pricing page.
        // loadTeamPricing differs only in the page path.
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing.jsp?user="+MementoAPI.GET.getUserName());
    }
    public void loadTeamPricing() {
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing_teams.jsp?user="+MementoAPI.GET.getUserName());
    }

    public void setCurrentPlan(UserStorageModel3 storage) {
        // The plan value selects the resource key "cloud.plan." plus the plan, and that text is
        // inserted into the upgrade.current_plan pattern; for example, plan X reads key
        // cloud.plan.X.
        currentPlan.setText(String.format(CommonStrings.getString("upgrade.current_plan"), CommonStrings.getString("cloud.plan." + storage.getPlan())));
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onRefresh(ActionEvent actionEvent) {
        webView.getEngine().reload();
    }

    public void onGoBack(ActionEvent actionEvent) {
        webView.getEngine().getHistory().go(-1);
    }

    public void onSubsManagement(ActionEvent actionEvent) {
        URIUtils.openURI(subsManagementURL.get());
    }
}
