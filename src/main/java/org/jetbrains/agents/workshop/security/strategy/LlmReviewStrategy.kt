/*
 * Builds the agent graph for a security review. The input's text opens an LLM request, and
 * ordinary tool calls run with their results going back to the model. This repeats until the model
 * calls the report tool or answers in plain text. The report call takes its own path, which keeps
 * the confident findings, runs the report tool with them and may also write them as SARIF.
 */
package org.jetbrains.agents.workshop.security.strategy

import ai.koog.agents.core.dsl.builder.forwardTo
import ai.koog.agents.core.dsl.builder.strategy
import ai.koog.agents.core.dsl.extension.*
import ai.koog.agents.core.environment.executeTool
import ai.koog.prompt.message.Message
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.*
import org.jetbrains.agents.workshop.security.AGENT_NAME
import org.jetbrains.agents.workshop.security.tools.ReportAnalysisResults

inline fun <reified T> llmReviewStrategy(
    confidenceThreshold: Int,
    outputSarifPath: Path,
    shouldProduceSarif: Boolean,
) = strategy<T, String>("security-review") {
    val nodeRequest by nodeLLMRequest()
    val nodeExecute by nodeExecuteTool()
    val nodeSendResult by nodeLLMSendToolResult()
    // The report gets only the findings at or over the threshold, and its text ends the run.
    val nodeReport by node<Message.Tool.Call, String> { call ->
        val kept = ReportAnalysisResults.decodeArgs(call.contentJson).findings.filter { it.confidence >= confidenceThreshold }
        // For example, with a threshold of 7 and confidences 9, 8 and 5, the report and the SARIF
        // keep only the first two.
        val content = ReportAnalysisResults.encodeArgsToString(ReportAnalysisResults.Args(kept))
        val result = environment.executeTool(call.copy(content = content))
        if (shouldProduceSarif) writeSarif(outputSarifPath, kept)
        result.content
    }

    // Whatever the input type, its toString becomes the text of the first request.
    edge(nodeStart forwardTo nodeRequest transformed { it.toString() })
    for (from in listOf(nodeRequest, nodeSendResult)) {
        // This edge is added before the catch-all tool edge so that, with edges tried in order,
        // the report call reaches nodeReport rather than nodeExecute.
        edge(from forwardTo nodeReport onToolCall(ReportAnalysisResults))
        edge(from forwardTo nodeExecute onToolCall { true })
        edge(from forwardTo nodeFinish onAssistantMessage { true })
    }
    edge(nodeExecute forwardTo nodeSendResult)
    edge(nodeReport forwardTo nodeFinish)
}

@PublishedApi
internal fun writeSarif(path: Path, findings: List<ReportAnalysisResults.Finding>) {
    val sarif = buildJsonObject {
        put("version", "2.1.0")
        putJsonArray("runs") {
            addJsonObject {
                putJsonObject("tool") { putJsonObject("driver") { put("name", AGENT_NAME) } }
                putJsonArray("results") {
                    for (f in findings) addJsonObject {
                        put("ruleId", f.ruleId)
                        // Severity is matched case-insensitively, so "high" or "Critical" give
                        // error and anything else, such as MEDIUM, gives warning.
                        put("level", if (f.severity.uppercase() in setOf("CRITICAL", "HIGH")) "error" else "warning")
                        putJsonObject("message") { put("text", "${f.title}: ${f.description}") }
                        putJsonArray("locations") {
                            addJsonObject {
                                putJsonObject("physicalLocation") {
                                    putJsonObject("artifactLocation") { put("uri", f.file) }
                                    putJsonObject("region") { put("startLine", f.line) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    Files.createDirectories(path.parent)
    Files.writeString(path, sarif.toString())
}
