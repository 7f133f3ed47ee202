// Stand-in for the Sourcepoint consent SDK (not served here): the handle a native consent message
// is shown and answered through. The stand-in never shows a native message.
package com.sourcepoint.cmplibrary

interface NativeMessageController
