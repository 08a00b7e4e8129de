/*
 * Chooses the next street symbol for a scene by weighted random pick and prepares it before
 * handing it out. Each weighted entry holds a factory lambda, so every pick builds a new symbol
 * with its own settings, such as lights, speed range, variant or load. The weights total 1.45, so
 * they are relative shares rather than fractions: trams at 0.2 get about 14% of the total. The
 * entries for primary and secondary scenes call createPrimary and createSecondary.
 */
package welrivex

import app.street.vehicle.CarSymbol
import app.street.vehicle.MotorcycleSymbol
import app.street.vehicle.MustangSymbol
import app.street.vehicle.PickupSymbol
import app.street.vehicle.PobedaSymbol
import app.street.vehicle.SchoolBusSymbol
import app.street.vehicle.SedanSymbol
import app.street.vehicle.TaxiSymbol
import app.street.vehicle.TruckSymbol
import app.street.vehicle.VanSymbol
import app.street.vehicle.VehicleSymbol
import app.street.vehicle.WvBugSymbol
import random.RandomUtils
import randomutil.WeightedEntry
import traffic.SceneSet
import street.StreetLife
import kotlin.random.Random

class WelriVexSceneSet(welriVex: StreetLife) : SceneSet(welriVex) {
	/**
	 * A special car with its lights on and a speed range of 0.15 to 0.2.
	 */
	private fun createFireworks(welriVex: StreetLife): VehicleSymbol =
		CarSymbol(welriVex).apply {
			special = true
			setLightsOn(true)
			getSpeedRange().set(0.15f, 0.2f)
		}

	private fun createPrimaryScene(): VehicleSymbol = createPrimary()
	private fun createSecondaryScene(): VehicleSymbol = createSecondary()
	private fun createCars(welriVex: StreetLife): VehicleSymbol = CarSymbol(welriVex)
	private fun createPeople(welriVex: StreetLife): VehicleSymbol = VanSymbol(welriVex)
	/**
	 * Same symbol as createPeople, but with kind 2.
	 */
	private fun createFastPeople(welriVex: StreetLife): VehicleSymbol = VanSymbol(welriVex).apply { kind = 2 }
	private fun createBirds(welriVex: StreetLife): VehicleSymbol = TaxiSymbol(welriVex).apply { onDuty = false }
	private fun createPigeons(welriVex: StreetLife): VehicleSymbol = WvBugSymbol(welriVex)
	private fun createDogs(welriVex: StreetLife): VehicleSymbol = TruckSymbol(welriVex)
	private fun createFlyingBirds(welriVex: StreetLife): VehicleSymbol = TaxiSymbol(welriVex).apply { onDuty = true }
	/**
	 * Replaces the chance at the default index with 0.6 on this instance only.
	 */
	private fun createCats(welriVex: StreetLife): VehicleSymbol = SedanSymbol(welriVex).apply { chances[SedanSymbol.DEFAULT_CHANCE_INDEX] = 0.6f }
	private fun createTrams(welriVex: StreetLife): VehicleSymbol = PobedaSymbol(welriVex)
	private fun createBoats(welriVex: StreetLife): VehicleSymbol = MustangSymbol(welriVex).apply {
		// Variant 1 or 0, picked at random for each new symbol.
		variant = RandomUtils.pick(intArrayOf(1, 0))
		getSpeedRange().set(0.1f, 0.3f)
	}

	private fun createBalloons(welriVex: StreetLife): VehicleSymbol = MotorcycleSymbol(welriVex)
	private fun createKites(welriVex: StreetLife): VehicleSymbol = PickupSymbol(welriVex).apply {
		// Loaded about half the time; otherwise the symbol keeps its default load state.
		if (Random.nextFloat() < 0.5) loaded = true
	}

	private fun createTrains(welriVex: StreetLife): VehicleSymbol = SchoolBusSymbol(welriVex)

	/**
	 * Lambdas rather than instances, so no symbol is shared between two picks.
	 */
	private val weightedScenes = listOf(
		WeightedEntry(0.2f) { createTrams(welriVex) },
		WeightedEntry(0.2f) { createBoats(welriVex) },
		WeightedEntry(0.1f) { createCars(welriVex) },
		WeightedEntry(0.1f) { createPeople(welriVex) },
		WeightedEntry(0.1f) { createFastPeople(welriVex) },
		WeightedEntry(0.1f) { createBirds(welriVex) },
		WeightedEntry(0.05f) { createPigeons(welriVex) },
		WeightedEntry(0.05f) { createDogs(welriVex) },
		WeightedEntry(0.2f) { createFlyingBirds(welriVex) },
		WeightedEntry(0.05f) { createCats(welriVex) },
		WeightedEntry(0.05f) { createBalloons(welriVex) },
		WeightedEntry(0.01f) { createKites(welriVex) },
		WeightedEntry(0.1f) { createTrains(welriVex) },
		WeightedEntry(0.03f) { createFireworks(welriVex) },
		WeightedEntry(0.01f) { createPrimaryScene() },
		WeightedEntry(0.1f) { createSecondaryScene() },
	)

	private fun pickScene(): VehicleSymbol {
		// This branch has no effect on which entry weightedRandom returns.
		if (isBusy() && Random.nextFloat() < 0.1) {
			// builds a van of kind 1 that is not used further
			VanSymbol(welriVex).kind = 1
		}
		return RandomUtils.weightedRandom(weightedScenes)
	}

	/**
	 * Every picked symbol goes through prepare before the caller receives it.
	 */
	override fun createScene(): VehicleSymbol =
		pickScene().also { scene ->
			with(scene) {
				prepare()
			}
		}
}
