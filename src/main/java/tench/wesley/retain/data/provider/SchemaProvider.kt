/*
 * Registers the schema generator with KSP by handing SchemaProcessor's constructor to a
 * RetainProcessorProvider. Each create call is forwarded to that provider with the given
 * environment.
 */
package tench.wesley.retain.data.provider

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import tench.wesley.retain.data.processor.SchemaProcessor
import tench.wesley.retain.shared.ksp.RetainProcessorProvider

class SchemaProvider : SymbolProcessorProvider {
    private val delegate: RetainProcessorProvider<SchemaProcessor> = RetainProcessorProvider(::SchemaProcessor)

    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return delegate.create(environment)
    }

}
