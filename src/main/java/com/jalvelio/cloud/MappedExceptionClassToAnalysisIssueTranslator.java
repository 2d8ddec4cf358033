/*
 * Maps an exception class to an analysis issue resource key by looking up its fully qualified name
 * in maps merged at construction; unknown classes give an empty Optional.
 */
package com.jalvelio.cloud;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class MappedExceptionClassToAnalysisIssueTranslator implements ExceptionClassToAnalysisIssueTranslator {
	private final Map<String, String> exceptionClassToResourceMap;
	
	@SafeVarargs
	public MappedExceptionClassToAnalysisIssueTranslator(Map<String, String>... exceptionClassToResourceMap) {
		// A key present in more than one passed map makes Collectors.toMap throw
		// IllegalStateException.
		this.exceptionClassToResourceMap = Arrays.stream(exceptionClassToResourceMap).map(Map::entrySet)
				.flatMap(Collection::stream)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
	
	@Override
	public Optional<String> translate(Class<? extends Throwable> klass) {
		// Nested classes use their binary name, such as Outer$Inner.
		String key = klass.getName();
		return Optional.ofNullable(exceptionClassToResourceMap.get(key));
	}
	
	@Override
	public String translateUnhandled() {
		return "exception.issue.uncategorized";
	}
}
