/*
 * Checks a SQL instance name against four rules in order: reserved names, length, naming pattern
 * and forbidden characters. The first failure is returned as an exception wrapped in an Optional
 * instead of being thrown, and an empty Optional means the name passed.
 */
package com.jalvelio.sql;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

public class SqlInstanceValidator {

  public static final int MAX_INSTANCE_NAME_LENGTH = 16;
  private static final List<String> RESERVED_NAMES = Lists.newArrayList("Default", "MSSQLServer");
  /**
   * One or more letters or underscores, followed by letters, digits or dollar signs; for example
   * "1abc" and "a-b" both fail.
   */
  public static final Pattern INSTANCE_NAME_PATTERN = Pattern.compile("^(\\p{Alpha}|_)+(\\p{Alnum}|\\$)*$");
  public static final Pattern FORBIDDEN_CHARS =
      Pattern.compile("\\S*(\\\\@|\\\\,|\\\\:|\\\\;|\\\\'|\\\\&|\\\\#|\\\\\\\\)+\\S*");

  public Optional<RuntimeException> validateInstanceName (final String instanceName) {
    // A null name throws NullPointerException here, outside the try, rather than being returned in
    // the Optional.
    Preconditions.checkNotNull(instanceName, "instanceName");
    Optional<RuntimeException> possibleException = Optional.empty();
    try {
      // List.contains uses equals, so this check is case sensitive: "default" is not rejected
      // here.
      if (RESERVED_NAMES.contains(instanceName)) {
        throw new IllegalStateException(
            "Instance cannot have reserved word as a name: " + instanceName);
      }

      // A name of exactly 16 characters passes; 17 characters fail.
      if (MAX_INSTANCE_NAME_LENGTH < instanceName.length()) {
        throw new IllegalStateException("Path Element name is too long: " + instanceName);
      }

      if (!INSTANCE_NAME_PATTERN.matcher(instanceName).matches()) {
        throw new IllegalStateException("Instance name does not conform to naming pattern: " + instanceName);
      }

      if (FORBIDDEN_CHARS.matcher(instanceName).matches()) {
        throw new IllegalStateException("Illegal characters found in instance name: " + instanceName);
      }
    }  catch (RuntimeException e) {
      possibleException = Optional.of(e);
    }

    return possibleException;
  }
}
