// Stand-in for the Sourcepoint consent SDK (not served here): a native consent message's content.
// The stand-in never shows a native message.
package com.sourcepoint.cmplibrary.core.nativemessage

class MessageStructure
