/*
 * Contract for restore handlers. They map one DOM component Element to another and prepare output
 * for a group of restore set entries.
 */
package com.jalvelio.vss;

import com.jalvelio.vss.selection.VssComponentRestoreSet;

import org.w3c.dom.Element;

public interface RestoreVssComponentService {

    Element remapXmlContent(Element vssComponentElement);

    Element remapXmlComponent(Element vssComponentElement);

    void prepareComponentOutputLocation(Iterable<VssComponentRestoreSet.Entry> restoreSet);
}
