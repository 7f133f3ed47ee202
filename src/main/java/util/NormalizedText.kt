package util

import java.text.Normalizer

/**
 * This text trimmed and in Unicode normal form C (composed accents), or null when nothing is left:
 * the form names are compared and searched in.
 */
fun String.normalizedOrNull(): String? = Normalizer.normalize(trim(), Normalizer.Form.NFC).takeIf { it.isNotEmpty() }
