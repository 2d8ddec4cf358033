/*
 * Backs a Swing file chooser with a REST backend: every query about a file becomes a GET under
 * "/browse/" and is answered from the returned FileDesc. Files handed out are ProxyFile objects
 * that wrap a FileDesc. A plain File passed in is first resolved by its absolute path through the
 * "file" endpoint (mapGet). REST failures are logged and turned into fallbacks: false, "", an
 * empty array, null, or a placeholder FileDesc whose id and path are the requested path. Parent
 * lookups go through a Guava cache whose loader uses the throwing request path, so getParent must
 * handle both direct and wrapped RestClientException.
 */
package com.jalvelio.ui.filechooser;

import com.jalvelio.dto.browse.FileDesc;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ProxyFileSystemView extends FileSystemView implements ProxyFile.ParentSupplier {

    private static final Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ProxyFileSystemView.class);

    private final RestEndPoint restEndPoint;
    private final RestTemplate rt;
    private final RestErrorInfoUtilities restErrorInfoUtilities;
    private final UiImages uiImages;

    // parent lookups by id are cached to avoid repeated backend requests
    private final LoadingCache<String, ProxyFile> parentCache = createParentCache();

    /**
     * Entries expire five minutes after their last access, so a parent that is browsed repeatedly
     * stays cached while it is in use.
     */
    private LoadingCache<String, ProxyFile> createParentCache() {
        return CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build(new CacheLoader<String, ProxyFile>() {
            @Override
            public ProxyFile load(String key) {
                // The throwing lookup is used so that a failed request is not stored as an entry.
                // Guava wraps the error in UncheckedExecutionException, which getParent unwraps.
                return new ProxyFile(ProxyFileSystemView.this, getFileDescThrowable(key));
            }
        });
    }

    @Autowired
    public ProxyFileSystemView(RestEndPoint restEndPoint, RestTemplate restTemplate, RestErrorInfoUtilities restErrorInfoUtilities, UiImages uiImages) {
        this.restEndPoint = restEndPoint;
        this.rt = restTemplate;
        this.uiImages = uiImages;
        this.restErrorInfoUtilities = restErrorInfoUtilities;
    }

    /**
     * Params are alternating key/value pairs, and the loop advances i twice per pair. For example,
     * query("parent", "folder", "a", "file", "b") yields <base>/browse/parent?folder=a&file=b. A
     * pair whose value is null is dropped rather than sent as the text "null".
     */
    private URI query(String method, Object... params) {
        var builder = UriComponentsBuilder.fromUriString(restEndPoint.getBaseUri() + "/browse/" + method);
        for (int i = 0; i < params.length; i++) {
            Object keyParam = params[i++];
            Object valueParam = params[i];
            var key = String.valueOf(keyParam);
            String value = String.valueOf(valueParam);
            if (valueParam != null) {
                builder.queryParam(key, value);
            }
        }
        // encode() percent-encodes the assembled components, so ids containing spaces or other
        // reserved characters survive as query values.
        return builder.build().encode().toUri();
    }

    /**
     * A null desc maps to a null File, which lets getHomeDirectory and getDefaultDirectory return
     * null when their request fails.
     */
    private File newFile(FileDesc f) {
        if (f == null) {
            return null;
        } else {
            return new ProxyFile(this, f);
        }
    }

    // File Icon

    @Override
    public Icon getSystemIcon(File f) {
        // A ProxyFile is answered from its own FileDesc without any request. The checks run in
        // this order, so a desc flagged both floppy and drive gets no icon.
        if (f instanceof ProxyFile pf) {
            FileDesc desc = pf.getFileDesc();
            if (desc.isFloppyDrive()) {
                return null;
            } else if (desc.isDrive()) {
                return uiImages.getIcon(UiImage.DISK);
            } else if (desc.isComputerNode()) {
                return uiImages.getIcon(UiImage.COMPUTER);
            } else if (desc.isDirectory()) {
                return uiImages.getIcon(UiImage.NODE);
            } else {
                return uiImages.getIcon(UiImage.FILE);
            }
        }
        else {
            // a plain File as opposed to a ProxyFile
            if (isFloppyDrive(f)) {
                return null;
            } else if (isDrive(f)) {
                return uiImages.getIcon(UiImage.DISK);
            } else if (isComputerNode(f)) {
                return uiImages.getIcon(UiImage.COMPUTER);
            } else if (f.isDirectory()) {
                return uiImages.getIcon(UiImage.NODE);
            } else if (f.isFile()) {
                return uiImages.getIcon(UiImage.FILE);
            } else {
                // Reached only for a plain File that is neither a directory nor a regular file
                // locally, such as a path that does not exist. Note that each isX call above
                // already cost the backend a lookup for this File.
                return super.getSystemIcon(f);
            }
        }
    }

    // queries

    @Override
    public boolean isRoot(File f) {
        // This and the following flag and name queries all go through mapGet. A file that cannot
        // be resolved reads as false or "".
        return mapGet(f).map(FileDesc::isRoot).orElse(false);
    }

    @Override
    public Boolean isTraversable(File f) {
        return mapGet(f).map(FileDesc::isTraversable).orElse(false);
    }

    @Override
    public String getSystemDisplayName(File f) {
        return mapGet(f).map(FileDesc::getSystemDisplayName).orElse("");
    }

    @Override
    public String getSystemTypeDescription(File f) {
        return mapGet(f).map(FileDesc::getSystemTypeDescription).orElse("");
    }

    @Override
    public boolean isFileSystem(File f) {
        return mapGet(f).map(FileDesc::isFileSystem).orElse(false);
    }

    @Override
    public boolean isHiddenFile(File f) {
        return mapGet(f).map(FileDesc::isHiddenFile).orElse(false);
    }

    @Override
    public boolean isFileSystemRoot(File dir) {
        return mapGet(dir).map(FileDesc::isFileSystemRoot).orElse(false);
    }

    @Override
    public boolean isDrive(File dir) {
        return mapGet(dir).map(FileDesc::isDrive).orElse(false);
    }

    @Override
    public boolean isFloppyDrive(File dir) {
        return mapGet(dir).map(FileDesc::isFloppyDrive).orElse(false);
    }

    @Override
    public boolean isComputerNode(File dir) {
        return mapGet(dir).map(FileDesc::isComputerNode).orElse(false);
    }

    @Override
    public boolean isParent(File folder, File file) {
        // Both files must resolve before their ids are sent to the "parent" endpoint. Any failure
        // along the way, or a null answer, yields false. Two plain Files cost two extra lookups
        // before the check itself.
        return mapGet(folder).map(f1ProxyFile -> {
            return mapGet(file).map(f2ProxyFile -> {
                return getForObject(query("parent", "folder", f1ProxyFile.getId(),
                        "file", f2ProxyFile.getId()), Boolean.class).orElse(false);
            }).orElse(false);
        }).orElse(false);
    }

    @Override
    public File getChild(File parent, String fileName) {
        // This method never returns null. If the parent cannot be resolved or the child request
        // fails, the result wraps a placeholder. For example, parent "/home/a" and "x.txt" give
        // the id and path "/home/a/x.txt".
        Supplier<FileDesc> defaultDesc = () -> invalidFileDesc(parent.getAbsolutePath() + "/" + fileName);
        return newFile(mapGet(parent).map(f -> {
            return getForObject(query("child", "parent", f.getId(), "fileName", fileName), FileDesc.class).orElse(defaultDesc.get());
        }).orElse(defaultDesc.get()));
    }

    @Override
    public File[] getRoots() {
        // A failed request yields an empty array rather than null.
        return Arrays.stream(getForObject(query("roots"), FileDesc[].class).orElse(new FileDesc[]{})).map(this::newFile).toArray(File[]::new);
    }

    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {
        // Children are listed by the directory's backend id. An unresolved directory or a failed
        // request yields no files.
        return Arrays.stream(mapGet(dir).map(f -> {
            return getForObject(query("files", "id", f.getId()), FileDesc[].class).orElse(new FileDesc[]{});
        }).orElse(new FileDesc[]{})).map(this::newFile).toArray(File[]::new);
    }

    @Override
    public File getHomeDirectory() {
        return newFile(getForObject(query("homeDirectory"), FileDesc.class).orElse(null));
    }

    @Override
    public File getDefaultDirectory() {
        return newFile(getForObject(query("defaultDirectory"), FileDesc.class).orElse(null));
    }

    @Override
    public File getParentDirectory(File dir) {
        // Resolves through getParent and so through parentCache. The result is null when the desc
        // has no parent or the lookup fails.
        return mapGet(dir).flatMap(this::getParent).orElse(null);
    }

    @Override
    public File createFileObject(File dir, String filename) {
        // With no dir, the placeholder carries only the filename. Otherwise the backend is asked
        // for id "<dir id>/<filename>"; for example, "/data" and "a" query "/data/a".
        final Supplier<FileDesc> defaultFileDescWithName = () -> invalidFileDesc(dir != null ? dir + "/" + filename : filename);
        final Function<FileDesc, FileDesc> defaultFileDescWithNameAndParent = parent -> {
            FileDesc desc = defaultFileDescWithName.get();
            // The placeholder records the parent's path, so getParentDirectory can still climb out
            // of a name the backend does not know.
            desc.setParentFile(parent.getPath());
            return desc;
        };
        if (null == dir) {
            return newFile(defaultFileDescWithName.get());
        }
        else {
            // If dir itself cannot be resolved, the placeholder gets no parent.
            return newFile(mapGet(dir).map(f -> getFileDesc(f.getId() + "/" + filename).orElse(defaultFileDescWithNameAndParent.apply(f))).orElse(defaultFileDescWithName.get()));
        }
    }

    @Override
    public File createFileObject(String path) {
        return newFile(getFileDesc(path).orElse(invalidFileDesc(path)));
    }

    @Override
    protected File createFileSystemRoot(File f) {
        // Roots from the backend are returned unchanged, without wrapping.
        return f;
    }

    @Override
    public File createNewFolder(File containingDir) {
        // we do not support this.
        return null;
    }

    // mapping

    private Optional<FileDesc> mapGet(File f) {
        // No request is made here; the desc already held by the ProxyFile is used.
        if (f instanceof ProxyFile pf) {
            return Optional.of(pf.getFileDesc());
        } else {
            // a plain File: look it up on the backend by its absolute path
            return getFileDesc(f.getAbsolutePath());
        }
    }

    private Optional<FileDesc> getFileDesc(String id) {
        return getForObject(query("file", "id", id), FileDesc.class);
    }

    private <T> Optional<T> getForObject(URI query, Class<T> klass) {
        try {
            // A null response body becomes empty. Only RestClientException is caught and logged;
            // other runtime exceptions propagate to the caller.
            return Optional.ofNullable(rt.getForObject(query, klass));
        } catch (RestClientException e) {
            logRestClientException("Could not getForObject at URI " + query, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<File> getParent(FileDesc fileDesc) {
        // A null or empty parentFile marks a top-level entry and returns empty without touching
        // the cache.
        if (! Strings.isNullOrEmpty(fileDesc.getParentFile())) {
            try {
                return Optional.of(parentCache.getUnchecked(fileDesc.getParentFile()));
            }
            catch (RestClientException e) {
                logRestClientException("Could not get parent of file " + fileDesc.getPath(), e);
            }
            catch (UncheckedExecutionException e) {
                // the cache wraps exceptions thrown by its loader
                if (!(e.getCause() instanceof RestClientException cause)) {
                    // Only REST failures are treated as "no parent". Any other loader failure is
                    // rethrown.
                    throw e;
                }
                logRestClientException("Could not get parent of file " + fileDesc.getPath(), cause);
            }
        }
        return Optional.empty();
    }

    private void logRestClientException(String context, RestClientException exception) {
        // When the error response body parses into an ErrorInfo, only its title and message are
        // logged. Otherwise the exception is logged with its stack trace.
        if (exception instanceof RestClientResponseException ex) {
            Optional<ErrorInfo> errorInfo =  restErrorInfoUtilities.parser().parse(ex);
            if (errorInfo.isPresent()) {
                LOGGER.warn("{}: {}", context, restErrorInfoUtilities.translator().asLoggableWithTitleAndMessage(errorInfo.get()));
                return;
            }
        }
        LOGGER.warn(context, exception);
    }

    private FileDesc getFileDescThrowable(String id) {
        return getForObjectThrowable(query("file", "id", id), FileDesc.class);
    }

    /**
     * Unlike getForObject, errors propagate and a null body passes through. Here it serves the
     * cache loader.
     */
    private <T> T getForObjectThrowable(URI query, Class<T> klass) {
        return rt.getForObject(query, klass);
    }

    /**
     * Only path and id are set. Because id equals path, a later lookup of this placeholder by id
     * sends the path to the backend.
     */
    private FileDesc invalidFileDesc(String path) {
        var fileDesc = new FileDesc();
        fileDesc.setPath(path);
        fileDesc.setId(path);
        return fileDesc;
    }
}
