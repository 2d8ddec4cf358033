package com.jalvelio.vss;

/**
 * This provider is intended to be used by plugin developers to instantiate their 
 * implementations of {@link VolumeShadowCopyService} interface. If client is using this interface
 * correctly, then their JAR file should contain <tt>META-INF/services/com.jalvelio.vss.VssServiceLoader</tt> 
 * resource file with the full class name of their implementation of this interface (e.g. 
 * <tt>com.foobar.client.VssServiceLoaderImpl</tt>).
 * */
public interface VssServiceLoader {

    /**
     * Load new instance of {@link VolumeShadowCopyService} implementation.
     * @return instance of {@link VolumeShadowCopyService} implementation.
     * */
    VolumeShadowCopyService load();

}
