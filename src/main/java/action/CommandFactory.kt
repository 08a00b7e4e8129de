/*
 * Keeps a list of creator functions for each command class. create passes the same arguments to
 * each creator in registration order and returns the first command that doesn't throw, with the
 * requested id stamped as its type.
 */
package action

import kotlin.reflect.KClass

typealias CommandCreator = (args: Array<Any?>) -> Command

class CommandFactory {
    private val creators = mutableMapOf<KClass<*>, MutableList<CommandCreator>>()

    fun register(id: KClass<*>, creatorFunc: CommandCreator) {
        creators.getOrPut(id) { mutableListOf() }.add(creatorFunc)
    }

    fun create(id: KClass<*>, vararg args: Any?): Command {
        val list = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")

        for (it in list) {
            try {
                val command = it.invoke(arrayOf(*args))
                command.type = id
                return command
            } catch (e: Exception) {
            } catch (e: Error) {
            }
        }

        // Reached when every creator threw; none of their exceptions are kept.
        throw NoSuchElementException("Unregistered constructor for $id")
    }
}
