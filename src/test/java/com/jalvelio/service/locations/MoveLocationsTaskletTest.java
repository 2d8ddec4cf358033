/*
 * Builds a MoveLocationsModel by hand with a single DATA location whose source lies below a
 * regular file, then runs MoveLocationsTasklet.execute on it. The run must end in
 * FatalMoveLocationsException, and the model's persistLocations must never be called, so a failed
 * move leaves the stored locations as they were.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.locations.LocationType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MoveLocationsTaskletTest {

    @Test
    void sourceThatCannotBeListedFailsTheMoveWithoutPersisting(@TempDir Path dir) throws Exception {
        // A path below a regular file exists as no folder and cannot be listed.
        Path source = Files.createFile(dir.resolve("file")).resolve("data");
        // A one-element array lets the anonymous model record the call, because captured locals
        // must be effectively final.
        boolean[] persisted = {false};
        // Every directory and file is included and a move is requested, so only the source that
        // cannot be listed can make the move fail.
        MoveLocationsModel.Location location = new MoveLocationsModel.Location() {
            @Override public Path source() { return source; }
            @Override public Path destination() { return dir.resolve("new"); }
            @Override public boolean includeDirectory(Path d, BasicFileAttributes a) { return true; }
            @Override public boolean includeFile(Path f, BasicFileAttributes a) { return true; }
            @Override public boolean isMoveToDestinationRequested() { return true; }
            @Override public LocationType getLocationType() { return LocationType.DATA; }
        };
        MoveLocationsModel model = new MoveLocationsModel() {
            @Override public void persistLocations() { persisted[0] = true; }
            @Override public List<Location> getLocations() { return List.of(location); }
        };
        // StringResource.UNUSED and null as the third argument are all the tasklet gets besides
        // the model.
        MoveLocationsTasklet tasklet = new MoveLocationsTasklet(StringResource.UNUSED, model, null);
        assertThrows(FatalMoveLocationsException.class, tasklet::execute);
        // Persisting only after a successful move is what keeps this flag false.
        assertFalse(persisted[0]);
    }
}
