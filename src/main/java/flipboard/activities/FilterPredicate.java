/*
 * Adapts a Kotlin one-argument function to a java.util.function.Predicate. test hands the function
 * and the value to TopicPickerActivity.RecommendedBoardsConsumer.testTopic, while and, negate and
 * or use the interface defaults.
 */
package flipboard.activities;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {

    public final Function1 function;

    public FilterPredicate(Function1 function) {
        this.function = function;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object value) {
        return TopicPickerActivity.RecommendedBoardsConsumer.testTopic(this.function, value);
    }
}
