package net.prilevex.eagleeye.mybikesetup.model.adapter.model

import net.prilevex.eagleeye.mybikesetup.data.ToDo

class ToDoModel(todo: ToDo) {
    var todo: ToDo = todo
    var checked: Boolean = false
    var editMode: Boolean = false
    var text: String = todo.text
}
