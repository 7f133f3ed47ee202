/*
 * Shows a horizontal row of metric items, each a vertical name-and-value pair inflated from a
 * layout, kept in a map keyed by metric type. Adding, updating, removing and selecting all address
 * an item by its type string, so each type appears at most once. Selection is gated by the
 * selectableMetric predicate, which both the selectedMetric setter and each item's click handler
 * consult. A selected item draws its text in selectedTextColor and the rest use
 * unselectedTextColor.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import flipboard.core.R
import flipboard.model.Metric
import metrics.CountLabelFormatter
import metrics.MetricLabelFormatter
import ui.ViewUtils

class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val metricViews = mutableMapOf<String, MetricItemView>()

    @ColorInt
    var selectedTextColor: Int = ViewUtils.getThemeColor(context, R.attr.textPrimary)

    @ColorInt
    var unselectedTextColor: Int = ViewUtils.getThemeColor(context, R.attr.textTertiary)

    // Only applied when the metric type is selectable
    var selectedMetric: String? = null
        set(type) {
            // Types the predicate rejects, including null, leave the current selection unchanged,
            // so with the default predicate every assignment is ignored until addMetrics supplies
            // another one. Otherwise every item is updated, so only the matching item ends up
            // selected.
            if (selectableMetric(type)) {
                field = type
                metricViews.forEach { it.value.isSelected = type == it.key }
            }
        }
    var onMetricClickListener: ((String) -> Unit)? = null
    var selectableMetric: (String?) -> Boolean = { false }

    init {
        orientation = HORIZONTAL
    }

    fun addMetric(metric: Metric): View? = addMetricView(metric)

    fun addMetricView(metric: Metric, addAtStart: Boolean = false): View? {
        // A type already present returns null and leaves the existing view as it was; the new
        // metric's values are not applied.
        if (!metricViews.containsKey(metric.type)) {
            val metricView = MetricItemView(context).apply {
                bindType(metric.type)
                bindValues(MetricLabelFormatter.format(metric), metric.value)
            }

            if (addAtStart) addView(metricView, 0) else addView(metricView)
            metricViews[metric.type] = metricView

            return metricView
        }
        return null
    }

    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        // Click handlers read this predicate at click time, so replacing it also changes how items
        // added earlier respond.
        selectableMetric = isSelectableMetric
        metrics.forEach { addMetricView((it)) }
    }

    fun updateMetric(metric: Metric, hideIfZero: Boolean = false) {
        metricViews[metric.type]?.apply {
            bindValues(MetricLabelFormatter.format(metric), metric.value)
            // The item hides only when the raw value is at most zero and hideIfZero is set. For
            // example, raw 0 with hideIfZero true gives GONE, while raw 0 with false stays
            // VISIBLE.
            visibility = if ((metric.raw <= 0 && hideIfZero).not()) View.VISIBLE else View.GONE
        }
    }

    fun updateMetricCount(metricType: String, newCount: Int, hideIfZero: Boolean = false) {
        metricViews[metricType]?.apply {
            bindValues(CountLabelFormatter.format(metricType, newCount), newCount.toString())
            visibility = if ((newCount <= 0 && hideIfZero).not()) View.VISIBLE else View.GONE
        }
    }

    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(R.id.metric_name)
        private val valueTextView: TextView by bindView(R.id.metric_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.profile_metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.rich_item_grey_selector)
        }

        fun bindValues(displayName: String, value: String) {
            nameTextView.text = displayName
            valueTextView.text = value
        }

        fun bindType(type: String) {
            setOnClickListener {
                // Non-selectable types still reach onMetricClickListener below; only selectable
                // ones change the selection first.
                if (selectableMetric(type)) {
                    selectedMetric = type
                    isSelected = true
                }
                onMetricClickListener?.invoke(type)
            }
            // This lets an item added after selectedMetric was set show as selected at once.
            isSelected = type == selectedMetric
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            nameTextView.setTextColor(if (selected) selectedTextColor else unselectedTextColor)
            valueTextView.setTextColor(if (selected) selectedTextColor else unselectedTextColor)
        }
    }
}
