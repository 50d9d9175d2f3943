/*
 * A task id, a tag name and the shared logger named tasks.
 */
package tasks

import java.util.logging.Logger

class Task(val id: String)

class Tag(val name: String)

object TaskLog {
    val logger: Logger = Logger.getLogger("tasks")
}
