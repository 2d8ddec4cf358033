/*
 * Loads UI images by key, preferring a file under the brand directory's images folder and falling
 * back to an images folder resolved against the working directory, and caches each loaded Image in
 * a map keyed by UiImage. Still images are decoded straight away with ImageIO, while animated ones
 * go through the AWT Toolkit so their frames are kept; both paths share one cache. The public icon
 * helpers wrap the cached images in ImageIcon, optionally gray-filtered to look disabled.
 */
package com.jalvelio.ui.images;

import com.jalvelio.common.file.FileService;
import com.jalvelio.ui.app.UiAppLocations;
import com.google.common.collect.Maps;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class UiImages {

    private final Map<UiImage, Image> images = Maps.newHashMap();
    private final FileService fileService;
    private final String brandRoot;

    public UiImages(FileService fileService, UiAppLocations uiAppLocations) {
        this.fileService = fileService;
        // The brand root is resolved once here and kept as an absolute path string for every later
        // lookup.
        this.brandRoot = uiAppLocations.getBrandDir().getAbsolutePath();
    }

    private Path getImagePath(UiImage uiImage) {
        Path brandImage = Paths.get(brandRoot, "images", uiImage.getName());
        if (fileService.exists(brandImage))
            return brandImage;

        return Paths.get("images", uiImage.getName());
    }

    private Optional<Image> getImageFromCache(UiImage uiImage) {
        return Optional.ofNullable(images.get(uiImage));
    }

    public Image getImage(UiImage uiImage) {
        return getImageFromCache(uiImage).orElseGet(()->createAndCacheImage(uiImage, getImagePath(uiImage)));
    }

    private Image createAndCacheImage(UiImage uiImage, Path image) {
        try {
            // ImageIO.read returns null when no reader recognises the file; that null is stored,
            // the cache lookup then treats it as absent, and the icon helpers turn it into a null
            // icon.
            Image result = ImageIO.read(image.toFile());
            images.put(uiImage, result);
            return result;
        } catch (IOException ex) {
            // A missing or unreadable file surfaces as an unchecked exception that carries the
            // resolved path.
            throw new RuntimeException("Missing image: " + image, ex);
        }
    }

    private Image getAnimatedImage(UiImage uiImage) {
        return getImageFromCache(uiImage).orElseGet(()->createAndCacheAnimated(uiImage));
    }

    private Image createAndCacheAnimated(UiImage uiImage) {
        Path image = getImagePath(uiImage);
        // Toolkit.createImage neither decodes the file now nor fails on a missing one, and it
        // keeps all animation frames for ImageIcon.
        Image result = Toolkit.getDefaultToolkit().createImage(image.toString());
        images.put(uiImage, result);
        return result;
    }

    public ImageIcon getIcon(UiImage uiImage) {
        return Optional.ofNullable(getImage(uiImage)).map(ImageIcon::new).orElse(null);
    }

    public ImageIcon getGrayIcon(UiImage uiImage) {
        return Optional.ofNullable(getImage(uiImage)).map(GrayFilter::createDisabledImage).map(ImageIcon::new ).orElse(null);
    }

    public Icon splash() { return getIcon(UiImage.SPLASH);}
    public ImageIcon loading() { return getAnimatedIcon(UiImage.LOADING); }
    public ImageIcon loadingMedium() { return getAnimatedIcon(UiImage.LOADING_MEDIUM); }
    public ImageIcon startup() { return getAnimatedIcon(UiImage.STARTUP); }
    private ImageIcon getAnimatedIcon(UiImage uiImage) {
        return Optional.ofNullable(getAnimatedImage(uiImage)).map(ImageIcon::new).orElse(null);
    }
    public Icon warn() { return getIcon(UiImage.WARN_16); }
    public Icon warningInfo() { return getIcon(UiImage.WARNING_INFO_16); }
    public ImageIcon fail() { return getIcon(UiImage.FAIL_16); }
    public ImageIcon arrowUp() { return getIcon(UiImage.UP_ARROW); }
    public ImageIcon arrowDown() { return getIcon(UiImage.DOWN_ARROW); }
}
