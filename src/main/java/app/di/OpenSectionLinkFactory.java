/*
 * A static wrapper that returns AppModule's section-opening function, which takes a context, the
 * link and a string.
 */
package app.di;

import android.content.Context;

import com.flipboard.data.models.ValidSectionLink;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Opens the section a link points to.
 */
public final class OpenSectionLinkFactory {
    private OpenSectionLinkFactory() {
    }

    public static Function3<Context, ValidSectionLink, String, Unit> provideOpenSectionLink() {
        return AppModule.INSTANCE.provideOpenSectionLink();
    }
}
