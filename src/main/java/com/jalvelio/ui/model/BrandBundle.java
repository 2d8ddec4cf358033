/*
 * Read-only accessors for a brand's name, home page and contact email.
 */
package com.jalvelio.ui.model;

public interface BrandBundle {
    String getBrandName();
    String getHomePage();
    String getContactEmail();
}
