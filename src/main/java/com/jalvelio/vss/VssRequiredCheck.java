package com.jalvelio.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.vss.VssServiceSnap;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a check for whether VSS is required, simply by looking 
 * at the existence of the given services as arguments to the process 
 * invocation.
 *
 */
public class VssRequiredCheck {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(VssRequiredCheck.class);
    
    private final StringResource strRes;

    public VssRequiredCheck(final StringResource strRes) {
        this.strRes = strRes;
    }
    
    /**
     * Returns whether VSS should be forced on (true), if the 
     * {@code vssUserEnabled}, aka the user's manual VSS override 
     * setting, is switched on, OR {@code requiredServices} is not empty.
     * 
     * <p>If there are any such services, a log message is printed.
     * 
     * @param vssUserEnabled the user's manual VSS setting.
     * @param requiredServices all the services that require VSS.
     * @return whether VSS is required.
     */
    public <T extends VssServiceSnap> boolean process(final boolean vssUserEnabled, final List<T> requiredServices) {
        
        // Simple check for if the GUI/settings switch is already flipped.
        if(vssUserEnabled) {
            // The user's setting wins outright, so nothing is logged even when services require
            // VSS.
            return true;
        }
        
        // Get all the features that require VSS
        final List<String> features = requiredServices.stream()
            .map(VssServiceSnap::getName).collect(Collectors.toList());
        
        // Check if feature list is non-empty
        final boolean vssRequired = !features.isEmpty();
        
        // WARN in logs if any feature requires VSS
        if(vssRequired) {
            final int size = features.size();
    
            // For one service the singular key is used with a single argument; otherwise the
            // plural key is used.
            final String key = size == 1?"vss.required.by.backup.selection.singular":"vss.required.by.backup.selection.plural";
            final Object[] args;
            if(size > 1) {
                StringBuilder sbuilder = new StringBuilder(); 
              // All names except the last are joined with commas, so a list a, b, c gives the
              // arguments "a, b" and "c" for the message pattern.
              Joiner.on(", ").appendTo(sbuilder, FluentIterable.from(features).limit(size-1).toList());
              args = new Object[] { sbuilder.toString(), features.get(size-1)};
            }
            else {
              // Reached only when exactly one name is present, since an empty list never enters
              // this block.
              args = new Object[] { features.get(0) };
            }
            
            // The translated text is a MessageFormat pattern, so the key's placeholders must match
            // the one or two arguments built above.
            LOGGER.warn(MessageFormat.format(strRes.getString(key), args));
        }
    
        // Simply return presence of required elements.
        return vssRequired;
    }

}
