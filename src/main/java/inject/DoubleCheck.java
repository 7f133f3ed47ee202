package inject;

/**
 * Scopes a binding: wraps a provider so that its get() runs once and every later call returns the
 * same instance. The first call is made under a lock (double-checked), so two threads asking at
 * once still see one instance. The delegate is dropped once it has produced the value.
 */
public final class DoubleCheck<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> provider;

    private volatile Object instance = UNINITIALIZED;

    private DoubleCheck(Provider<T> provider) {
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    // A provider whose get() asked for its own binding (a cycle) would already
                    // have stored a value: two different instances mean the scope was broken.
                    Object current = instance;
                    if (current != UNINITIALIZED && current != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                                + current + " & " + result + ". This is likely due to a circular dependency.");
                    }
                    instance = result;
                    provider = null;
                }
            }
        }
        return (T) result;
    }

    /**
     * Returns a provider that builds its value once. A provider that is already a DoubleCheck is
     * returned as it is.
     */
    public static <T> Provider<T> provider(Provider<T> delegate) {
        if (delegate == null) {
            throw new NullPointerException("delegate");
        }
        if (delegate instanceof DoubleCheck) {
            return delegate;
        }
        return new DoubleCheck<>(delegate);
    }
}
