package com.jalvelio.service.selectionmodel.windows;

import com.jalvelio.service.selectionmodel.RegistryExclusion;
import com.jalvelio.service.selectionmodel.UserProfile;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Windows system model that contains system <B>vssAware</B> components of the Windows OS: User profile data and the Registry.
 *
 * One of the purpose of this object to collect file exclusions under {@link #getRegistryExclusionList}
 * and {@link #getProfileList} using Windows specific format. {@link WindowsSystemModelConfigurator#configure}
 * then uses this configuration to get a string language independent format.
 */
public class WindowsSystemModel {

    private List<UserProfile> profileList;
    private List<RegistryExclusion> registryExclusionList;

    /**
     * Gets the list of all relevant user profiles.
     * @return Returns the list of all relevant profiles found in the local machine, including
     * 'Network Service' and 'Local Service' accounts.
     */
    public List<UserProfile> getProfileList() {
        // Created lazily and handed out as the live list, so callers fill the model by adding to
        // the returned list.
        if (profileList == null) {
            profileList = Lists.newArrayList();
        }
        return profileList;
    }

    /**
     * Gets the list of the windows registry exclusions.
     * @return Returns the list Windows registry exclusions.
     */
    public List<RegistryExclusion> getRegistryExclusionList() {
        // Lazy in the same way as the profile list. The returned list is the model's own storage.
        if (registryExclusionList == null) {
            registryExclusionList = Lists.newArrayList();
        }
        return registryExclusionList;
    }

    @Override
    public String toString() {
        // Goes through the getters, so printing an empty model creates both lists.
        return "WindowsSystemModel{" +
            "profileList={" + Joiner.on(", ").join(getProfileList()) + "}" +
            ", registryExclusionList={" + Joiner.on(", ").join(getRegistryExclusionList()) + "}" +
            '}';
    }

}
