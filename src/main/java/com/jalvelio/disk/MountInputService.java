/*
 * Builds a MountInputFactory for one volume; NetworkVolume asks for one on every input request.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.Volume;

public interface MountInputService {

    MountInputFactory createMountInputFactory(Volume volume);
}
