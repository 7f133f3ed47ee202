/*
 * Operations a status card offers its host: top offset, bound item, backing view, binding and
 * selectability.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

public interface StatusItemViewContract {
    boolean setTopOffset(int topOffset);

    FeedItem getItem();

    View getView();

    void bind(Section section, Section contentSection, FeedItem item);

    boolean isSelectable();
}
