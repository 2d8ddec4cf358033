/*
 * Loads classpath resources as UTF-8 strings, resolving names relative to the package of the given
 * object's class. The bean-based overloads derive the name from a class: its simple name
 * decapitalized, plus an optional suffix and ".json".
 */
package com.jalvelio.common;

import java.beans.Introspector;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

public class Resources {
    public static String loadResourceAsString(final Object self, final Class<?> bean) throws IOException {
        return loadResourceAsString(self, bean, "");
    }

    // relative to the class of the given object
    public static String loadResourceAsString(final Object self, final Class<?> bean,
                                              final String suffix) throws IOException {
        // Introspector.decapitalize lowers only the first letter, so class OrderItem with suffix
        // "-v2" gives "orderItem-v2.json", while a name starting with two capitals, such as
        // URLMap, stays as it is.
        String resourceName = Introspector.decapitalize(bean.getSimpleName()) + suffix + ".json";
        return loadResourceAsString(self, resourceName);
    }

    // relative to the class of the given object
    public static String loadResourceAsString(final Object self, final String resourceName) throws IOException {
        final ClassPathResource resource = new ClassPathResource(resourceName, self.getClass());
        return StreamUtils.copyToString(resource.getInputStream(), StandardCharsets.UTF_8);
    }
}
