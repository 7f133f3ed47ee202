/*
 * A function object for ranking picks: the BoardRanking given to invoke goes straight to
 * viewModel.onRankingSelected.
 */
package customfeed

import model.BoardRanking

class RankingSelectedRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function1<BoardRanking, Unit> {
    override fun invoke(p0: BoardRanking) = onRankingSelected2(p0)

    fun onRankingSelected2(p0: BoardRanking) { viewModel.onRankingSelected(p0) }
}
