/*
 * Tests PSE in the browser. build mounts a PSE over two fixed outcomes into a new div appended to
 * the document body. The tests then read the data and layout.shapes that plotly.js leaves on the
 * plot element, and fake clicks by emitting plotly_click with a [row, column] pointNumber. The
 * grid, bin-index and label helpers are also checked on their own. Containers are never removed,
 * so each build adds to the page.
 */
package dalsanex.pse

import com.raquo.laminar.api.L.{all as _, *}
import dalsanex.pse.DataPSE.*
import org.scalajs.dom
import scala.scalajs.js

class PSESuite extends munit.FunSuite:
  /**
   * Three bounds make two bins per output. first (all values 0.5) falls in bin 0 on every axis,
   * while second falls in bin 1 for x and z.
   */
  val bounds = Seq(0.0, 1.0, 2.0)
  val first = Outcome(Seq(), Seq(0.5, 0.5, 0.5))
  val second = Outcome(Seq(), Seq(1.5, 0.5, 1.5))
  def structure(outputs: Int) = OutcomeStructure(Seq(), Seq("x", "y", "z", "w").take(outputs).map(OutputStructure(_, bounds)))

  def build(outputs: Int, clicked: Outcome => Unit = _ => ()) =
    val pse = PSE.build(PSEBuilder(Seq(first, second), structure(outputs),
      o => div(o.fold("none")(_.outputs.mkString(" "))), onCellClick = clicked, hoverInfo = true))
    val container = dom.document.createElement("div")
    dom.document.body.appendChild(container)
    render(container, div(pse.plotDiv, pse.dynamicIODiv))
    pse

  def plot(element: dom.Element) = element.asInstanceOf[js.Dynamic]
  def click(element: dom.Element, row: Int, column: Int) =
    // Row 0, column 1 is y bin 0 and x bin 1, the cell holding second.
    plot(element).emit("plotly_click", js.Dynamic.literal(points = js.Array(js.Dynamic.literal(pointNumber = js.Array(row, column)))))
  def shapes(element: dom.Element) = plot(element).layout.shapes.asInstanceOf[js.Array[js.Dynamic]]

  test("two outputs: filled cells, border, hover text, and a click that highlights and reports") {
    var clicked: Option[Outcome] = None
    val pse = build(2, o => clicked = Some(o))
    val data = plot(pse.plotDiv.ref).data.asInstanceOf[js.Array[js.Dynamic]](0)
    // Row 0 holds 1.0 in columns 0 and 1, because first and second both have y 0.5. Every other
    // cell is 0.0.
    assertEquals(data.z.asInstanceOf[js.Array[js.Array[Double]]].map(_.toSeq).toSeq, Seq(Seq(1.0, 1.0, 0.0), Seq.fill(3)(0.0), Seq.fill(3)(0.0)))
    assert(data.hovertemplate.asInstanceOf[String].contains("x: %{x}"))
    // Before any click there is only the border shape. The click adds a highlight whose x0 of 0.5
    // is column 1 minus half a cell.
    assertEquals(shapes(pse.plotDiv.ref).length, 1)
    assertEquals(pse.dynamicIODiv.ref.textContent, "none")
    click(pse.plotDiv.ref, 0, 1)
    assertEquals(clicked, Some(second))
    assertEquals(pse.dynamicIODiv.ref.textContent, "1.5 0.5 1.5")
    assertEquals(shapes(pse.plotDiv.ref)(1).x0.asInstanceOf[Double], 0.5)
  }

  test("three outputs: a labelled slice per z bin, one highlight at a time") {
    var clicked: Option[Outcome] = None
    val pse = build(3, o => clicked = Some(o))
    val slices = pse.plotDiv.ref.children.toSeq
    // first's z of 0.5 puts it in slice 0 and second's z of 1.5 puts it in slice 1, and each slice
    // is labelled with its z range.
    assertEquals(slices.map(_.firstChild.textContent), Seq("0 - 1", "1 - 2"))
    click(slices(0), 0, 0)
    assertEquals(clicked, Some(first))
    click(slices(1), 0, 1)
    assertEquals(clicked, Some(second))
    // Clicking slice 1 removes the highlight from slice 0, leaving only its border, while slice 1
    // has its border plus the highlight.
    assertEquals(slices.map(shapes(_).length), Seq(1, 2))
    assertEquals(pse.dynamicIODiv.ref.textContent, "1.5 0.5 1.5")
  }

  test("three outputs hand on hover text") {
    val slices = build(3).plotDiv.ref.children.toSeq
    assert(slices.forall(s => !js.isUndefined(plot(s).data.asInstanceOf[js.Array[js.Dynamic]](0).hovertemplate)))
  }

  test("four outputs raise a MatchError") {
    intercept[MatchError](build(4))
  }

  test("outcomes are binned at grid(y)(x), later ones replace earlier ones, past the last bound in the last cell") {
    val later = Outcome(Seq(), Seq(1.7, 0.2))
    val outside = Outcome(Seq(), Seq(5.0, 1.5))
    // later (1.7, 0.2) lands at row 0, column 1 and replaces second there. outside has x 5.0, past
    // the last bound, so it goes into column 1, and its y of 1.5 puts it in row 1. The unfilled
    // cell stays emptyOutcome.
    val grid = PSE.fill2DGrid(Seq(first, second, later, outside), structure(2).outputs, 2, 2)
    assertEquals(grid.map(_.toSeq).toSeq, Seq(Seq(first, later), Seq(emptyOutcome, outside)))
  }

  test("a value on a bound falls in the cell above it, one below the first bound in the first cell") {
    // -1.0 maps to 0, 0.0 and 1.0 map to their own bins 0 and 1, and 2.0, the last bound, stays in
    // bin 1.
    assertEquals(Seq(-1.0, 0.0, 1.0, 2.0).map(PSE.safeIndex(bounds, _, bounds.size - 1)), Seq(0, 0, 1, 1))
  }

  test("N bounds give N-1 labels") {
    assertEquals(PSE.boundLabels(Seq(0, 0.5, 1)), Seq("0 - 0.5", "0.5 - 1"))
    assertEquals(PSE.boundLabels(Seq(1)), Seq())
    assertEquals(PSE.boundLabels(Seq()), Seq())
  }

  test("both bounds of a label are formatted alike") {
    // 1/3 is shown as 0.333333 while 0 stays 0, and both sides of a label follow the same rule.
    assertEquals(PSE.boundLabels(Seq(0, 1.0 / 3, 2.0 / 3)), Seq("0 - 0.333333", "0.333333 - 0.666667"))
  }
