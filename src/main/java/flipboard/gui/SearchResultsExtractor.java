package flipboard.gui;

import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;

import io.reactivex.rxjava3.functions.Function;

import rx.Observable;

/**
 * Turns one search response into a stream of its individual result items, so that later steps
 * handle each item on its own.
 */
class SearchResultsExtractor implements Function<SectionSearchResponse, Observable<SearchResultItem>> {
    final MentionTextWatcher parent;

    SearchResultsExtractor(MentionTextWatcher parent) {
        this.parent = parent;
    }

    @Override
    public Observable<SearchResultItem> apply(SectionSearchResponse sectionSearchResponse) {
        return Observable.W(sectionSearchResponse.searchResultItems);
    }
}
