/*
 * Extends EntryImages with an image for logical nodes, supplied by subclasses.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

public abstract class UiNodeImages extends EntryImages {

	public abstract UiImage logical();

}
