/*
 * Turns command-line input into run settings. parseArgs reads the raw arguments into CliArgs.
 * resolveModel maps a model alias to an LLModel, falling back with a warning. resolveSystemPrompt
 * builds the system prompt from the bundled or a custom prompt file, plus an optional SARIF
 * section. All three share one logger for their fallback warnings.
 */
package workshop.security.runner

import ai.koog.prompt.llm.LLModel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("SecurityRunner")

/**
 * Resolve LLM model from alias or exact id. Defaults to SONNET_3_7 when unknown/null.
 */
fun resolveModel(modelArg: String?): LLModel {
    // Trimming and lowercasing let " Claude-4 " match "claude-4". A blank argument becomes "" and
    // lands in the else branch with a warning.
    val key = modelArg?.trim()?.lowercase()
    val type: ModelType = when (key) {
        null -> ModelType.SONNET_3_7
        "sonnet_3_7", "sonnet-3-7", "anthropic-claude-3.7-sonnet", "claude-3.7" -> ModelType.SONNET_3_7
        "sonnet_4", "sonnet-4", "anthropic-claude-4-sonnet", "claude-4" -> ModelType.SONNET_4
        "gpt_4_1_mini", "gpt-4-mini", "o4-mini", "openai-o4-mini" -> ModelType.GPT_4_MINI
        "gpt_4_1", "gpt-4", "gpt-41" -> ModelType.GPT_4
        else -> {
            logger.warn("Unknown model '$modelArg'. Falling back to SONNET_3_7.")
            ModelType.SONNET_3_7
        }
    }
    return type.model
}

fun resolveSystemPrompt(customPrompt: String?, shouldProduceSarif: Boolean): String {
    // The bundled prompt is read even when a custom path is given, because it is the fallback if
    // that file cannot be read. A missing resource throws rather than falling back.
    val base = object {}.javaClass.getResourceAsStream("/prompt.md")?.use { it.readBytes().toString(Charsets.UTF_8) }
        ?: throw IllegalStateException("Resource 'prompt.md' not found on the classpath")
    val content = if (customPrompt != null) {
        // A relative path is resolved against the working directory, so the warning shows the full
        // path that was tried.
        val path = Paths.get(customPrompt).toAbsolutePath().normalize()
        try {
            Files.readString(path, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            logger.warn("failed to read custom prompt '$path': ${e.message}. Falling back to bundled prompt.md")
            base
        }
    } else base

    // Without SARIF the prompt is returned unchanged. With it, the delta is appended after a blank
    // line, whether the prompt is bundled or custom.
    if (!shouldProduceSarif) return content
    val delta = object {}.javaClass.getResourceAsStream("/prompt_delta_sarif.md")?.use { it.readBytes().toString(Charsets.UTF_8) }
        ?: throw IllegalStateException("Resource 'prompt_delta_sarif.md' not found on the classpath")
    return content + "\n\n" + delta
}

/** Minimal argument parsing supporting:
 *  --key=value, --key value, or bare positional as project path.
 */
fun parseArgs(args: Array<String>): CliArgs {
    var model: String? = null
    var temperature: Double? = null
    var project: String? = null
    var result: String? = null
    var customPrompt: String? = null
    var branch: String? = null
    var authType: String? = null
    var shouldProduceSarif: String? = null

    var i = 0
    while (i < args.size) {
        val arg = args[i]
        when {
            arg.startsWith("--model=") -> model = arg.substringAfter("=")
            // The pre-increment consumes the value, so the i++ at the loop's end skips past it. If
            // "--model" is the last argument, the guard fails and it is ignored. When a flag
            // repeats, the last value wins.
            arg == "--model" && i + 1 < args.size -> model = args[++i]

            // A value that is not a number, such as "warm", gives null, the same as leaving the
            // flag out.
            arg.startsWith("--temperature=") -> temperature = arg.substringAfter("=").toDoubleOrNull()
            arg == "--temperature" && i + 1 < args.size -> temperature = args[++i].toDoubleOrNull()

            arg.startsWith("--customPrompt=") -> customPrompt = arg.substringAfter("=")
            arg == "--customPrompt" && i + 1 < args.size -> customPrompt = args[++i]

            arg.startsWith("--result=") -> result = arg.substringAfter("=")
            arg == "--result" && i + 1 < args.size -> result = args[++i]

            arg.startsWith("--shouldProduceSarif=") -> shouldProduceSarif = arg.substringAfter("=")
            arg == "--shouldProduceSarif" && i + 1 < args.size -> shouldProduceSarif = args[++i]

            arg.startsWith("--branch=") -> branch = arg.substringAfter("=")
            arg == "--branch" && i + 1 < args.size -> branch = args[++i]

            arg.startsWith("--authType=") -> authType = arg.substringAfter("=")
            arg == "--authType" && i + 1 < args.size -> authType = args[++i]

            arg.startsWith("--repo=") -> project = arg.substringAfter("=")
            arg == "--repo" && i + 1 < args.size -> project = args[++i]

            // Only the first bare argument is taken as the project; later ones are ignored. A
            // later "--repo" still overrides it.
            !arg.startsWith("--") && project == null -> project = arg // bare positional as project path
            else -> { /* ignore unknown */ }
        }
        i++
    }

    // With no project, the current working directory is used. For example, "../app" becomes the
    // absolute, normalized path.
    val projectPath = project
        ?.let { Paths.get(it).toAbsolutePath().normalize().toString() }
        ?: Paths.get("").toAbsolutePath().normalize().toString()

    // Only "true" in any case enables SARIF. Values like "yes" or "1" give false.
    val sarif = shouldProduceSarif?.lowercase() == "true"

    return CliArgs(
        model = model,
        temperature = temperature,
        project = projectPath,
        result = result,
        customPrompt = customPrompt,
        branch = branch,
        authType = authType,
        shouldProduceSarif = sarif,
    )
}
