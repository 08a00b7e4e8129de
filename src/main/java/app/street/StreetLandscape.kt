/*
 * Assembles the street scene in the constructor. It adds a barrel sprite and then ten building
 * landscapes in a fixed order, all at distance 170. Each building is activated right after it is
 * added. The buildings are held as fields, mostly readable from outside but only assignable here.
 */
package app.street

import app.landscape.download.LandscapeComponent
import parts.SpritePart
import street.Street
import street.StreetLife as WelriVex

class StreetLandscape(private val welriVex: WelriVex, private val street: Street): LandscapeComponent() {
    /**
     * Public getters with private setters let other code reach a house, and its door, without
     * replacing it.
     */
    var house1: House1Landscape
        private set
    var house2: House2Landscape
        private set
    var house3: House3Landscape
        private set
    var terminal: TerminalLandscape
        private set
    var house4: House4Landscape
        private set
    var house5: House5Landscape
        private set
    /**
     * house6 and tower are the only buildings kept fully private.
     */
    private var house6: House6Landscape
    private var tower: TowerLandscape
    var house7: House7Landscape
        private set
    var house8: House8Landscape
        private set

    /**
     * The barrel is added first, ahead of all ten buildings. Each building follows the same
     * sequence: construct with name and distance 170, then addPart, then setActive(true).
     */
    init {
        val barrel = SpritePart("barrel", 170f)
        addPart(barrel)

        house1 = House1Landscape("house1", 170f)
        addPart(house1)
        house1.setActive(true)
        house2 = House2Landscape("house2", 170f)
        addPart(house2)
        house2.setActive(true)
        house3 = House3Landscape("house3", 170f)
        addPart(house3)
        house3.setActive(true)
        terminal = TerminalLandscape("terminal", 170f)
        addPart(terminal)
        terminal.setActive(true)
        house4 = House4Landscape("house4", 170f)
        addPart(house4)
        house4.setActive(true)
        house5 = House5Landscape("house5", 170f)
        addPart(house5)
        house5.setActive(true)
        house6 = House6Landscape("house6", 170f)
        addPart(house6)
        house6.setActive(true)
        tower = TowerLandscape("tower", 170f)
        addPart(tower)
        tower.setActive(true)
        house7 = House7Landscape("house7", 170f)
        addPart(house7)
        house7.setActive(true)
        house8 = House8Landscape("house8", 170f)
        addPart(house8)
        house8.setActive(true)
    }

     companion object {
    }
}
