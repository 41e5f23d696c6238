/*
 * Reuses the URL cell's link display and changes only what a click opens.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

/**
 * E-mail cell: the address shows as a link that starts a message to it.
 */
public class EmailTableCell<E> extends URLTableCell<E> {
    /**
     * Builds the mailto URI from the cell text exactly as it stands.
     */
    @Override
    protected void onLinkClick(String item) {
        URIUtils.openURI("mailto:" + item);
    }
}
