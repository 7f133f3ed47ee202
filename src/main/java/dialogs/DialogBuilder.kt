package dialogs

import android.content.Context
import h6.b_2

/**
 * The app's alert dialog builder: Material's (under its build-time name, so the app's builder
 * extensions such as setUpperCaseTitle apply), themed by the context.
 */
open class DialogBuilder(context: Context) : b_2(context)
