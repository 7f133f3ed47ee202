/*
 * Callback that receives the TopicPickerActivity when a topic is picked.
 */
package flipboard.activities;

public interface TopicPickerCallback {
    void onTopicPicked(TopicPickerActivity activity);
}
