/*
 * Data-free event the archiving progress controller posts when asked to hide.
 */
package com.jalvelio.ui.archiving;

public class ArchivingProgressHideEvent { }
