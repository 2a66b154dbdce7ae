/*
 * Runs a command-line security review of a repository or of a single source file through an LLM
 * agent. main parses the arguments and resolves the prompt, model, temperature and branch. It then
 * registers git tools and read-only file tools limited to the repo root, and runs the agent with
 * llmReviewStrategy inside runBlocking. A file path gives a single-file review with no git
 * history, while a directory gives a review of recent git changes. Only after agent.run returns is
 * ReportAnalysisResults.lastReport read and written to the optional results path, so that read
 * must stay after the run.
 */
package org.jetbrains.agents.workshop.security

import ai.grazie.code.files.model.search.content.scan.FsRegexContentSearch
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.model.cloud.AuthType
import ai.grazie.utils.capitalize
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.createGraziePromptExecutor
import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.agent.config.AIAgentConfig
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.handleEvents
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.params.LLMParams
import ai.koog.rag.base.files.JVMFileSystemProvider
import ai.koog.rag.base.files.filter
import ai.koog.rag.base.files.filter.PathFilters
import ai.koog.rag.base.files.filter.TraversalFilter
import kotlin.reflect.typeOf
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.agents.workshop.base.AgentsService
import org.jetbrains.agents.workshop.security.strategy.llmReviewStrategy
import org.jetbrains.agents.workshop.security.tools.ReportAnalysisResults
import org.jetbrains.agents.workshop.security.tools.SecurityReviewTools
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import workshop.security.runner.parseArgs
import workshop.security.runner.resolveModel
import workshop.security.runner.resolveSystemPrompt

private val logger: Logger = LoggerFactory.getLogger(AGENT_NAME)

public const val OUTPUT_SARIF_NAME: String = "security-review.sarif"

/**
 * Handed to llmReviewStrategy as its first argument, together with the SARIF path and flag.
 */
private const val CONFIDENCE_THRESHOLD = 7

/**
 * Used when no branch is given on the command line, and passed to every git tool that takes a
 * branch.
 */
private const val DEFAULT_BRANCH = "origin/HEAD"

public fun main(args: Array<String>) {
    val cli = parseArgs(args)

    val systemPrompt = resolveSystemPrompt(cli.customPrompt, cli.shouldProduceSarif)
    // error throws IllegalStateException, so a missing project aborts before any tool or agent is
    // built.
    val project = cli.project ?: error("--repo <path> (or positional project path) is required")
    val inputPath = Paths.get(project).toAbsolutePath().normalize()

    // A nonexistent path only logs and returns normally, unlike the missing-argument case above,
    // which throws.
    if (!Files.exists(inputPath)) {
        logger.error("Path '$inputPath' does not exist")
        return
    }

    // For a file such as /work/app/Main.kt, repoPath becomes /work/app and targetFile becomes the
    // file itself. For a directory, repoPath is the directory and targetFile is null. The elvis
    // fallback keeps repoPath non-null if the path has no parent.
    val isFileMode = Files.isRegularFile(inputPath)
    val repoPath: Path = if (isFileMode) inputPath.parent ?: inputPath else inputPath
    val targetFile: Path? = if (isFileMode) inputPath else null

    // Optional text output destination handling
    val resultsTextPath: Path? = cli.result?.let { Paths.get(it).toAbsolutePath().normalize() }

    val model = resolveModel(cli.model)
    // Defaults to 0.0 when no temperature is given on the command line.
    val temperature = cli.temperature ?: 0.0
    logger.info("Using repo: $repoPath")
    cli.customPrompt?.let { logger.info("Using custom prompt file: $it") }
    cli.result?.let { logger.info("Using results text file: $it") }
    val branch = cli.branch ?: DEFAULT_BRANCH
    logger.info("Using model: ${model.provider}:${model.id}")
    logger.info("Using temperature: $temperature")
    logger.info("Using branch: $branch")
    // The file tools registered below all share this provider, so listing, reading, glob and regex
    // search run read-only and are restricted by PathFilters.byRoot to repoPath.
    val fs = JVMFileSystemProvider.ReadOnly.filter(PathFilters.byRoot(repoPath))
    val toolRegistry = ToolRegistry {
        tool(SecurityReviewTools.RepoPathPrefixTool(repoPath))
        tool(SecurityReviewTools.GitLastCommitDiffTool(repoPath, branch))
        tool(SecurityReviewTools.GitStatusTool(repoPath))
        tool(SecurityReviewTools.GitModifiedFilesSinceOriginHeadTool(repoPath, branch))
        tool(SecurityReviewTools.GitLastCommitsTool(repoPath, branch))
        tool(ReportAnalysisResults)
        with(FileSystemReadTools) {
            list(fs)
            read(fs)
        }
        tool(GlobSearchTool(FilterStructureSearchProvider(fs, TraversalFilter.any()), fs))
        tool(RegexSearchTool(FsRegexContentSearch(fs), fs))
    }

    runBlocking {
        val agentConfig = AIAgentConfig(
            prompt = prompt(AGENT_NAME, params = LLMParams(temperature = temperature)) {
                system(systemPrompt)
            },
            model = model,
            maxAgentIterations = 50
        )
        // capitalize turns input such as "user" into "User" to match the enum name. An unknown
        // name makes valueOf throw IllegalArgumentException, and no auth type at all falls back to
        // User.
        val authType = cli.authType?.let { AuthType.valueOf(it.capitalize()) } ?: AuthType.User
        val grazieToken = AgentsService.grazieToken
        val grazieEnvironment = AgentsService.grazieEnvironment
        val grazieExecutor = createGraziePromptExecutor(grazieToken, grazieEnvironment, authType = authType)
        // The SARIF file goes beside the results file when one is given, otherwise under the repo
        // root.
        val outputSarifPath = (resultsTextPath?.parent ?: repoPath).resolve(OUTPUT_SARIF_NAME)
        // The same shouldProduceSarif flag also chose the system prompt, so the prompt and the
        // strategy agree on whether SARIF is produced.
        val strategy = llmReviewStrategy<String>(CONFIDENCE_THRESHOLD, outputSarifPath, cli.shouldProduceSarif)
        val agent = AIAgent(
            inputType = typeOf<String>(),
            outputType = typeOf<String>(),
            promptExecutor = grazieExecutor,
            strategy = strategy,
            agentConfig = agentConfig,
            id = Uuid.random().toString(),
            toolRegistry = toolRegistry,
            clock = Clock.System,
            installFeatures = {
                handleEvents {
                    onToolCall { eventContext ->
                        logger.info("Tool called: ${eventContext.tool.name}")
                    }
                    onAgentFinished { eventContext ->
                        logger.info("Agent finished: ${eventContext.result}")
                    }
                    onAgentRunError { eventContext ->
                        logger.error("Agent run failed", eventContext.throwable)
                    }
                }
            }
        )

        // The file-mode text embeds the absolute target path and tells the agent to skip git
        // history. Repo mode sends only a short request for insights on recent changes.
        val instruction = targetFile?.let {
            """
            Perform a security review of a single source file only. Read the file contents using the file system tools and identify vulnerabilities, insecure patterns, and remediation advice according to the system prompt.
            Target absolute file path: $it
            Only consider this file; do not analyze git history in this mode.
            """.trimIndent()
        } ?: "List git insights for the last changes"

        agent.run(instruction)
    }

    // Runs only after runBlocking has returned, so lastReport holds whatever the report tool
    // captured during the run. When it is null, only a warning is logged and no file is created.
    resultsTextPath?.let { outPath ->
        val finalReport = ReportAnalysisResults.lastReport
        if (finalReport == null) {
            logger.warn("No final report captured from the agent; nothing to write to '${outPath}'.")
        } else {
            try {
                // Ensure parent directory exists
                outPath.parent?.let { Files.createDirectories(it) }
                // Files.writeString with no options creates the file or truncates an existing one
                // before writing.
                Files.writeString(outPath, finalReport, StandardCharsets.UTF_8)
                logger.info("Results text written to: $outPath")
            } catch (e: Exception) {
                // The failure is logged and not rethrown, so main still returns normally.
                logger.error("Failed to write results text to '${outPath}': ${e.message}", e)
            }
        }
    }
}

/**
 * Being a compile-time const, it is inlined into the logger and prompt uses above, so declaring it
 * at the end of the file is fine.
 */
public const val AGENT_NAME: String = "SecurityReview"
