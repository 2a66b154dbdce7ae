// Stand-in for the Grazie file tools library, which no registry here serves.
package ai.grazie.code.files.tool.search.glob

import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.files.tool.search.PathSearchTool
import ai.koog.agents.file.tools.filter.GlobPattern
import ai.koog.rag.base.files.FileSystemProvider
import java.nio.file.Path

class GlobSearchTool(
    private val provider: FilterStructureSearchProvider,
    fs: FileSystemProvider.ReadOnly<Path>,
) : PathSearchTool("glob_search", "Absolute paths of the files under the absolute folder path that match the glob pattern", fs) {
    override suspend fun search(root: Path, pattern: String): List<String> {
        val glob = GlobPattern(pattern, caseSensitive = true)
        return provider.files(root).filter { glob.matches(fs.relativize(root, it) ?: "") }.map { fs.toAbsolutePathString(it) }
    }
}
