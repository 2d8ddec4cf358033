package com.jalvelio.vss;

import com.jalvelio.vsstypes.VssComponentType;

import java.util.Optional;

/**
 * This interface represents general information about VSS component which is available
 * without necessity to fetch metadata from the appropriate writer.
 * */
public interface VssWriterComponent {

    /**
     * Type, name and logical path are available without fetching writer metadata.
     */
    VssComponentType getComponentType();

    Optional<String> getComponentName();

    /**
     * Empty when the component has no logical path.
     */
    Optional<String> getLogicalPath();

    /** Get whether backup of the writer component component was successful or not.
     * This property is only valid on the client where the VSS writer component resides. 
     * @return true or false if the property is valid or an empty optional if it is not.
     */
    Optional<Boolean> getBackupSucceeded();

    /**
     * Get number of files associated with component for which partial backup is required.
     * @return number of files associated with component for which partial backup is required.
     * */
    int getPartialFileCount();

    /**
     * Get number of alternate location mappings for the component.
     * @return number of alternate location mappings for the component.
     * */
    int getAlternateLocationMappingCount();

    /**
     * Get number of redirected restore target locations for the component.
     * @return number of redirected restore target locations for the component.
     * */
    int getDirectedTargetCount();
}
