package org.jetbrains.agents.workshop.security

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

/** A repository with a branch `base`, then a commit after it that adds App.kt with [code]. */
fun repoWithChange(code: String): Path = Files.createTempDirectory("repo").also { dir ->
    dir.resolve("App.kt").writeText(code)
    val script = "git init -q && git config user.name t && git config user.email t@t && git commit -q --allow-empty -m init" +
        " && git branch base && git add . && git commit -q -m 'add app'"
    check(ProcessBuilder("sh", "-c", script).directory(dir.toFile()).start().waitFor() == 0)
}
