/*
 * Wraps an ad slot holder as a package item with the DFP constructed-native view type.
 */
package feed.packages

import flipboard.service.AdMetricsReporter

class DfpAdPackageItem(adHolder: AdMetricsReporter.AdSlotHolder) :
    AbstractAdItem<AdMetricsReporter.AdSlotHolder>(ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
