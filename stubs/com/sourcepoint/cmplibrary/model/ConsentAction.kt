// Stand-in for the Sourcepoint consent SDK (not served here): what the user did in a consent
// message, and the tab a privacy manager opens on.
package com.sourcepoint.cmplibrary.model

enum class ActionType { ACCEPT_ALL, REJECT_ALL, SHOW_OPTIONS, SAVE_AND_EXIT, MSG_CANCEL, PM_DISMISS }

interface ConsentAction {
    val actionType: ActionType
}

enum class PMTab { DEFAULT, PURPOSES, VENDORS, FEATURES }
