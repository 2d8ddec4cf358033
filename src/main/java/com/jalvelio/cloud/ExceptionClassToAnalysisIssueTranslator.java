package com.jalvelio.cloud;

import java.util.Optional;

/**
 * Maps exception classes to resource keys for analysis issues.
 */
public interface ExceptionClassToAnalysisIssueTranslator {
	/**
	 * Translate the passed exception class to a resource key for an analysis
	 * issue. If no mapping is known, an empty {@link Optional} is returned.
	 * @param klass The exception class to translate.
	 * @return An {@link Optional} containing the resource key for an analysis
	 * issue if known or an empty {@link Optional} if no mapping is known.
	 */
	Optional<String> translate(Class<? extends Throwable> klass);
	/**
	 * Translate unhandable exceptions. 
	 * @return The translation of unhandled exceptions.
	 */
	String translateUnhandled();
}
