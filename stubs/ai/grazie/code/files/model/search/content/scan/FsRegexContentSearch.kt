// Stand-in for the Grazie file tools library, which no registry here serves.
package ai.grazie.code.files.model.search.content.scan

import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.koog.rag.base.files.FileMetadata.FileContentType
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.filter.TraversalFilter
import java.nio.file.Path

class FsRegexContentSearch(private val fs: FileSystemProvider.ReadOnly<Path>) {
    suspend fun search(path: Path, regex: Regex): List<String> = FilterStructureSearchProvider(fs, TraversalFilter.any())
        .files(path).filter { fs.getFileContentType(it) == FileContentType.Text }
        .flatMap { file ->
            fs.readBytes(file).decodeToString().lines().withIndex().filter { regex.containsMatchIn(it.value) }
                .map { "${fs.toAbsolutePathString(file)}:${it.index + 1}: ${it.value}" }
        }
}
