/*
 * Holds the parsed command-line options: the nullable fields stay null when not given, and SARIF
 * output defaults to off.
 */
package workshop.security.runner

data class CliArgs(
    val model: String? = null,
    val temperature: Double? = null,
    val project: String? = null,
    val result: String? = null,
    val customPrompt: String? = null,
    val branch: String? = null,
    val authType: String? = null,
    val shouldProduceSarif: Boolean = false,
)
