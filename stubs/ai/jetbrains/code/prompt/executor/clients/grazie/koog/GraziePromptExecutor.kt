// Stand-in for the Grazie LLM gateway's client, which no registry serves and no machine here reaches. It plays
// the reviewer by fixed rules: it calls the tools one a turn, then reports four insecure patterns.
package ai.jetbrains.code.prompt.executor.clients.grazie.koog

import ai.grazie.model.cloud.AuthType
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.ResponseMetaInfo
import kotlinx.datetime.Clock
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Uses the token only for a blank check and ignores environment and authType, returning one shared
 * rule-based executor. The real client connects to the gateway with them.
 */
fun createGraziePromptExecutor(token: String, environment: String, authType: AuthType): PromptExecutor {
    require(token.isNotBlank()) { "The Grazie gateway refuses a blank token" }
    return RuleBasedReviewer
}

private class Rule(val regex: Regex, val severity: String, val ruleId: String, val confidence: Int)

private val rules = listOf(
    Rule(Regex("""(?i)(password|secret|api_?key)\w*\s*[:=]\s*["'][^"']+["']"""), "HIGH", "hardcoded-secret", 9),
    Rule(Regex("""\b(exec|system|popen)\s*\(.*["']\s*\+"""), "CRITICAL", "command-injection", 8),
    Rule(Regex("""(?i)["'](SELECT|INSERT|UPDATE|DELETE)\b.*["']\s*\+"""), "HIGH", "sql-injection", 8),
    Rule(Regex("""\beval\("""), "MEDIUM", "code-eval", 5),
)

private val gitTools = listOf("repo_path_prefix", "git_status", "git_last_commits", "git_modified_files_since_origin_head", "git_last_commit_diff")

private object RuleBasedReviewer : PromptExecutor {
    override suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response> {
        val meta = ResponseMetaInfo.create(Clock.System)
        fun call(tool: String, args: String = "{}") = listOf(Message.Tool.Call("${prompt.messages.size}", tool, args, meta))
        val results = prompt.messages.filterIsInstance<Message.Tool.Result>().associate { it.tool to it.content }
        if ("report_analysis_results" in results) return listOf(Message.Assistant("The findings are reported.", meta))
        val target = Regex("Target absolute file path: (.+)").find(prompt.messages.first { it is Message.User }.content)?.groupValues?.get(1)
        val lines = if (target != null) {
            val text = results["__read_file__"] ?: return call("__read_file__", "${buildJsonObject { put("path", target) }}")
            // The read tool puts the file in a fenced block after a header.
            text.substringAfter("```").substringAfter("\n").substringBeforeLast("```").lines()
                .mapIndexed { i, code -> Triple(target.substringAfterLast('/'), i + 1, code) }
        } else {
            gitTools.firstOrNull { it !in results }?.let { return call(it) }
            addedLines(results.getValue("git_last_commit_diff"))
        }
        val findings = buildJsonObject {
            putJsonArray("findings") {
                for ((file, line, code) in lines) for (rule in rules.filter { it.regex.containsMatchIn(code) }) addJsonObject {
                    put("file", file)
                    put("line", line)
                    put("severity", rule.severity)
                    put("title", rule.ruleId)
                    put("description", code.trim())
                    put("recommendation", "Remove the ${rule.ruleId} pattern")
                    put("confidence", rule.confidence)
                    put("ruleId", rule.ruleId)
                }
            }
        }
        return call("report_analysis_results", "$findings")
    }

    override fun executeStreaming(prompt: Prompt, model: LLModel) = throw UnsupportedOperationException()

    override suspend fun moderate(prompt: Prompt, model: LLModel) = throw UnsupportedOperationException()
}

// The diff's added lines, with their files and their line numbers in the new version.
private fun addedLines(diff: String): List<Triple<String, Int, String>> {
    var file = ""
    var line = 0
    return diff.lines().mapNotNull { text ->
        when {
            text.startsWith("+++ ") -> null.also { file = text.removePrefix("+++ b/") }
            text.startsWith("@@") -> null.also { line = Regex("""\+(\d+)""").find(text)!!.groupValues[1].toInt() }
            text.startsWith("+") -> Triple(file, line++, text.substring(1))
            text.startsWith(" ") -> null.also { line++ }
            else -> null
        }
    }
}
