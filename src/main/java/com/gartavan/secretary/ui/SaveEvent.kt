package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event

// Returns the new row id when inserting, Unit when updating.
internal suspend fun saveEvent(base: Event?, event: Event): Any =
    if (base == null) Core.events.insert(event) else { Core.events.update(event); Unit }
