package flipboard.model

/**
 * The first-launch configuration (the asset firstLaunchSections.json): the sections a new user
 * starts with besides the ones picked, on tablets ([DefaultSections]) and after the phone's topic
 * picker ([TopicPickerDefaultSections]). The field names are the file's keys.
 */
class ConfigFirstLaunch {
    @JvmField
    var DefaultSections: List<FirstRunSection>? = null

    @JvmField
    var TopicPickerDefaultSections: List<FirstRunSection>? = null
}
