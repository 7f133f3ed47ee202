package feedmodel

import model.FilterResponseModel

/** A board's filter expression ([filters]) with the sections it names ([sources]). */
class FilterSectionsModel(
    val filters: FilterResponseModel?,
    val sources: List<SectionLookup>,
)
