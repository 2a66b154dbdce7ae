// Stand-in for the Grazie file tools library, which no registry here serves: what its two search tools share.
package ai.grazie.code.files.tool.search

import ai.koog.agents.core.tools.*
import ai.koog.rag.base.files.FileSystemProvider
import java.nio.file.Path
import kotlinx.serialization.Serializable

abstract class PathSearchTool(name: String, description: String, protected val fs: FileSystemProvider.ReadOnly<Path>) :
    SimpleTool<PathSearchTool.Args>() {
    @Serializable
    data class Args(val pattern: String, val path: String) : ToolArgs

    override val argsSerializer = Args.serializer()
    override val descriptor = ToolDescriptor(
        name,
        description,
        listOf("pattern", "path").map { ToolParameterDescriptor(it, "The $it", ToolParameterType.String) },
    )

    abstract suspend fun search(root: Path, pattern: String): List<String>

    override suspend fun doExecute(args: Args): String =
        search(fs.fromAbsolutePathString(args.path), args.pattern).joinToString("\n").ifEmpty { "Nothing matches." }
}
