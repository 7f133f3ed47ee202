/*
 * Adapts an l_2 value to java.util.function.Predicate, passing every test to
 * Section.ContributorRemovalCallback.matches with that value and the tested object.
 */
package flipboard.service;

import cc.l_2;

import java.util.function.Predicate;

public final class SectionPredicate implements Predicate {
    public final l_2 sectionFilter;

    public SectionPredicate(l_2 sectionFilter) {
        this.sectionFilter = sectionFilter;
    }

    @Override
    public final boolean test(Object p) {
        return Section.ContributorRemovalCallback.matches(sectionFilter, p);
    }
}
