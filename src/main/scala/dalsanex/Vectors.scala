/*
 * Lets any numeric Seq be used as a Vector of Doubles with a Euclidean norm, through an implicit
 * conversion.
 */
package dalsanex

import scala.language.implicitConversions

object Vectors {

    trait Vector extends Seq[Double] {
        /**
         * For example, Seq(3, 4).norm is 5.0.
         */
        def norm = math.sqrt(map(x => x * x).sum)
    }

    implicit def seqToVector[T](numbers: Seq[T])(implicit numeric: Numeric[T]): Vector = new Vector {
        // Values are converted to Double once, when the Seq is wrapped.
        private val values = numbers.map(numeric.toDouble)
        override def apply (i: Int) = values(i)
        override def length = values.length
        override def iterator = values.iterator
    }
}

trait Basis {
    def size: Int
    def basisVector(i: Int): Vectors.Vector
}
