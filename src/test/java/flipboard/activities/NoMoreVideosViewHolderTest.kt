package flipboard.activities

import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoMoreVideosViewHolderTest {

    @Test
    fun endOfTheVideoListShowsItsNotice() {
        val context = RuntimeEnvironment.getApplication()
        val holder = NoMoreVideosViewHolder(FrameLayout(context))
        holder.bind(HeaderItem("ignored"))

        val notice = holder.itemView as TextView
        assertEquals(context.getString(R.string.tv_player_no_more_videos), notice.text.toString())
    }
}
