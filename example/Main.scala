/*
 * Renders a demo page with two PSE heatmaps built from four fixed three-value outcomes, one
 * plotting two outputs and one plotting all three, each showing the clicked outcome. Below them is
 * one line per basis vector of a three-vector SnowflakeBasis, giving its coordinates and polar
 * angle.
 */
package example

import com.raquo.laminar.api.L.*
import dalsanex.SnowflakeBasis
import dalsanex.pse.{PSE, PSEBuilder}
import dalsanex.pse.DataPSE.*
import org.scalajs.dom

object Main:
  def main(args: Array[String]): Unit =
    val outcomes = Seq(Seq(0.5, 0.5, 0.5), Seq(1.5, 0.5, 1.5), Seq(2.5, 1.5, 0.5), Seq(0.5, 2.5, 1.5)).map(Outcome(Seq(), _))
    def plot(outputs: String*) =
      // The bounds 0 to 3 give three bins per output, so each of the four outcomes lands in its
      // own cell.
      val pse = PSE.build(PSEBuilder(outcomes, OutcomeStructure(Seq(), outputs.map(OutputStructure(_, Seq(0, 1, 2, 3)))),
        _.fold(div("Click a filled cell"))(o => div(s"Outputs: ${o.outputs.mkString(", ")}"))))
      div(pse.plotDiv, pse.dynamicIODiv)
    val basis = SnowflakeBasis(3)
    render(dom.document.body, div(
      plot("x", "y"),
      plot("x", "y", "z"),
      (0 until basis.size).map(basis.basisVector).map(v =>
        p(f"(${v(0)}%.3f, ${v(1)}%.3f) at ${SnowflakeBasis.polarFromCartesian(v).angle}%.0f degrees"))
    ))
