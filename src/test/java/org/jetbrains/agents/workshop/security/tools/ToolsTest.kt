/*
 * Calls the git tools and the report tool directly, without an agent, on a temporary repository
 * from repoWithChange.
 */
package org.jetbrains.agents.workshop.security.tools

import ai.koog.agents.core.tools.ToolArgs
import kotlinx.coroutines.runBlocking
import org.jetbrains.agents.workshop.security.repoWithChange
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ToolsTest {
    private val none = ToolArgs.Empty()

    @Test
    fun `the git tools show the commit made after the branch, and git's error for an unknown one`() = runBlocking {
        val repo = repoWithChange("val x = 1\n")
        assertTrue(SecurityReviewTools.GitLastCommitDiffTool(repo, "base").doExecute(none).contains("+val x = 1"))
        // Only the file added after the branch is listed, with one name per line.
        assertEquals("App.kt\n", SecurityReviewTools.GitModifiedFilesSinceOriginHeadTool(repo, "base").doExecute(none))
        assertTrue(SecurityReviewTools.GitLastCommitsTool(repo, "base").doExecute(none).endsWith(" add app\n"))
        // An unknown branch makes git fail, and its error text, merged into the output, becomes
        // the answer.
        assertTrue(SecurityReviewTools.GitLastCommitsTool(repo, "nope").doExecute(none).startsWith("fatal: "))
    }

    @Test
    fun `the report lists each finding, or says there are none`() = runBlocking {
        val finding = ReportAnalysisResults.Finding("a.kt", 3, "HIGH", "Secret", "Key in code", "Use env", 9, "secret")
        // The two findings differ only in file, so the test checks that both are counted and
        // listed.
        val report = ReportAnalysisResults.doExecute(ReportAnalysisResults.Args(listOf(finding, finding.copy(file = "b.kt"))))
        assertTrue(report.startsWith("Security review: 2 finding(s)") && report.contains("b.kt:3"), report)
        // An empty list gives the fixed no-findings text.
        assertEquals("Security review: no findings.", ReportAnalysisResults.doExecute(ReportAnalysisResults.Args(listOf())))
    }
}
