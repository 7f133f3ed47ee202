package app.di;

import com.flipboard.data.models.Magazine;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * The magazines the current user contributes to, read on each call.
 */
public final class ContributorMagazinesFactory {
    private ContributorMagazinesFactory() {
    }

    public static Function0<List<Magazine>> provideContributorMagazines() {
        return AppModule.INSTANCE.provideContributorMagazines();
    }
}
