/*
 * Runs main end to end, on a temporary repository and on a single file, and checks the result
 * text, the SARIF file and the early failures.
 */
package org.jetbrains.agents.workshop.security

import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SecurityReviewTest {
    /**
     * The first line holds a hardcoded password, the second a concatenated SQL query and the third
     * an eval call.
     */
    private val code = "val password = \"hunter22\"\nval q = \"SELECT * FROM t WHERE id = \" + id\neval(input)\n"

    @Test
    fun `a review of the changes writes the results and the SARIF file beside them, without low-confidence findings`() {
        val out = Files.createTempDirectory("out").resolve("report.txt")
        // The branch name matches the one that repoWithChange creates before the commit that adds
        // App.kt.
        main(arrayOf(repoWithChange(code).toString(), "--branch=base", "--result", out.toString(), "--shouldProduceSarif=true"))
        val report = out.readText()
        val sarif = out.resolveSibling(OUTPUT_SARIF_NAME).readText()
        assertTrue(report.contains("App.kt:1") && report.contains("App.kt:2"), report)
        assertTrue(sarif.contains("\"hardcoded-secret\"") && sarif.contains("\"startLine\":2"), sarif)
        // The eval line must appear in neither output, as the test expects it to fall under the
        // confidence threshold.
        assertFalse(report.contains("eval") || sarif.contains("eval"))
    }

    @Test
    fun `a single-file review writes the results for that file`() {
        val file = Files.createTempDirectory("one").resolve("Db.kt").apply { writeText(code) }
        main(arrayOf("--repo", file.toString(), "--result", "$file.txt"))
        assertTrue(file.resolveSibling("Db.kt.txt").readText().contains("Db.kt:2"))
    }

    @Test
    fun `a missing path ends the run before any agent, and an unknown auth type fails`() {
        val dir = Files.createTempDirectory("gone")
        main(arrayOf(dir.resolve("missing").toString(), "--result", "$dir/r.txt"))
        // No result file may exist, because the run ends before writing one.
        assertFalse(dir.resolve("r.txt").exists())
        assertThrows(IllegalArgumentException::class.java) { main(arrayOf(dir.toString(), "--authType", "robot")) }
    }
}
