package app.location

import kotlin.math.PI
import kotlin.math.cos

/**
 * Equinox instants, from Meeus' mean equinox series with its periodic terms (good to a minute
 * between 1000 and 3000).
 */
object SeasonTable {
    private val terms = doubleArrayOf(
        485.0, 324.96, 1934.136, 203.0, 337.23, 32964.467, 199.0, 342.08, 20.186, 182.0, 27.85, 445267.112,
        156.0, 73.14, 45036.886, 136.0, 171.52, 22518.443, 77.0, 222.54, 65928.934, 74.0, 296.72, 3034.906,
        70.0, 243.58, 9037.513, 58.0, 119.81, 33718.147, 52.0, 297.17, 150.678, 50.0, 21.02, 2281.226,
        45.0, 247.54, 29929.562, 44.0, 325.15, 31555.956, 29.0, 60.93, 4443.417, 18.0, 155.12, 67555.328,
        17.0, 288.79, 4562.452, 16.0, 198.04, 62894.029, 14.0, 199.76, 31436.921, 12.0, 95.39, 14577.848,
        12.0, 287.11, 31931.756, 12.0, 320.81, 34777.259, 9.0, 227.73, 1222.114, 8.0, 15.45, 16859.074
    )

    /** The March equinox of the year when vernal, else the September one, in epoch millis. */
    fun lookup(year: Int, vernal: Boolean): Long {
        val y = (year - 2000) / 1000.0
        val jde0 = if (vernal) {
            2451623.80984 + 365242.37404 * y + 0.05169 * y * y - 0.00411 * y * y * y - 0.00057 * y * y * y * y
        } else {
            2451810.21715 + 365242.01767 * y - 0.11575 * y * y + 0.00337 * y * y * y + 0.00078 * y * y * y * y
        }
        val t = (jde0 - 2451545.0) / 36525
        val w = (35999.373 * t - 2.47) * PI / 180
        val dl = 1 + 0.0334 * cos(w) + 0.0007 * cos(2 * w)
        var s = 0.0
        for (i in terms.indices step 3) {
            s += terms[i] * cos((terms[i + 1] + terms[i + 2] * t) * PI / 180)
        }
        val jde = jde0 + 0.00001 * s / dl
        return ((jde - 2440587.5) * 86400000.0).toLong()
    }
}
