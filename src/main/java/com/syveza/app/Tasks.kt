package com.syveza.app

/** One kind of wake task that a chain can hold. */
data class TaskDef(val id: String, val label: String, val emo: String, val desc: String)

val TASKS = listOf(
    TaskDef("speak", "Speak", "🗣", "Say your why out loud"),
    TaskDef("math", "Math", "🧮", "Three sums in a row"),
    TaskDef("qr", "Scan QR", "📷", "Scan the code by the kettle"),
    TaskDef("steps", "Walk", "🚶", "Take real steps"),
    TaskDef("shake", "Shake", "📳", "Shake the phone hard"),
    TaskDef("type", "Type", "⌨", "Type your why word for word"),
)

/** Unknown ids read as a task of their own name, so an old chain still shows. */
fun taskOf(id: String): TaskDef = TASKS.firstOrNull { it.id == id } ?: TaskDef(id, id, "•", "")
