/*
 * Serializable holder of the main window's placement and extended state plus a few UI preferences,
 * read and written by the settings persistence code.
 */
package com.jalvelio.ui.app;

import com.jalvelio.ui.log.LogSettings;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;

public class UiAppSettings implements Serializable, LogSettings {

    /**
     * Reading the settings file back uses this fixed ID, so field changes must stay compatible
     * with files already stored.
     */
    private static final long serialVersionUID = 8526559729986612234L;

    //MAINFRAME position
    private int mainx, mainy, mainh, mainw;
    private int extendedState;
    //other
    boolean showhelppane;
    boolean summaryShown = true;
    private String lnf;
    private Font logFont;

    public UiAppSettings() {
        showhelppane = false;
    }

    /**
     * Returns a new Rectangle on each call, so changing it does not alter these settings.
     */
    public Rectangle getPlacement() {
        return new Rectangle(mainx, mainy, mainw, mainh);
    }
    public int getExtendedState() {
        return extendedState;
    }

    public void setPlacement( int x, int y, int w, int h ) {
        mainx=x;
        mainy=y;
        mainw=w;
        mainh=h;
    }
    public void setExtendedState( int state) {
        this.extendedState = state;
    }

    public void setLookAndFeel( String className ) {
        lnf = className;
    }

    @Override
    public boolean isSummaryShown() {
        return summaryShown;
    }

    @Override
    public void setSummaryShown(boolean summaryShown) {
        this.summaryShown = summaryShown;
    }

    public void setLogFont(Font font) {
        logFont = font;
    }
}
