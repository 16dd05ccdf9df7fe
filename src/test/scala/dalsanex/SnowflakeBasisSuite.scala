/*
 * Checks SnowflakeBasis by converting its basis vectors back to polar angles. Two vectors sit at 0
 * and 90 degrees, three at 0, 120 and -120, and seven are spaced 360/7 apart. Vectors have unit
 * length, an index past the size raises MatchError, and (-1, -1) converts to radius √2 at -135
 * degrees and back again.
 */
package dalsanex

import SnowflakeBasis._

class SnowflakeBasisSuite extends munit.FunSuite {

    /**
     * Angles past 180 come back negative, so the third of three vectors reads -120 rather than
     * 240.
     */
    def angles(basis: SnowflakeBasis) = (0 until basis.size).map(i => polarFromCartesian(basis.basisVector(i)).angle)

    test("basis vectors are unit vectors, at 0 and 90 degrees for two, evenly spaced otherwise") {
        assertEquals(SnowflakeBasis(2).size, 2)
        assertEquals(angles(SnowflakeBasis(2)).map(math.round), Seq(0L, 90L))
        assertEquals(angles(SnowflakeBasis(3)).map(math.round), Seq(0L, 120L, -120L))
        assertEqualsDouble(SnowflakeBasis(3).basisVector(2).norm, 1, 1e-9)
        intercept[MatchError](SnowflakeBasis(2).basisVector(2))
    }

    test("angles stay evenly spaced for a dimension that does not divide 360") {
        assertEqualsDouble(angles(SnowflakeBasis(7))(1), 360.0 / 7, 1e-9)
    }

    test("polar and cartesian conversions outside the first quadrant") {
        val polar = polarFromCartesian(Seq(-1, -1))
        assertEqualsDouble(polar.radius, math.sqrt(2), 1e-9)
        assertEqualsDouble(polar.angle, -135, 1e-9)
        val back = cartesianFromPolar(polar)
        assertEqualsDouble(back.x, -1, 1e-9)
        assertEqualsDouble(back.y, -1, 1e-9)
    }
}
