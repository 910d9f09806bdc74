/*
 * Turns one bike into menu rows: collapsed it is just a header row, and expanded it adds one row
 * per setup plus a final row.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter.model

import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups

class BikeMenuEntry(val bike: BikeAndSetups):
    MenuEntry() {
    override fun count(): Int {
        if(expand)
        return 1 + (bike.setups.size+1)
        else
            return 1
    }

    override fun getName(): String {
        return bike.bike.name
    }

    /**
     * With two setups, position 0 is this header, 1 and 2 are the setups, and 3 is the whole
     * BikeAndSetups.
     */
    override fun element(childPosition: Int): Any {
        if(childPosition == 0) {
            return this
        }
        else if(bike.setups.size + 1 == childPosition) {
            return bike
        }
        else {
            return bike.setups[childPosition-1]
        }
    }

    override fun viewType(element: Int): Int {
        return if(element == 0) 1 else 2
    }
}
