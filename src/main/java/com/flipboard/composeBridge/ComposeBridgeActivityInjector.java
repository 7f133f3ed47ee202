/*
 * One static setter writes the given FlipboardManager straight into a ComposeBridgeActivity's
 * field; the private constructor keeps the class from being instantiated.
 */
package com.flipboard.composeBridge;

import flipboard.service.FlipboardManager;

/**
 * Sets the injected fields of ComposeBridgeActivity.
 */
public final class ComposeBridgeActivityInjector {
    private ComposeBridgeActivityInjector() {
    }

    public static void injectFlipboardManager(ComposeBridgeActivity instance, FlipboardManager flipboardManager) {
        instance.flipboardManager = flipboardManager;
    }
}
