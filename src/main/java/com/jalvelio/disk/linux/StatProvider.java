/*
 * Supplies file status to the Unix layer by calling the native stat with NOFOLLOW_LINKS, so a
 * symbolic link is described itself rather than its target. Each result is wrapped in an Adapter
 * that forwards every Stat getter to the native record. The Adapter also re-wraps the device and
 * raw device numbers into the device number type that Stat expects.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.disk.unix.Stat;
import com.talrotro.linux.system.NativeFileStat;
import com.talrotro.linux.system.NativeFileSystemUtil;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.util.Optional;

class StatProvider implements Stat.Provider {

    @Override
    public Stat stat(String path) throws IOException {
        return new Adapter(
                NativeFileSystemUtil.stat(path, new LinkOption[] {LinkOption.NOFOLLOW_LINKS})
        );
    }

    private static class Adapter implements Stat {

        private final NativeFileStat delegate;

        private Adapter(NativeFileStat delegate) {
            this.delegate = delegate;
        }

        /**
         * Times are passed through without conversion, in whatever unit the native record uses.
         */
        @Override
        public long getStatusChangeTime() {
            return delegate.getCtime();
        }

        @Override
        public long getLastModifiedTime() {
            return delegate.getMtime();
        }

        @Override
        public long getLastAccessedTime() {
            return delegate.getAtime();
        }

        @Override
        public long getSize() {
            return delegate.getSize();
        }

        @Override
        public int getUid() {
            return delegate.getUid();
        }

        @Override
        public int getGid() {
            return delegate.getGid();
        }

        @Override
        public int getMode() {
            return delegate.getMode();
        }

        @Override
        public DeviceNumber getDeviceNumber() {
            // Returns a new anonymous wrapper on each call. Its getters ask the delegate for the
            // device number every time, so nothing is cached here.
            return new DeviceNumber() {
                @Override
                public int getMajor() {
                    return delegate.getDeviceNumber().getMajor();
                }

                @Override
                public int getMinor() {
                    return delegate.getDeviceNumber().getMinor();
                }
            };
        }

        @Override
        public Optional<DeviceNumber> getRDeviceNumber() {
            // An absent raw device number stays an empty Optional. A present one, as files such as
            // device nodes carry, is wrapped the same way as the device number.
            return delegate.getRDeviceNumber().map(
                    rd ->
                            new DeviceNumber() {
                                @Override
                                public int getMajor() {
                                    return rd.getMajor();
                                }

                                @Override
                                public int getMinor() {
                                    return rd.getMinor();
                                }
                            }
            );
        }

        @Override
        public long getLinkCount() {
            return delegate.getLinkCount();
        }

        @Override
        public long getInodeNumber() {
            return delegate.getInodeNumber();
        }

        @Override
        public boolean isBlockDevice() {
            return delegate.isBlockDevice();
        }

        @Override
        public boolean isCharacterDevice() {
            return delegate.isCharacterDevice();
        }

        @Override
        public boolean isFifo() {
            return delegate.isFifo();
        }

        @Override
        public boolean isRegularFile() {
            return delegate.isRegularFile();
        }

        @Override
        public boolean isDirectory() {
            return delegate.isDirectory();
        }

        @Override
        public boolean isSymbolicLink() {
            return delegate.isSymbolicLink();
        }
    }
}
