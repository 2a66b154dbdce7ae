// Stand-in for the Grazie file tools library, which no registry here serves.
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.files.model.search.content.scan.FsRegexContentSearch
import ai.grazie.code.files.tool.search.PathSearchTool
import ai.koog.rag.base.files.FileSystemProvider
import java.nio.file.Path

class RegexSearchTool(
    private val search: FsRegexContentSearch,
    fs: FileSystemProvider.ReadOnly<Path>,
) : PathSearchTool("regex_search", "Lines that match the regex pattern in the file, or under the folder, at the absolute path", fs) {
    override suspend fun search(root: Path, pattern: String): List<String> = search.search(root, Regex(pattern))
}
