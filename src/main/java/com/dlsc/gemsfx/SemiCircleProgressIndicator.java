package com.dlsc.gemsfx;

import com.dlsc.gemsfx.skins.SemiCircleProgressIndicatorSkin;

import javafx.scene.control.Skin;

/**
 * A semi circular progress indicator.
 */
public class SemiCircleProgressIndicator extends ArcProgressIndicator {

    private static final String DEFAULT_STYLE_CLASS = "semi-circle-progress-indicator";

    /**
     * Constructs a new instance of a {@code SemiCircleProgressIndicator}.
     */
    public SemiCircleProgressIndicator() {
        // Delegates with a progress of -1, so both constructors share the style class and minimum
        // size setup.
        this(-1);
    }

    /**
     * Constructs a new instance of a {@code SemiCircleProgressIndicator} node
     * with the given progress.
     *
     * @param progress the progress value to display
     */
    public SemiCircleProgressIndicator(double progress) {
        super(progress);
        // Adds rather than replaces the style class, keeping any class the superclass set, so
        // stylesheets can target this indicator specifically.
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        setMinSize(26, 26);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new SemiCircleProgressIndicatorSkin(this);
    }

}
