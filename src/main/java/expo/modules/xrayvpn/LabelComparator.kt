package expo.modules.xrayvpn

import java.util.Comparator
import java.util.Locale

class LabelComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val labelA = ((a as Map<*, *>)["label"] as String? ?: "").lowercase(Locale.getDefault())
        val labelB = ((b as Map<*, *>)["label"] as String? ?: "").lowercase(Locale.getDefault())
        return compareValues(labelA, labelB)
    }
}
