package injection;

/**
 * A source of instances of T, as the view model map of a view model component holds them. It is
 * javax.inject's Provider, so any injector provider is also one.
 */
public interface BaseProvider<T> extends javax.inject.Provider<T> {
}
