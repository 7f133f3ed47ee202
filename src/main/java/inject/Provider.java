package inject;

import injection.BaseProvider;

/**
 * The providers the components hold for their bindings. Each get() returns an instance of T: a
 * new one, or the cached one when wrapped by {@link DoubleCheck}.
 */
public interface Provider<T> extends BaseProvider<T> {
}
