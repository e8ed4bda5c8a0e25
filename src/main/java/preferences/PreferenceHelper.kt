package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Gives the widgets the SharedPreferences in which the app stores "activities" and "blocks".
 */
class PreferenceHelper {
    companion object {
        /**
         * MODE_PRIVATE keeps the file to this app; tests and widgets must all use this name.
         */
        fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("blocos_preferences", Context.MODE_PRIVATE)
    }
}
