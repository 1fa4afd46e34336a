/*
 * Turns a stop name into a plain comparison form: Polish lowercasing, diacritics mapped to ASCII,
 * punctuation collapsed to single spaces, and whole-word abbreviations expanded from a fixed
 * table.
 */
package com.evvotix.time4bus.widget.db

import java.util.Locale

class NormalizeStop {
    companion object {
        private val DICTIONARY = arrayOf(
            arrayOf("al", "aleja"),
            arrayOf("os", "osiedle"),
            arrayOf("pl", "plac"),
            arrayOf("dw", "dworzec"),
            arrayOf("m", "metro"),
            arrayOf("sw", "swietego"),
        )

        // Lowercases, strips Polish diacritics and punctuation, and expands common abbreviations
        fun normalize(nameToChange: String): String {
            val nameLowerCase = nameToChange.lowercase(Locale("pl"))
            var normalized = nameLowerCase.map {
                when (it) {
                    'ą' -> 'a'
                    'ć' -> 'c'
                    'ę' -> 'e'
                    'ł' -> 'l'
                    'ń' -> 'n'
                    'ó' -> 'o'
                    'ś' -> 's'
                    'ź' -> 'z'
                    'ż' -> 'z'
                    else -> it
                }
            }.joinToString( separator = "" )
            // Any other non-ASCII letter, not covered by the map above, also becomes a space.
            normalized = normalized.replace(Regex("[^A-Za-z0-9]"), " ")
            normalized = normalized.replace("\\s+".toRegex()," ")
            // A leading empty token, left by leading punctuation, survives the split and only adds
            // a space that the final trim removes.
            val array = normalized.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            val stringBuilder = StringBuilder()
            for (value in array) {
                var v = value
                for (dict in DICTIONARY) {
                    // Tokens match whole and the first hit wins: "Al. Św. Marcina" gives al, sw,
                    // marcina and returns "aleja swietego marcina".
                    if (v == dict[0]) {
                        v = dict[1]
                        break;
                    }
                }
                stringBuilder.append(v).append(" ")
            }
            return stringBuilder.toString().trim { it <= ' ' }
        }
    }
}
