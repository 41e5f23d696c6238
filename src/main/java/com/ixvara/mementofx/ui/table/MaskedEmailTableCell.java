/*
 * Masked link cell whose click opens the item as an email address, by prefixing "mailto:".
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

public class MaskedEmailTableCell<E> extends MaskedURLTableCell<E> {
    public MaskedEmailTableCell(String mask) {
        super(mask);
    }

    @Override
    protected void onLinkClick(String item) {
        URIUtils.openURI("mailto:" + item);
    }
}
