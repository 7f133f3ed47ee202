/*
 * Returns AppModule's preference store; the class only holds this static method.
 */
package app.di;

import prefs.PreferenceStore;

public final class LocalStoreFactory {
    private LocalStoreFactory() {
    }

    public static PreferenceStore provideLocalStore() {
        return AppModule.INSTANCE.provideLocalStore();
    }
}
