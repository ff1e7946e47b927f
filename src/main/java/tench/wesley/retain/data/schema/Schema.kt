/*
 * Defines what a schema supplies: a name, a serializer, a factory from an id, and cache and scope
 * settings expressed as sealed variants, so a `when` over them can be exhaustive.
 */
package tench.wesley.retain.data.schema

import kotlinx.serialization.KSerializer

/**
 * What SchemaProcessor generates for each class annotated with RetainSchema.
 */
interface Schema<T> {

    val cache: Cache

    val scope: Scope

    val serializer: KSerializer<T>

    val name: String

    fun create(id: String): T

    sealed interface Cache {

        data class Active(val eager: Boolean) : Cache

        data object Standard : Cache

    }

    sealed interface Scope {

        sealed interface Sectioned : Scope {

            data object All : Sectioned

            data class Include(val sections: List<String>) : Sectioned {

                companion object {
                    /**
                     * Copies the varargs into a list, so of("open", "closed") equals
                     * Include(listOf("open", "closed")).
                     */
                    fun of(vararg sections: String): Include = Include(sections.toList())
                }

            }

        }

    }

}
