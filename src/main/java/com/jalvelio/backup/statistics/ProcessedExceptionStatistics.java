/*
 * Counts exceptions by class in one map. addException counts one for the class of the exception's
 * root cause, while addStatistic adds an Item's count to its class, which lets
 * asStreamOfUniqueItems merge several streams into one item per class. Results are read back as
 * Items wrapping the map entries, in hash map order, and getTotalErrorCount sums all counts.
 */
package com.jalvelio.backup.statistics;

import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProcessedExceptionStatistics {

    public static class Item {

        private final Map.Entry<Class<? extends Throwable>, Integer> statistic;

        public Class<? extends Throwable> getExceptionClass() {
            return statistic.getKey();
        }

        public Integer getOccurrenceCount() {
            return statistic.getValue();
        }

        private Item(Map.Entry<Class<? extends Throwable>, Integer> statistic) {
            this.statistic = statistic;
        }
    }

    public interface Visitor {
        void visit(Item item);
    }

    /**
     * Key is the exception class, value the number of occurrences counted for it.
     */
    private final Map<Class<? extends Throwable>, Integer> classExceptionMap = new HashMap<>();

    public ProcessedExceptionStatistics() {
    }

    public void addStatistic(Item statistic) {
        Class<? extends Throwable> exceptionKey = statistic.getExceptionClass();
        // Example: a stored IOException count of 2 plus an item with 3 gives 5.
        classExceptionMap.put(exceptionKey,
                classExceptionMap.getOrDefault(exceptionKey, 0) + statistic.getOccurrenceCount());
    }

    public void addException(Exception e) {
        // The root cause is the deepest exception in the cause chain, so a RuntimeException
        // wrapping an IOException is counted under IOException.
        final Class<? extends Throwable> exceptionKey = Throwables.getRootCause(e).getClass();
        classExceptionMap.put(exceptionKey, classExceptionMap.getOrDefault(exceptionKey, 0) + 1);
    }

    /**
     * The visitor gets one Item per distinct class.
     */
    public void accept(Visitor visitor) {
        classExceptionMap.entrySet().stream()
                .map(Item::new)
                .forEach(visitor::visit);
    }

    @SafeVarargs
    @SuppressWarnings("varargs")
    static Stream<Item> asStreamOfUniqueItems(Stream<Item>... processExceptionList) {
        // Example: streams {IOException 2} and {IOException 3, TimeoutException 1} merge into
        // IOException 5 and TimeoutException 1.
        final ProcessedExceptionStatistics processedExceptionStatistics = new ProcessedExceptionStatistics();
        Arrays.stream(processExceptionList)
                .flatMap(Function.identity())
                .forEach(processedExceptionStatistics::addStatistic);
        return processedExceptionStatistics.getResultsStream();
    }

    public Stream<Item> getResultsStream() {
        return classExceptionMap.entrySet().stream()
                .map(Item::new);
    }

    public List<Item> getResults() {
        return classExceptionMap.entrySet().stream()
                .map(Item::new)
                .collect(Collectors.toList());
    }

    public int getTotalErrorCount() {
        // Example: counts 5 and 1 give 6; an empty map gives 0.
        return classExceptionMap.entrySet().stream()
                .mapToInt(Map.Entry::getValue)
                .sum();
    }
}
