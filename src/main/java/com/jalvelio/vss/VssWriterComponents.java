package com.jalvelio.vss;

import com.jalvelio.vsstypes.VssWriterId;

import java.util.List;

/**
 * Class which encapsulates all components of specified VSS writer.
 * */
public interface VssWriterComponents {

    /**
     * Get the number of components within the writer.
     * @return the number of components within the writer.
     * */
    int getComponentCount();

    /**
     * Get the writer component by the specified index.
     * @return writer component.
     * */
    VssWriterComponent getComponent(int index);

    /**
     * Holds the same components that getComponent reads by index, from 0 to getComponentCount() -
     * 1.
     */
    List<VssWriterComponent> getComponents();

    /**
     * Get the writer ID of the writer to which components belongs to.
     * @return writer ID of the writer to which components belongs to.
     * */
    VssWriterId getWriterId();

}
