package com.ixvara.memento.client3;

import com.ixvara.memento.client.results.MementoResultBase;

/**
 * The result of the version 3 commands: the base status only, subclasses read the rest.
 */
public class MementoResultBase3 extends MementoResultBase {
}
