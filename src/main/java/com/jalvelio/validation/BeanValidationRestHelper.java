package com.jalvelio.validation;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.RequestMapping;

public class BeanValidationRestHelper {

    private BeanValidationRestHelper() {
        // Prevent instantiation
    }

    /**
     * Bean Validation that walks the whole object graph of the target, following public
     * getters, collections, maps and arrays, and validates every nested bean.
     * <p>
     * If any error is found, a MethodArgumentNotValidException is thrown for the
     * given argument of the first @RequestMapping method of the rest controller found
     * on the call stack, so this method is intended to be called from the
     * @RestController directly.
     *
     * @param validator      - validator
     * @param restController - controller class whose request method is on the call stack
     * @param target         - object intended to validate
     * @param argumentIndex  - index of the validated argument in the request method
     */
    public static void validate(Validator validator, Class restController, Object target, int argumentIndex) throws MethodArgumentNotValidException {

        // The object name is the simple class name of the target, so errors are reported as e.g.
        // "Order" for a target of class com.x.Order.
        BeanPropertyBindingResult result = new BeanPropertyBindingResult(target, target
                .getClass().getSimpleName());

        // Errors from every visited bean are collected into the same result, so errors from nested
        // beans are added to the target's result.
        new Exploder(validator, result).validateRecursively(target);

        if (result.hasErrors()) {
            // The stack is searched only when there are errors, so a valid target never needs a
            // matching request method.
            MethodParameter methodParameter = getMethodParameterForLastPublicMethod(restController, argumentIndex);
            throw new MethodArgumentNotValidException(methodParameter, result);
        }
    }

    private static MethodParameter getMethodParameterForLastPublicMethod(Class restController, int argumentIndex) {

        // A fresh exception gives the current call stack, walked from the innermost frame outward.
        StackTraceElement[] callStack = new Exception().getStackTrace();
        List<Method> methods = Arrays.asList(restController.getMethods());
        for (StackTraceElement element : callStack) {
            // Only frames whose class name equals the controller's name exactly are considered.
            if (element.getClassName().equals(restController.getName())) {
                // Methods are matched by name only, so with overloads the first public one from
                // getMethods() wins. A RequestMapping is found whether directly present or
                // carried as a meta-annotation.
                Optional<Method> firstPublicMethod = methods.stream()
                        .filter(m -> m.getName().equals(element.getMethodName()))
                        .filter(m -> AnnotatedElementUtils.hasAnnotation(m, RequestMapping.class))
                        .findFirst();
                if (firstPublicMethod.isPresent()) {
                    return new MethodParameter(firstPublicMethod.get(), argumentIndex);
                }
            }
        }
        // Reached when this helper is not called, directly or further down, from an annotated
        // request method of the given controller.
        throw new IllegalStateException("No RequestMapping method in call stack");
    }

    /**
     * Internal class that walks the object graph and validates each visited bean
     */
    private static class Exploder {

        private final Validator validator;
        private final BindingResult bindingResult;
        /**
         * Membership is checked with equals(), so two distinct beans that are equal are validated
         * only once. This also stops cycles, at the cost of a linear scan per visit.
         */
        private final List<Object> visited = new ArrayList<>();

        Exploder(Validator validator, BindingResult bindingResult) {
            this.validator = validator;
            this.bindingResult = bindingResult;
        }

        void validateRecursively(Object obj) {

            if (obj == null) {
                return;
            }

            String className = obj.getClass().getName();
            // Platform types such as String, Integer, Class and the java.util collections are
            // neither validated nor walked. A top-level target that is itself a collection is
            // skipped entirely.
            if (className.startsWith("java.") || className.startsWith("javax.")) {
                return;
            }

            if (visited.contains(obj)) {
                return;
            }
            // Marked before its getters are walked, so a getter leading back to this object
            // returns at once.
            visited.add(obj);

            BeanPropertyBindingResult beanResult = new BeanPropertyBindingResult(obj, bindingResult.getObjectName());
            validator.validate(obj, beanResult);
            bindingResult.addAllErrors(beanResult);

            Method[] methods = obj.getClass().getMethods();
            // The getters of the runtime class are used, including those inherited from
            // superclasses.
            for (Method m : methods) {
                if (
                        (m.getModifiers() & Modifier.PUBLIC) == Modifier.PUBLIC //modifier is public, skipping except public
                                && (m.getModifiers() & Modifier.STATIC) != Modifier.STATIC //and skipping static modifier
                                && m.getParameterCount() == 0 //without arguments
                                && (m.getName().startsWith("is") || m.getName().startsWith("get")) //only getter/is getter
                                && !m.getReturnType().equals(Void.class)
                        // skip methods returning Void
                        ) {
                    try {
                        // The getClass() getter returns a java.lang.Class, which the prefix check
                        // above drops.
                        Object result = m.invoke(obj);
                        // Maps, collections and arrays are opened here, since their java.* classes
                        // would otherwise be skipped on recursion. Both the keys and the values of
                        // a map are walked.
                        if (result instanceof Map) {
                            final Map<?, ?> map = (Map<?, ?>) result;
                            map.forEach((key, value) -> {
                                validateRecursively(key);
                                validateRecursively(value);
                            });
                        } else if (result instanceof Collection) {
                            final Collection<?> collection = (Collection<?>) result;
                            collection.forEach(this::validateRecursively);
                        } else if (result != null && result.getClass().isArray()) {
                            for (int i = 0; i < Array.getLength(result); i++) {
                                validateRecursively(Array.get(result, i));
                            }
                        } else {
                            validateRecursively(result);
                        }
                    } catch (IllegalAccessException
                            | IllegalArgumentException
                            | InvocationTargetException
                            | ExceptionInInitializerError e) {
                        // A getter that throws or cannot be called is skipped; the walk goes on
                        // with the other getters.
                        continue;
                    }
                }
            }
        }
    }
}
