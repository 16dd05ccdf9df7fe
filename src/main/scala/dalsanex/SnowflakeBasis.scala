/*
 * Builds unit-radius basis vectors in the plane by turning polar pairs (radius, angle in degrees)
 * into Cartesian pairs, with helpers that convert in both directions. Each basis vector goes
 * through cartesianFromPolar, so every one has two components.
 */
package dalsanex

import Vectors._

/** 
 * The class of bases in "snowflake position", which always contains a vector of length one.
 */
class SnowflakeBasis (dimension : Int) extends Basis {
    override val size = dimension
    import SnowflakeBasis._
    /**
     * Index i gets angle 360*i/dimension; for dimension 3, i = 1 gives 120 degrees, about (-0.5,
     * 0.866).
     */
    override def basisVector(i: Int): Vector =
        // With two vectors the angles are 0 and 90 degrees, not 0 and 180, and only indices 0 and
        // 1 match.
        if (dimension == 2)
            i match {
                case 0 => cartesianFromPolar(Seq(1,0)) 
                case 1 => cartesianFromPolar(Seq(1,90))
            }
        else 
            // The angle is computed in Double, so the vectors stay evenly spaced for any dimension.
            cartesianFromPolar(Seq(1, 360.0 * i / dimension))
}

object SnowflakeBasis {

    class PolarVector (vector: Vector) extends Vector {
        val radius = vector(0)
        val angle = vector(1)
        override def apply (i: Int) = vector(i)
        override def length = vector.length
        override def iterator = vector.iterator
    }

    def polarFromCartesian (vector : Vector) = {
        val radius = vector.norm 
        val x = vector(0)
        val y = vector(1)
        // atan2 gives degrees in (-180, 180], so (0, -1) yields -90, not 270.
        val angle = math.atan2(y, x).toDegrees
        new PolarVector(Seq(radius, angle))
    }

    class CartesianVector (vector: Vector) extends Vector {
        val x = vector(0)
        val y = vector(1)
        override def apply (i: Int) = vector(i)
        override def length = vector.length
        override def iterator = vector.iterator
    }

    def cartesianFromPolar (vector: Vector) = {
        val radius = vector(0) 
        // Angles are stored in degrees and converted here before cos and sin.
        val theta = vector(1).toRadians
        val x = radius * math.cos(theta)
        val y = radius * math.sin(theta)
        new CartesianVector(Seq(x, y))
    }
}
