/*
 * Parsed list of MVPD entries that yields only the visible ones, each stamped with the image
 * location.
 */
package com.garlavo.android.sporttv.api.bean;

import com.garlavo.common.parser.CommonParser;

import java.util.ArrayList;

public class MVPDs implements CommonParser.IXMLObject {

	private MVPD[] mvpd;
    private ArrayList<MVPD> availableList = null;

    public ArrayList<MVPD> getAvailableMVPDs(String locMVPDImages) {
        // Built once and cached: later calls return the same list and ignore a different
        // locMVPDImages argument.
        if(availableList == null) {
            availableList = new ArrayList<MVPD>();
            for (MVPD item : mvpd) {
                if (!item.isHide()) {
                    item.setLocMVPDImages(locMVPDImages);
                    availableList.add(item);
                }
            }
        }
        return availableList;
    }

}
