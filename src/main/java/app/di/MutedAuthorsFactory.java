/*
 * Hands out a lambda that builds a new list on every call from the current user's state, so
 * authors muted after the lambda was provided are included in later results.
 */
package app.di;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.UserState;
import flipboard.service.FlipboardManager;
import kotlin.jvm.functions.Function0;

/**
 * The ids of the authors the current user muted, read from their state on each call.
 */
public final class MutedAuthorsFactory {
    private MutedAuthorsFactory() {
    }

    public static Function0<List<String>> provideMutedAuthors() {
        return () -> {
            List<String> ids = new ArrayList<>();
            UserState.State state = FlipboardManager.getInstance().getCurrentUser().getUserState().getState();
            // With no data or no muted list, the result is an empty list rather than null.
            if (state.getData() != null && state.getData().getMutedAuthors() != null) {
                for (UserState.MutedAuthor author : state.getData().getMutedAuthors()) {
                    // Entries with no author id are skipped; duplicate ids are kept in the order
                    // they appear.
                    if (author.getAuthorID() != null) {
                        ids.add(author.getAuthorID());
                    }
                }
            }
            return ids;
        };
    }
}
