/*
 * Checks file filter strings, alone or in a collection. Each filter is split on commas and
 * semicolons, and every resulting pattern is turned into a regular expression that must compile.
 * isValid routes each string to isValidFileFilter, which rejects doubled separators and passes
 * each trimmed token to validateFileFilterSpecContent; that method rejects "." and "..", converts
 * the wildcards through asRegexPattern, and compiles the result. Each failure reports one of the
 * three message keys stored by initialize through buildConstraint.
 */
package com.jalvelio.validation.constraints.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.constraints.ValidFileFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator which checks if each pattern of a file filter converts to a valid regex
 */
public class ValidFileFilterValidator implements ConstraintValidator<ValidFileFilter, Object> {

	@Autowired 
	private StringResource stringResource;	

	/**
	 * Each '.' in a pattern is replaced with this regex escape, so the dot matches only itself and
	 * not any character.
	 */
	private static final String DOT = "\\x2E";
	private static final String SLASH = "/";

	private String emptyMessage;
	private String directoryMessage;
	private String regExMessage;

	@Override
	public void initialize(ValidFileFilter constraintAnnotation) {
		emptyMessage = constraintAnnotation.emptyMessage();
		directoryMessage = constraintAnnotation.directoryMessage();
		regExMessage = constraintAnnotation.invalidRegExMessage();
	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context) {
		if (value instanceof String) {
			return isValidFileFilter(context, (String) value);			
		}
		if (value instanceof Collection) {
			Collection<?> collection = (Collection) value;
			// noneMatch stops at the first invalid filter, so only that filter gets a violation;
			// each element is checked through its toString form.
			return collection.isEmpty()|| collection.stream().noneMatch(o -> {
				String s = o.toString();
				return !isValidFileFilter(context, s);
			});
		}
		// do nothing - validation succeeded
		return true;
	}


	private void buildConstraint(ConstraintValidatorContext context, String message) {
		// The cast passes a null array, not an array holding one null, which the overload below
		// treats as a message with no parameters.
		buildConstraint(context, message, (String[]) null);
	}

	private void buildConstraint(ConstraintValidatorContext context, String message, String ... value) {
		context.disableDefaultConstraintViolation();
		// Without parameters the key is only resolved; with parameters each one is escaped first,
		// so braces or dollar signs in a pattern or error text stay literal.
		context.buildConstraintViolationWithTemplate(value == null ? stringResource.getString(message)
				: stringResource.format(message,
						Arrays.stream(value).map(ValidFileFilterValidator::escapeMessageParameter).toArray(Object[]::new)))
		.addConstraintViolation();
	}	

	private static String escapeMessageParameter(String value) {
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
	}
        
	private boolean isValidFileFilter(ConstraintValidatorContext context, String filter) {
		if (filter == null || filter.isEmpty()) return true;
		// Example: "*.txt,,*.log" fails with emptyMessage.
		if (filter.contains(",,") || filter.contains(";;")) {
			buildConstraint(context, emptyMessage);
			return false;
		}
		// The empty check above guarantees at least one character here; a single trailing
		// separator is dropped, so "*.txt;" is checked as "*.txt".
		char lastChar = filter.charAt(filter.length() - 1);
		if (lastChar == ',' || lastChar == ';') {
			filter = filter.substring(0, filter.length() - 1);
		}
		// StringTokenizer skips empty tokens, so a leading separator or a mixed pair such as ",;"
		// adds no empty pattern; trimming means " *.log" is checked as "*.log".
		StringTokenizer filterSpec = new StringTokenizer(filter, ";,", false);
		while (filterSpec.hasMoreTokens()) {
			if ( !validateFileFilterSpecContent(filterSpec.nextToken().trim(), context)) return false;
		}        
		return true;
	}

	private String asRegexPattern(String fileSpec) {
		// Example: "Data?.TXT" becomes "Data." plus the dot escape plus "TXT", and is then
		// lowercased. Both slash kinds become "/", and other regex characters pass through
		// unchanged, so "a[b" yields an unclosed class that fails to compile.
		StringBuilder pattern = new StringBuilder(fileSpec.length() + 6);		

		for (int i = 0; i < fileSpec.length(); i++) {
			char c = fileSpec.charAt(i);

			switch (c) {
			case '\\':
			case '/':
				pattern.append(SLASH);
				break;
			case '*':
				pattern.append(".*");
				break;
			case '.':
				pattern.append(DOT);
				break;
			case '?':
				pattern.append(".");
				break;
			default:
				pattern.append(c);
			}
		}
		// Lowercasing also changes the dot escape, which stays a valid hex escape for the same
		// character.
		return pattern.toString().toLowerCase();
	}	

	private boolean validateFileFilterSpecContent(String fileSpec, ConstraintValidatorContext context) {
		// Only the exact tokens "." and ".." are rejected as directory references; "./x" goes on
		// to regex conversion.
		if (fileSpec.equals(".") || fileSpec.equals("..")) {
			buildConstraint(context, directoryMessage, fileSpec);
			return false;
		}
		String regEx = asRegexPattern(fileSpec);
		try {
			Pattern.compile(regEx);
		}
		catch (PatternSyntaxException ex) {
			// The message gets the converted regex and the compiler's error text as its two
			// escaped parameters.
			buildConstraint(context, regExMessage, regEx, ex.getMessage());
			return false;
		}
		return true;
	}

}
