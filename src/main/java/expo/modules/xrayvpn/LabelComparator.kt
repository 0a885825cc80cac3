/*
 * Orders app maps by label, lowercased in the default locale, so a map without a label sorts as an
 * empty string, ahead of the others.
 */
package expo.modules.xrayvpn

import java.util.Comparator
import java.util.Locale

class LabelComparator : Comparator<Map<String, String>> {
    override fun compare(a: Map<String, String>, b: Map<String, String>): Int {
        val labelA = (a["label"] ?: "").lowercase(Locale.getDefault())
        val labelB = (b["label"] ?: "").lowercase(Locale.getDefault())
        return compareValues(labelA, labelB)
    }
}
