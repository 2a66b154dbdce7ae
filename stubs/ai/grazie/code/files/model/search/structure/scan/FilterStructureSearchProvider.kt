// Stand-in for the Grazie file tools library, which no registry here serves.
package ai.grazie.code.files.model.search.structure.scan

import ai.koog.rag.base.files.FileMetadata.FileType
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.filter.TraversalFilter
import java.nio.file.Path

class FilterStructureSearchProvider(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val filter: TraversalFilter<Path>,
) {
    suspend fun files(path: Path): List<Path> = when (fs.metadata(path)?.type?.takeIf { filter.show(path, fs) }) {
        FileType.Directory -> fs.list(path).flatMap { files(it) }
        FileType.File -> listOf(path)
        null -> emptyList()
    }
}
