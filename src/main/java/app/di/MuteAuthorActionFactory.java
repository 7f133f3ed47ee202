package app.di;

import flipboard.model.UserState;
import flipboard.service.FlipboardManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Mutes a comment's author for the current user: (service, author's user id, section id). The
 * author goes on the user's muted list (kept in the user's state), whatever section the comment
 * was in.
 */
public final class MuteAuthorActionFactory {
    private MuteAuthorActionFactory() {
    }

    public static Function3<String, String, String, Unit> provideMuteAuthorAction() {
        return (service, authorId, sectionId) -> {
            UserState.MutedAuthor author = new UserState.MutedAuthor();
            author.setServiceName(service);
            author.setAuthorID(authorId);
            FlipboardManager.requireInstance().getCurrentUser().muteAuthor(author);
            return Unit.INSTANCE;
        };
    }
}
