/*
 * Declares three serializable classes marked with RetainSchema under differing cache and section
 * settings. It then scans this package with Spring and, for each Schema bean found, builds a value
 * from the id, prints the schema's settings and round-trips the value through JSON.
 */
package example

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import tench.wesley.retain.data.annotation.RetainSchema
import tench.wesley.retain.data.schema.Schema

@Serializable
@RetainSchema(name = "users", active = true, eager = true)
data class User(val id: String)

@Serializable
@RetainSchema(name = "orders", sectioned = true, sections = ["open", "closed"])
data class Order(val id: String)

@Serializable
@RetainSchema(name = "notes")
data class Note(val id: String)

fun main(args: Array<String>) {

    /**
     * With no argument given, every schema builds its value from the id "42".
     */
    val id = args.firstOrNull() ?: "42"

    // The generated schemas are Spring components, so a scan of this package finds them all.
    AnnotationConfigApplicationContext("example")
        .getBeansOfType(Schema::class.java)
        .values
        .forEach {
            // Erasure hides each bean's type argument, so this cast lets one loop pair any
            // schema's serializer with the value it creates.
            @Suppress("UNCHECKED_CAST")
            val schema = it as Schema<Any>
            val json = Json.encodeToString(schema.serializer, schema.create(id))
            println("${schema.name}: cache=${schema.cache} scope=${schema.scope}")
            println("  encoded $json, decoded ${Json.decodeFromString(schema.serializer, json)}")
        }
}
