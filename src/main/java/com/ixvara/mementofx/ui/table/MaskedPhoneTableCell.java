/*
 * Masked link cell whose click opens the item as a phone number, by prefixing "tel:".
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

public class MaskedPhoneTableCell<E> extends MaskedURLTableCell<E> {
    public MaskedPhoneTableCell(String mask) {
        super(mask);
    }

    @Override
    protected void onLinkClick(String item) {
        URIUtils.openURI("tel:" + item);
    }
}
