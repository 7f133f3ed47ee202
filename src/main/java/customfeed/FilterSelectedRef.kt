/*
 * Turns a two-argument function call into onFilterSourceSelected, passing the filter source and
 * its boolean unchanged.
 */
package customfeed

class FilterSelectedRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function2<FilterSource, Boolean, Unit> {
    override fun invoke(p0: FilterSource, p1: Boolean) = setFilterSelected2(p0, p1)

    fun setFilterSelected2(p0: FilterSource, p1: Boolean) { viewModel.onFilterSourceSelected(p0, p1) }
}
