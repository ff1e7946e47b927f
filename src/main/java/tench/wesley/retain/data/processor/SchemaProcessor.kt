/*
 * For every class carrying RetainSchema, generates a Kotlin source file holding a singleton object
 * named after the class plus "Schema" that implements Schema for that class. process collects the
 * annotated class declarations, opens one output file per class through the KSP code generator and
 * writes into it the FileSpec that construct builds. construct reads the annotation's values to
 * fill in the object's cache, scope, name, serializer and create members.
 */
package tench.wesley.retain.data.processor

import com.google.devtools.ksp.getAnnotationsByType
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import kotlinx.serialization.Serializable
import org.springframework.stereotype.Component
import tench.wesley.retain.data.annotation.RetainSchema
import tench.wesley.retain.data.schema.Schema
import java.io.OutputStreamWriter

class SchemaProcessor(private val environment: SymbolProcessorEnvironment) : SymbolProcessor {

    /**
     * Runs in each KSP round. Every class carrying the annotation in that round gets its own
     * generated file, and symbols that are not class declarations are dropped by the type filter.
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {

        val annotation = RetainSchema::class.qualifiedName!!

        // Dependencies.ALL_FILES declares each output as depending on every source file, so any
        // input change makes the generated schemas stale.
        resolver.getSymbolsWithAnnotation(annotation)
            .also { out ->
                out
                    .filterIsInstance<KSClassDeclaration>()
                    .distinct()
                    .forEach { declaration ->

                        environment
                            .codeGenerator
                            .createNewFile(
                                Dependencies.ALL_FILES,
                                declaration.packageName.asString(),
                                "${declaration.simpleName.asString()}Schema"
                            )
                            .let { stream ->
                                OutputStreamWriter(stream, Charsets.UTF_8).use { writer ->
                                    construct(declaration)
                                        ?.writeTo(writer)
                                }
                            }
                    }
            }

        // Returning an empty list defers no symbols to a later round.
        return emptyList()
    }

    private fun construct(declaration: KSClassDeclaration): FileSpec? {

        // The annotation's values are read through getAnnotationsByType. A declaration without the
        // annotation yields no FileSpec.
        val annotation = declaration
            .getAnnotationsByType(RetainSchema::class)
            .firstOrNull()
            ?: return null

        val packageName = declaration.packageName.asString()
        val className = declaration.simpleName.asString()
        val schemaName = "${className}Schema"

        val classType = ClassName(packageName, className)
        val serializerFunction = ClassName("kotlinx.serialization", "serializer")
        val json = ClassName("kotlinx.serialization.json", "Json")
        val schemaInterface = ClassName("tench.wesley.retain.data.schema", "Schema")
        // Types are named by package and simple name so KotlinPoet can emit the matching imports
        // in the generated file.
        val classSerializer = ClassName("kotlinx.serialization", "KSerializer")
            .parameterizedBy(classType)

        val cacheStrategy = PropertySpec

            .builder("cache", Schema.Cache::class)
            .apply {

                // For example, active = true with eager = false gives the initializer
                // Schema.Cache.Active(eager = false). When active = false, eager is ignored.
                if (annotation.active) {
                    initializer("Schema.Cache.Active(eager = ${annotation.eager})")
                } else {
                    initializer("Schema.Cache.Standard")
                }

            }
            .addModifiers(KModifier.OVERRIDE)
            .build()

        val scopeStrategy = PropertySpec

            .builder("scope", Schema.Scope::class)
            .addModifiers(KModifier.OVERRIDE)
            .apply {

                // A sectioned schema without listed sections covers every section
                initializer(
                    when {

                        annotation.sectioned && annotation.sections.isEmpty() ->
                            "Schema.Scope.Sectioned.All"

                        // Each section is quoted as a string literal, so sections ["a", "b"] give
                        // Schema.Scope.Sectioned.Include.of("a", "b"). A schema that is not
                        // sectioned also gets Sectioned.All.
                        annotation.sectioned ->
                            "Schema.Scope.Sectioned.Include.of(${annotation.sections.joinToString(", ") { "\"${it}\"" }})"

                        else ->
                            "Schema.Scope.Sectioned.All"

                    }
                )

            }
            .build()

        // The generated factory calls the annotated class's constructor with a named argument id,
        // so that class must accept a String parameter called id.
        val createFunction = FunSpec

            .builder("create")
            .addParameter("id", String::class)
            .returns(classType)
            .addStatement("return $className(id = id)")
            .addModifiers(KModifier.OVERRIDE)
            .build()

        // The annotation's name is inserted verbatim between double quotes as a string literal.
        val nameProperty = PropertySpec

            .builder("name", String::class)
            .initializer("\"${annotation.name}\"")
            .addModifiers(KModifier.OVERRIDE)
            .build()

        // On first access, the serializer is resolved lazily from the default Json instance's
        // serializersModule. The %T placeholders let KotlinPoet import Json and serializer.
        val serializerProperty = PropertySpec

            .builder("serializer", classSerializer)
            .delegate(
                format = "lazy { %T.serializersModule.%T<$className>() }",
                json, serializerFunction
            )
            .addModifiers(KModifier.OVERRIDE)
            .build()

        // The generated object is annotated with Spring's Component and with Serializable.
        val schemaObject = TypeSpec

            .objectBuilder(schemaName)
            .addSuperinterfaces(
                listOf(
                    schemaInterface
                        .parameterizedBy(classType)
                )
            )
            .addProperty(cacheStrategy)
            .addProperty(scopeStrategy)
            .addProperty(serializerProperty)
            .addProperty(nameProperty)
            .addFunction(createFunction)
            .addAnnotation(Component::class)
            .addAnnotation(Serializable::class)
            .build()

        // The output file takes the object's name and the annotated class's package.
        return FileSpec

            .builder(packageName, schemaName)
            .addType(schemaObject)
            .build()
    }

}
