/*
 * Defines the tool through which the model hands in all its findings at once. Its parameter schema
 * is built from the fields of Finding, so a field added there also appears in the schema. Running
 * the tool renders the findings as a numbered text report, which is also stored in lastReport.
 */
package org.jetbrains.agents.workshop.security.tools

import ai.koog.agents.core.tools.*
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind

object ReportAnalysisResults : SimpleTool<ReportAnalysisResults.Args>() {
    @Serializable
    data class Finding(
        val file: String,
        val line: Int,
        val severity: String,
        val title: String,
        val description: String,
        val recommendation: String,
        val confidence: Int,
        val ruleId: String,
    )

    @Serializable
    data class Args(val findings: List<Finding>) : ToolArgs

    /**
     * This is shared by every caller of the singleton: each run replaces it, and it stays null
     * until the first run.
     */
    var lastReport: String? = null

    /**
     * Each Finding field becomes a parameter named and described by its own name. Int fields such
     * as line and confidence become Integer, and all the others become String.
     */
    private val findingFields = Finding.serializer().descriptor.let { finding ->
        List(finding.elementsCount) { i ->
            val type = if (finding.getElementDescriptor(i).kind == PrimitiveKind.INT) ToolParameterType.Integer else ToolParameterType.String
            ToolParameterDescriptor(finding.getElementName(i), finding.getElementName(i), type)
        }
    }

    override val argsSerializer = Args.serializer()

    override val descriptor = ToolDescriptor(
        "report_analysis_results",
        "Reports all findings at once, at the end",
        listOf(
            ToolParameterDescriptor(
                "findings",
                "The findings, or an empty list",
                ToolParameterType.List(ToolParameterType.Object(findingFields, findingFields.map { it.name })),
            ),
        ),
    )

    override suspend fun doExecute(args: Args): String {
        val report = if (args.findings.isEmpty()) {
            "Security review: no findings."
        } else {
            buildString {
                append("Security review: ${args.findings.size} finding(s)\n")
                args.findings.forEachIndexed { i, f ->
                    append("\n${i + 1}. ${f.title} [${f.ruleId}] at ${f.file}:${f.line}\n")
                    append("   Severity ${f.severity}, confidence ${f.confidence}/10\n")
                    append("   ${f.description}\n   Recommendation: ${f.recommendation}\n")
                }
            }
        }
        lastReport = report
        return report
    }
}
