package app.di;

import com.flipboard.data.models.Magazine;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * The current user's magazines, read on each call.
 */
public final class MagazinesFactory {
    private MagazinesFactory() {
    }

    public static Function0<List<Magazine>> provideMagazines() {
        return AppModule.INSTANCE.provideMagazines();
    }
}
