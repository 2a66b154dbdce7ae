/*
 * Reads gateway settings from the environment on each access; a missing token throws, and a
 * missing environment gives production.
 */
package org.jetbrains.agents.workshop.base

object AgentsService {
    val grazieToken: String
        get() = System.getenv("GRAZIE_TOKEN") ?: error("Set the environment variable GRAZIE_TOKEN")

    val grazieEnvironment: String
        get() = System.getenv("GRAZIE_ENVIRONMENT") ?: "production"
}
