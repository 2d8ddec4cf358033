/*
 * Holds the file name that CapitaModelIO receives as its model name.
 */
package com.jalvelio.capita;

public interface CapitaMetaInfo {

	String MODEL_NAME = "CapitaModel.json";
}
