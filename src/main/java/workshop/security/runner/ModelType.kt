/*
 * Lists the models that can be selected, each constant wrapping one Koog model definition from
 * Anthropic or OpenAI.
 */
package workshop.security.runner

import ai.koog.prompt.executor.clients.anthropic.AnthropicModels
import ai.koog.prompt.executor.clients.openai.OpenAIModels
import ai.koog.prompt.llm.LLModel

enum class ModelType(val model: LLModel) {
    SONNET_3_7(AnthropicModels.Sonnet_3_7),
    SONNET_4(AnthropicModels.Sonnet_4),
    GPT_4_MINI(OpenAIModels.CostOptimized.GPT4_1Mini),
    GPT_4(OpenAIModels.Chat.GPT4_1),
}
