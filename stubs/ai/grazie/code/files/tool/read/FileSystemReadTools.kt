// Stand-in for the Grazie file tools library, which no registry here serves: registers Koog's file tools.
package ai.grazie.code.files.tool.read

import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.file.tools.ListDirectoryTool
import ai.koog.agents.file.tools.ReadFileTool
import ai.koog.rag.base.files.FileSystemProvider
import java.nio.file.Path

object FileSystemReadTools {
    fun ToolRegistry.Builder.list(fs: FileSystemProvider.ReadOnly<Path>) = tool(ListDirectoryTool(fs))

    fun ToolRegistry.Builder.read(fs: FileSystemProvider.ReadOnly<Path>) = tool(ReadFileTool(fs))
}
