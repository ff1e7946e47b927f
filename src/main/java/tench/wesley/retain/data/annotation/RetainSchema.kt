package tench.wesley.retain.data.annotation

/**
 * Marks a class for SchemaProcessor, which writes a "<Class>Schema" object for it.
 */
annotation class RetainSchema(
    val name: String,
    val active: Boolean = false,
    val eager: Boolean = false,
    val sectioned: Boolean = false,
    val sections: Array<String> = []
)
