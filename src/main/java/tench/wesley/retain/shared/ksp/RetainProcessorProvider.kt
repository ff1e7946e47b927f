package tench.wesley.retain.shared.ksp

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * Shared provider that builds a processor of type T for each compilation from the given factory.
 */
class RetainProcessorProvider<T : SymbolProcessor>(
    private val factory: (SymbolProcessorEnvironment) -> T
) : SymbolProcessorProvider {

    /**
     * Returns T, not SymbolProcessor, so callers keep the concrete processor type; each call
     * builds a new one.
     */
    override fun create(environment: SymbolProcessorEnvironment): T {
        return factory(environment)
    }

}
