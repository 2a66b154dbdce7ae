// Stand-in for the Grazie client library's AuthType, which no registry here serves.
package ai.grazie.model.cloud

enum class AuthType { User, Service, Application }
