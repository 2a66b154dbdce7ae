// Stand-in for the Grazie file tools library, which no registry here serves.
package ai.grazie.code.files.tool.search.glob

import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.koog.agents.core.tools.*
import ai.koog.agents.file.tools.filter.GlobPattern
import ai.koog.rag.base.files.FileSystemProvider
import java.nio.file.Path
import kotlinx.serialization.Serializable

class GlobSearchTool(
    private val provider: FilterStructureSearchProvider,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : SimpleTool<GlobSearchTool.Args>() {
    @Serializable
    data class Args(val pattern: String, val path: String) : ToolArgs

    override val argsSerializer = Args.serializer()
    override val descriptor = ToolDescriptor(
        "glob_search",
        "Absolute paths of the files under the absolute folder path whose relative path matches the glob pattern",
        listOf("pattern", "path").map { ToolParameterDescriptor(it, "The $it", ToolParameterType.String) },
    )

    override suspend fun doExecute(args: Args): String {
        val root = fs.fromAbsolutePathString(args.path)
        val glob = GlobPattern(args.pattern, caseSensitive = true)
        return provider.files(root).filter { glob.matches(fs.relativize(root, it) ?: "") }
            .joinToString("\n") { fs.toAbsolutePathString(it) }.ifEmpty { "No files match." }
    }
}
