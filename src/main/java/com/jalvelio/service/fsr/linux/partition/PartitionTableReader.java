/*
 * Works out which partition table a disk has and gathers its raw partition data, using MBR, GPT
 * and sfdisk schemes. prepare builds one MBR and one GPT buffer reader over the same DiskReader
 * and uses them to pick each scheme; a scheme whose condition fails becomes ABSENT. The sfdisk
 * scheme is chosen last because it depends on whether the other two apply. After that,
 * getPartitionTableData merges the data of all three schemes, and getPartitionTableType asks them
 * in priority order.
 */
package com.jalvelio.service.fsr.linux.partition;

import com.jalvelio.service.fsr.linux.meta.Disk;
import com.google.common.collect.Streams;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compatibility layer for getting partition table from device. Does the best effort to extract the partition information
 * from the device with different partition table types. These are divided into different schemes.
 * In case all schemes failed (at least one should pass) the partition table type will be {@link Disk.PartitionTableType#NONE}.
 */
public class PartitionTableReader {

    interface Scheme {

        /**
         * Null-object scheme: it never applies and yields an empty list, so it adds nothing to the
         * merged data and is skipped when the type is chosen.
         */
        Scheme ABSENT = new Scheme() {

            @Override
            public boolean applies() {
                return false;
            }

            @Override
            public List<Disk.Data> readPartitionTableData() {
                return Collections.emptyList();
            }
        };

        boolean applies();

        List<Disk.Data> readPartitionTableData() throws IOException;
    }

    /**
     * Base for the real schemes, which prepare only builds after their condition has held, so
     * applies is always true.
     */
    static abstract class ApplicableScheme implements Scheme {

        @Override
        public boolean applies() {
            return true;
        }

    }

    static final Logger LOGGER = LoggerFactory.getLogger(PartitionTableReader.class);

    private final Scheme mbrScheme;
    private final Scheme gptScheme;
    private final Scheme sfDiskScheme;

    private PartitionTableReader(Scheme mbrScheme, Scheme gptScheme, Scheme sfDiskScheme) {
        this.mbrScheme = mbrScheme;
        this.gptScheme = gptScheme;
        this.sfDiskScheme = sfDiskScheme;
    }

    public static PartitionTableReader prepare(DiskReader disk) throws IOException {
        final MbrBufferReader mbrBufferReader = new MbrBufferReader(disk);
        final GptBufferReader gptBufferReader = new GptBufferReader(disk);

        final Scheme mbrScheme = createMbrStage(mbrBufferReader);
        final Scheme gptScheme = createGptStage(disk, gptBufferReader);
        // Must run after the MBR and GPT stages, since it calls their applies() to decide whether
        // sfdisk is needed.
        final Scheme sfDiskScheme = createSfDiskStage(disk, mbrBufferReader, gptBufferReader, mbrScheme, gptScheme);

        return new PartitionTableReader(mbrScheme, gptScheme, sfDiskScheme);
    }

    public List<Disk.Data> getPartitionTableData() throws IOException {
        // Entries come in a fixed order: MBR, then GPT, then sfdisk. An IOException from any
        // scheme ends the whole call.
        return Streams.concat(mbrScheme.readPartitionTableData().stream(),
                gptScheme.readPartitionTableData().stream(),
                sfDiskScheme.readPartitionTableData().stream())
                .collect(Collectors.toList());
    }

    public Disk.PartitionTableType getPartitionTableType() {

        // GPT is tested first, so a disk where both the GPT and MBR schemes apply is reported as
        // GPT.
        if (gptScheme.applies()) {
            return Disk.PartitionTableType.GPT;
        } else if (mbrScheme.applies()) {
            return Disk.PartitionTableType.MBR;
        } else if (sfDiskScheme.applies()) {
            return Disk.PartitionTableType.SFDISK;
        } else {
            return Disk.PartitionTableType.NONE;
        }
    }

    private static Scheme createSfDiskStage(DiskReader disk, MbrBufferReader mbrBufferReader,
                                            GptBufferReader gptBufferReader,
                                            Scheme mbrScheme, Scheme gptScheme) {
        // sfdisk is used only when neither the MBR nor the GPT scheme applies and at least one of
        // the two areas holds non-zero data. If both areas are zeroed, all three schemes are
        // ABSENT and the type comes out as NONE.
        final boolean SfDiskNotApplicable = mbrScheme.applies() ||
                gptScheme.applies() ||
                (mbrBufferReader.mbrIsZeroed() && gptBufferReader.gptIsZeroed());

        return SfDiskNotApplicable ? Scheme.ABSENT : new SfDiskScheme(disk);
    }

    private static Scheme createMbrStage(MbrBufferReader mbrBufferReader) {
        return mbrBufferReader.hasMbr() ? new MbrScheme(mbrBufferReader) : Scheme.ABSENT;
    }

    private static Scheme createGptStage(DiskReader disk, GptBufferReader gptBufferReader) {
        return gptBufferReader.hasGpt() ? new GptScheme(disk, gptBufferReader) : Scheme.ABSENT;
    }
}
