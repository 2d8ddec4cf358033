/*
 * Spring component that hands out builder factories whose builders take their recall block size
 * from the archiving recall block size setting.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ArchivingRecallBlockSizeSetting;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RehydrateCalculationService {

    private final SettingStore                  settingStore;
    private final ArchivingRecallBlockSizeSetting   archivingRecallBlockSizeSetting;



    @Autowired
    RehydrateCalculationService(SettingStore settingStore, ArchivingRecallBlockSizeSetting archivingRecallBlockSizeSetting) {
        this.settingStore = settingStore;
        this.archivingRecallBlockSizeSetting = archivingRecallBlockSizeSetting;
    }



    Factory createBuilderFactory() {
        return new Factory();
    }



    class Factory implements RehydrateCalculationBuilderFactory {

        @Override
        public RehydrateCalculation.Builder createBuilder(MountDiskCheck mountCheck, Stream<RehydrateInput.Mount.Entry> entries) {
            // The setting is read from the store on every createBuilder call, so a changed value
            // applies to the next builder created, not to calculations already built.
            int recallBlockSize = archivingRecallBlockSizeSetting.getValue(settingStore);

            return new RehydrateCalculation.Builder(entries, recallBlockSize, mountCheck);
        }
    }
}
