/*
 * Welcome screen variant that runs the base initialization and then hides the new-library and help
 * boxes and takes them out of layout.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.WelcomeController;

public class ThinWelcomeController extends WelcomeController {
    @Override
    public void init(boolean haveLibraries) {
        super.init(haveLibraries);

        newLibraryBox.setVisible(false);
        newLibraryBox.setManaged(false);

        helpBox.setVisible(false);
        helpBox.setManaged(false);
    }
}
