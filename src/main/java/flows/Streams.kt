/*
 * Short names for the untyped flow and collector types used throughout.
 */
package flows

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

typealias Stream = Flow<Any?>

typealias Collector = FlowCollector<Any?>
