package net.prilevex.eagleeye.mybikesetup.data

data class BikeAndSetups(
    var bike: Bike
) {

    var setups: List<Setup> = mutableListOf()
    var todos: List<ToDo> = mutableListOf()
}
