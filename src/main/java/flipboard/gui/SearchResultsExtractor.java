/*
 * Maps a section search response to a sequence built from its searchResultItems, the first step of
 * the mention search chain that MentionTextWatcher builds.
 */
package flipboard.gui;

import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;

import io.reactivex.rxjava3.functions.Function;

import pb.l_2;

class SearchResultsExtractor implements Function<SectionSearchResponse, l_2<SearchResultItem>> {
    final MentionTextWatcher parent;

    SearchResultsExtractor(MentionTextWatcher parent) {
        this.parent = parent;
    }

    @Override
    public l_2<SearchResultItem> apply(SectionSearchResponse sectionSearchResponse) {
        return l_2.W(sectionSearchResponse.searchResultItems);
    }
}
