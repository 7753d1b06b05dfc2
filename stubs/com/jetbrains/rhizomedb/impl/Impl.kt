// Stands in for the absent platform package com.jetbrains.rhizomedb.impl: entity id allocation and
// the entity type provider interface (types work without registration here).
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import java.util.concurrent.atomic.AtomicLong

object EidGen {
  private val counter = AtomicLong()

  fun freshEID(partition: Int): EID = (partition.toLong() shl 40) or counter.incrementAndGet()
}

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType>
}
