/*
 * Dialing cell: clicking the link opens a tel: URI built from the cell text as it stands.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.URIUtils;

/**
 * Phone cell: the number shows as a link that dials it.
 */
public class PhoneTableCell<E> extends URLTableCell<E> {
    @Override
    protected void onLinkClick(String item) {
        URIUtils.openURI("tel:" + item);
    }
}
