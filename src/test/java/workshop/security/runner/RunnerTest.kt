/*
 * Checks the runner's argument parsing, model name mapping and system prompt choice without
 * running an agent.
 */
package workshop.security.runner

import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RunnerTest {
    @Test
    fun `parseArgs reads both flag forms and the first bare argument, which a later --repo overrides`() {
        // Only the first bare argument becomes the project, made absolute. Neither "second" nor
        // the unknown --temperature flag changes the result.
        val cli = parseArgs(arrayOf("first", "second", "--model=gpt-4", "--branch", "main", "--temperature", "hot"))
        assertEquals(CliArgs("gpt-4", null, Paths.get("first").toAbsolutePath().toString(), branch = "main"), cli)
        assertEquals("/x", parseArgs(arrayOf("first", "--repo=/x")).project)
        // The flag value is read as true case-insensitively, and any other word, such as yes,
        // gives false.
        assertTrue(parseArgs(arrayOf("--shouldProduceSarif", "TRUE")).shouldProduceSarif)
        assertFalse(parseArgs(arrayOf("--shouldProduceSarif=yes")).shouldProduceSarif)
    }

    @Test
    fun `resolveModel maps aliases and falls back on an unknown name`() {
        assertEquals(ModelType.GPT_4_MINI.model, resolveModel(" O4-Mini "))
        assertEquals(ModelType.SONNET_3_7.model, resolveModel("nonsense"))
    }

    @Test
    fun `a custom prompt replaces the bundled one, an unreadable one falls back, and SARIF is appended`() {
        val custom = Files.createTempFile("prompt", ".md").apply { writeText("Custom") }
        assertEquals("Custom", resolveSystemPrompt(custom.toString(), false))
        assertEquals(resolveSystemPrompt(null, false), resolveSystemPrompt("/no/such.md", false))
        // With SARIF on, a blank line and then one more line mentioning SARIF follow the prompt,
        // since the regex dot matches no newline.
        assertTrue(resolveSystemPrompt(custom.toString(), true).matches(Regex("Custom\n\n.*SARIF.*\n")))
    }
}
