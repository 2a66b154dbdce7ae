// Stand-in for the Grazie utilities' capitalize, which no registry here serves.
package ai.grazie.utils

fun String.capitalize(): String = replaceFirstChar { it.uppercaseChar() }
