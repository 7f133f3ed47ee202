package ads

import java.text.Normalizer

/**
 * This text in Unicode normal form C, with each run of whitespace made one space and the ends
 * trimmed: the form a label is shown in.
 */
fun CharSequence.normalizeText(): CharSequence =
    Normalizer.normalize(this, Normalizer.Form.NFC).replace(Regex("\\s+"), " ").trim()
