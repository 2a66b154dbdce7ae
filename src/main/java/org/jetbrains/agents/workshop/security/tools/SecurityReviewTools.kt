/*
 * Gives the model argument-free tools that answer from the repository: its root path and git
 * queries against a base branch. Each one is a NoArgsTool whose lambda, fixed at construction,
 * runs afresh on each call. The git tools share one helper that runs git in the repository folder.
 */
package org.jetbrains.agents.workshop.security.tools

import ai.koog.agents.core.tools.SimpleTool
import ai.koog.agents.core.tools.ToolArgs
import ai.koog.agents.core.tools.ToolDescriptor
import java.nio.file.Path

object SecurityReviewTools {
    abstract class NoArgsTool(name: String, description: String, private val answer: () -> String) :
        SimpleTool<ToolArgs.Empty>() {
        override val argsSerializer = ToolArgs.Empty.serializer()
        override val descriptor = ToolDescriptor(name, description)

        override suspend fun doExecute(args: ToolArgs.Empty): String = answer()
    }

    class RepoPathPrefixTool(repoPath: Path) :
        NoArgsTool("repo_path_prefix", "Absolute path of the repository's root, for the file tools", { "$repoPath" })

    class GitLastCommitDiffTool(repoPath: Path, branch: String) :
        NoArgsTool("git_last_commit_diff", "Diff of the changes since the base branch", { git(repoPath, "diff", "$branch...HEAD") })

    class GitStatusTool(repoPath: Path) :
        NoArgsTool("git_status", "Short git status of the working tree", { git(repoPath, "status", "--short") })

    class GitModifiedFilesSinceOriginHeadTool(repoPath: Path, branch: String) :
        NoArgsTool("git_modified_files_since_origin_head", "Names of the files changed since the base branch", {
            git(repoPath, "diff", "--name-only", "$branch...HEAD")
        })

    class GitLastCommitsTool(repoPath: Path, branch: String) :
        NoArgsTool("git_last_commits", "One-line log of the commits since the base branch", {
            // The two-dot range lists the commits reachable from HEAD but not from the branch.
            git(repoPath, "log", "--oneline", "$branch..HEAD")
        })

    // git's error text goes back to the model as the answer, so that it can tell what went wrong.
    private fun git(repoPath: Path, vararg args: String): String {
        val process = ProcessBuilder("git", *args).directory(repoPath.toFile()).redirectErrorStream(true).start()
        // All output is read before waitFor, so a full pipe cannot stall git. The exit code is not
        // checked, so a failure shows only in the text.
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }
}
