/*
 * Builds a Laminar view with Plotly heatmaps that show which cells of a sampled output space hold
 * an outcome. build reads the first two outputs of a PSEBuilder as X and Y axes, and if there is a
 * third it draws one heatmap per Z cell, side by side. safeIndex places each outcome in a cell
 * through indexedXY and fill2DGrid. grid2DData turns each filled grid into a two-colour heatmap
 * labelled by boundLabels. Clicking a cell outlines it in red, stores its outcome in a Var that
 * feeds the returned dynamicIODiv, and calls onCellClick.
 */
package dalsanex.pse

import com.raquo.laminar.api.L.{all as _, *, given}
import org.openmole.plotlyjs.*
import dalsanex.pse.DataPSE.{Outcome, OutcomeStructure, OutputStructure}
import org.openmole.plotlyjs.ShapeType.rect
import org.openmole.plotlyjs.PlotlyImplicits.*

import scala.scalajs.js.JSConverters.*
import scala.scalajs.js

/**
 * plotSize is the pixel width and height of each heatmap. cellColor is a hex colour without '#',
 * which grid2DData adds. onCellClick does nothing by default.
 */
case class PSEBuilder(
  outcomes: Seq[Outcome],
  outcomeStructure: OutcomeStructure,
  outcomeDisplayer: Option[Outcome] => HtmlElement,
  plotSize: Int = 200,
  cellColor: String = "70DDE1",
  onCellClick: Outcome => Unit = _ => (),
  hoverInfo: Boolean = false
)

/**
 * plotDiv holds the heatmaps. dynamicIODiv renders outcomeDisplayer for the selected outcome.
 */
case class PSE(plotDiv: HtmlElement, dynamicIODiv: HtmlElement, builder: PSEBuilder)

object PSE:
  /**
   * Grids are indexed by row (Y cell) first, then by column (X cell).
   */
  type Outcome2D = Array[Array[Outcome]]
  type Outcome3D = Array[Outcome2D]
  type Outcome4D = Array[Outcome3D]

  /**
   * Records which Z slice holds the red highlight, so clicking another slice can clear that
   * slice's plot.
   */
  case class CurrentSlice(id: Int, sDiv: HtmlElement)

  def grid2DData(outputStructureX: OutputStructure, outputStructureY: OutputStructure, xNbCells: Int, yNbCells: Int, outcomes: Seq[Outcome], cellColor: String, hoverInfo: Boolean = false): (Outcome2D, PlotDataBuilder) =
    val outcome2D = PSE.fill2DGrid(outcomes, Seq(outputStructureX, outputStructureY), xNbCells, yNbCells)
    val xName = outputStructureX.name
    val yName = outputStructureY.name
    val plotlyData0 =
      all.heatmap
        .x(boundLabels(outputStructureX.sampling).toJSArray)
        .y(boundLabels(outputStructureY.sampling).toJSArray)
        .z(outcome2D.map(_.map{ case DataPSE.EmptyOutcome => 0.0; case _ => 1.0 }).map(_.toJSArray).toJSArray)
        .zmid(0.5)
        .colorScale(js.Array(js.Array(0, "#fff"), js.Array(1, s"#$cellColor")))
        .showScale(false)

    // The empty extra tag drops Plotly's trace-name box, so hovering shows only the axis names and
    // their bound labels.
    val plotlyData = if (hoverInfo) plotlyData0.hovertemplate(s"<extra></extra>$xName: %{x}<br>$yName: %{y}") else plotlyData0.hoverinfo("none")
    (outcome2D, plotlyData)

  def build(builder: PSEBuilder): PSE =
    // Only 2 or 3 outputs are matched below, and outputs(1) needs at least two.
    val dimension = builder.outcomeStructure.outputs.size
    val outputsX = builder.outcomeStructure.outputs.head
    val outputsY = builder.outcomeStructure.outputs(1)

    val xNbCells = outputsX.sampling.size
    val yNbCells = outputsY.sampling.size

    // Shared by every click handler and by dynamicIODiv. It stays None until the first click.
    val currentInOut: Var[Option[Outcome]] = Var(None)
    val sh =
      // The border spans columns 0 to xNbCells - 2 and rows 0 to yNbCells - 2, the only indices
      // safeIndex yields.
      Shape
        .`type`(rect)
        .x0(-0.5).x1(xNbCells - 1.5)
        .y0(-0.5).y1(yNbCells - 1.5)
        .line(
          all.line.color(all.color.rgba(0, 0, 0, 0.3))
        )

    val plotDiv = div()

    // Hides Plotly's mode bar.
    val config = Config.displayModeBar(false)

    // pN0 is the row and pN1 the column, so x uses pN1. The relayout replaces all shapes with the
    // border plus this cell, which leaves one highlight per plot.
    def selectCurrentPosition(div: HtmlElement, layout: LayoutBuilder, outcome: Outcome, pN0: Int, pN1: Int) =
      currentInOut.set(Some(outcome))
      val currentShape =
        Shape
          .`type`(ShapeType.rect)
          .x0(pN1 - 0.5)
          .x1(pN1 + 0.5)
          .y0(pN0 - 0.5)
          .y1(pN0 + 0.5)
          .line(
            all.line.color(all.color.rgba(180, 0, 0, 1.0))
          )
          .fillcolor(all.color.rgba(180, 0, 0, 0.7))

      Plotly.relayout(div.ref, layout.shapes(js.Array(sh._result, currentShape)))

    dimension match
      case 2 =>
        val (outcome2D, data) = grid2DData(outputsX, outputsY, xNbCells, yNbCells, builder.outcomes, builder.cellColor, builder.hoverInfo)

        val layout =
          Layout
            .margin(Margin.r(0).l(0).t(0).b(0))
            .width(builder.plotSize)
            .height(builder.plotSize)
            .shapes(js.Array(sh))

        Plotly.newPlot(plotDiv.ref, js.Array(data), layout, config)


        // For a heatmap, Plotly's pointNumber is [row, column], which matches outcome2D's
        // row-then-column layout.
        plotDiv.ref.on(
          "plotly_click",
          (pointsData: PointsData) => {
            pointsData.points.map { o =>
              currentInOut.set(Some(outcome2D(o.pointNumber(0))(o.pointNumber(1))))

              val pN0 = o.pointNumber(0)
              val pN1 = o.pointNumber(1)

              val currentOutcome = outcome2D(pN0)(pN1)

              selectCurrentPosition(plotDiv, layout, currentOutcome, pN0, pN1)

              builder.onCellClick(currentOutcome)
            }
          }
        )
      case 3 =>
        val outputsZ = builder.outcomeStructure.outputs(2)
        val zNbCells = outputsZ.sampling.size

        val selectedSliceDiv: Var[Option[CurrentSlice]] = Var(None)

        // Each outcome is put in a Z slice by its third output, the same way X and Y are indexed.
        val indexForZ = safeIndex(outputsZ.sampling, _, zNbCells - 1)
        val indexedZ = builder.outcomes.map(o => indexForZ(o.outputs(2)))
        val outcomesByKey =
          builder.outcomes.zip(indexedZ).groupBy((_, k) => k).map{
            case (k, v) => k -> v.map(_._1)
          }

        // Gives each slice index from 0 to zNbCells - 2 an entry, so slices without outcomes still
        // get an empty plot. For example, with zNbCells = 4 and keys {0, 2}, key 1 is added with
        // no outcomes.
        val fullOutcomesByKey = outcomesByKey ++ (0 until zNbCells - 1).diff(outcomesByKey.keys.toSeq).map(_ -> Seq.empty)

        val grids2D =
          fullOutcomesByKey.map:
            case (i, x) => i -> grid2DData(outputsX, outputsY, xNbCells, yNbCells, x, builder.cellColor, builder.hoverInfo)

        // groupBy returns an unordered map, so sorting by key lines up data, outcome3D and zLabels
        // by slice index.
        val sorted = grids2D.toSeq.sortBy(_._1)

        val outcome3D = sorted.map(_._2._1)
        val data = sorted.map(_._2._2).map(_._result)

        val zLabels = boundLabels(outputsZ.sampling)

        val yAxis = Axis.showticklabels(false).ticks(TickType.none)
        val xAxis = Axis.showticklabels(false).ticks(TickType.none)
        // Tick labels are hidden on slices, and the Z bound label above each plot names the slice.
        val layout = Layout.xaxis(xAxis).yaxis(yAxis).margin(Margin.r(0).l(15).t(0).b(0)).width(builder.plotSize).height(builder.plotSize)

        plotDiv.amend(
          display.flex,
          flexDirection.row,
          nodeSeqToModifier(
            data.zipWithIndex.map((d, i) =>
              val p =
                div(
                  display.flex,
                  flexDirection.column,
                  alignItems.center,
                  width := builder.plotSize.toString,
                  height := builder.plotSize.toString,
                  zLabels(i)
                )

              Plotly.newPlot(p.ref, js.Array(d), layout.shapes(js.Array(sh._result)), config)

              p.ref.on(
                "plotly_click",
                (pointsData: PointsData) => {
                  // Reset the highlight of the previously selected slice
                  selectedSliceDiv.update {
                    // Clears the red cell on the previously selected slice only when it differs
                    // from this one, then records this slice as current.
                    csOpt =>
                      csOpt.foreach:
                        cs =>
                          if (cs.id != i) Plotly.relayout(cs.sDiv.ref, layout.shapes(js.Array(sh._result)))
                      Some(CurrentSlice(i, p))
                  }

                  pointsData.points.map { o =>
                    val pN0 = o.pointNumber(0)
                    val pN1 = o.pointNumber(1)

                    // Because of the sort, slice i's grid is outcome3D(i).
                    val currentOutcome = outcome3D(i)(pN0)(pN1)

                    selectCurrentPosition(p, layout, currentOutcome, pN0, pN1)

                    builder.onCellClick(currentOutcome)
                  }
                }
              )
              p
            )
          )
        )

    // currentInOut starts as None, so dynamicIODiv first shows outcomeDisplayer(None).
    PSE(plotDiv, div(
      child <-- currentInOut.signal.map(builder.outcomeDisplayer)
    ), builder)

  /**
   * N bounds give N-1 "lower - upper" labels. An empty or single-value sampling gives none. Both
   * bounds show up to six decimals.
   */
  def boundLabels(sampling: Seq[Double]) =
    // Fixing '.' as the separator keeps labels the same whatever the default locale is.
    val symb = new java.text.DecimalFormatSymbols()
    symb.setDecimalSeparator('.')
    val formatter = new java.text.DecimalFormat("#.######", symb)

    @annotation.tailrec
    def boundLabels0(sampling: Seq[Double], labels: Seq[String]): Seq[String] =
      // Each step pairs the head with the next bound. For example, [0, 0.5, 1] gives "0 - 0.5" and
      // then "0.5 - 1".
      if (sampling.size == 1) labels
      else boundLabels0(sampling.tail, labels :+ f"${formatter.format(sampling.head)} - ${formatter.format(sampling(1))}")

    // The guard is needed because boundLabels0 never stops on an empty sequence.
    if sampling.isEmpty then Seq()
    else boundLabels0(sampling, Seq())

  def fill2DGrid(outcomes: Seq[Outcome], outputStructures: Seq[OutputStructure], xNbCells: Int, yNbCells: Int): Outcome2D =
    @annotation.tailrec
    def fill2DGrid0(nonNullIndexes: Seq[(Outcome, (Int, Int))], grid: Outcome2D): Outcome2D =
      if nonNullIndexes.isEmpty then grid
      else
        val indice = nonNullIndexes.head
        // Stores the outcome at row y, column x. Array.updated returns a copy, and when two
        // outcomes share a cell the later one wins.
        fill2DGrid0(nonNullIndexes.tail, grid.updated(indice._2._2, grid(indice._2._2).updated(indice._2._1, indice._1)))

    val nonNullIndexes = indexedXY(outcomes, outputStructures)
    // The grid is yNbCells by xNbCells, but safeIndex yields at most N - 2, so the last row and
    // last column stay empty.
    fill2DGrid0(nonNullIndexes, Array.fill(yNbCells, xNbCells)(DataPSE.emptyOutcome))

  /**
   * Pairs each outcome with its (X cell, Y cell), taken from its first two outputs.
   */
  def indexedXY(outcomes: Seq[Outcome], outputStructures: Seq[OutputStructure]) =
    val sampling0Size = outputStructures.head.sampling.size
    val sampling1Size = outputStructures(1).sampling.size
    val indexForX = safeIndex(outputStructures.head.sampling, _, sampling0Size - 1)
    val indexForY = safeIndex(outputStructures(1).sampling, _, sampling1Size - 1)
    outcomes.map(o => o -> (indexForX(o.outputs.head), indexForY(o.outputs(1))))

  /**
   * Returns the cell below the first bound > threshold, so a cell holds [lower, upper) and N bounds
   * give cells 0 to N-2. With seq [0, 1, 2, 3], a threshold of 0 gives 0, 1.5 gives 1, a threshold
   * at or above 3 falls back to alternativeIndex and gives alternativeIndex - 1, and one below 0
   * gives 0.
   */
  def safeIndex(seq: Seq[Double], threshold: Double, alternativeIndex: Int): Int =

    val ind = seq.indexWhere(_ > threshold)
    // An empty seq also falls back to alternativeIndex. With alternativeIndex = -1, this gives
    // max(-2, 0) = 0.
    math.max((if (ind != -1) ind else alternativeIndex) - 1, 0)
