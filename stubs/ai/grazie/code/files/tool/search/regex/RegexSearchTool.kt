// Stand-in for the Grazie file tools library, which no registry here serves.
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.files.model.search.content.scan.FsRegexContentSearch
import ai.koog.agents.core.tools.*
import ai.koog.rag.base.files.FileSystemProvider
import java.nio.file.Path
import kotlinx.serialization.Serializable

class RegexSearchTool(
    private val search: FsRegexContentSearch,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : SimpleTool<RegexSearchTool.Args>() {
    @Serializable
    data class Args(val regex: String, val path: String) : ToolArgs

    override val argsSerializer = Args.serializer()
    override val descriptor = ToolDescriptor(
        "regex_search",
        "Lines that match the regex in the file, or under the folder, at the absolute path",
        listOf("regex", "path").map { ToolParameterDescriptor(it, "The $it", ToolParameterType.String) },
    )

    override suspend fun doExecute(args: Args): String =
        search.search(fs.fromAbsolutePathString(args.path), Regex(args.regex)).joinToString("\n").ifEmpty { "No lines match." }
}
