// Stand-in for the Scala.js facade of plotly.js that dalsanex.pse was written against, which no
// registry here serves: only the members PSE.scala calls, over the global Plotly of plotly.js-dist-min.
package org.openmole.plotlyjs

import org.scalajs.dom
import scala.scalajs.js
import scala.scalajs.js.annotation.JSGlobal

type Attributes = js.Dictionary[js.Any]

class Builder[B](make: Attributes => B, val _result: Attributes):
  protected def set(key: String, value: js.Any): B = make(js.Dictionary((_result.toSeq :+ (key -> value))*))

object Builder:
  given Conversion[Builder[?], Attributes] = _._result

class PlotDataBuilder(attributes: Attributes) extends Builder[PlotDataBuilder](PlotDataBuilder(_), attributes):
  def x(labels: js.Array[String]) = set("x", labels)
  def y(labels: js.Array[String]) = set("y", labels)
  def z(values: js.Array[js.Array[Double]]) = set("z", values)
  def zmid(value: Double) = set("zmid", value)
  def colorScale(scale: js.Any) = set("colorscale", scale)
  def showScale(show: Boolean) = set("showscale", show)
  def hovertemplate(template: String) = set("hovertemplate", template)
  def hoverinfo(info: String) = set("hoverinfo", info)

class LineBuilder(attributes: Attributes) extends Builder[LineBuilder](LineBuilder(_), attributes):
  def color(value: String) = set("color", value)

class ShapeBuilder(attributes: Attributes) extends Builder[ShapeBuilder](ShapeBuilder(_), attributes):
  def `type`(shapeType: String) = set("type", shapeType)
  def x0(value: Double) = set("x0", value)
  def x1(value: Double) = set("x1", value)
  def y0(value: Double) = set("y0", value)
  def y1(value: Double) = set("y1", value)
  def line(value: Attributes) = set("line", value)
  def fillcolor(value: String) = set("fillcolor", value)

class MarginBuilder(attributes: Attributes) extends Builder[MarginBuilder](MarginBuilder(_), attributes):
  def r(value: Int) = set("r", value)
  def l(value: Int) = set("l", value)
  def t(value: Int) = set("t", value)
  def b(value: Int) = set("b", value)

class AxisBuilder(attributes: Attributes) extends Builder[AxisBuilder](AxisBuilder(_), attributes):
  def showticklabels(show: Boolean) = set("showticklabels", show)
  def ticks(tickType: String) = set("ticks", tickType)

class LayoutBuilder(attributes: Attributes) extends Builder[LayoutBuilder](LayoutBuilder(_), attributes):
  def margin(value: Attributes) = set("margin", value)
  def width(value: Int) = set("width", value)
  def height(value: Int) = set("height", value)
  def shapes(value: js.Array[Attributes]) = set("shapes", value)
  def xaxis(value: Attributes) = set("xaxis", value)
  def yaxis(value: Attributes) = set("yaxis", value)

class ConfigBuilder(attributes: Attributes) extends Builder[ConfigBuilder](ConfigBuilder(_), attributes):
  def displayModeBar(show: Boolean) = set("displayModeBar", show)

object Shape extends ShapeBuilder(js.Dictionary())
object Margin extends MarginBuilder(js.Dictionary())
object Axis extends AxisBuilder(js.Dictionary())
object Layout extends LayoutBuilder(js.Dictionary())
object Config extends ConfigBuilder(js.Dictionary())

object ShapeType:
  val rect = "rect"

object TickType:
  val none = ""

object all:
  def heatmap = PlotDataBuilder(js.Dictionary[js.Any]("type" -> "heatmap"))
  def line = LineBuilder(js.Dictionary())
  object color:
    def rgba(r: Int, g: Int, b: Int, a: Double) = s"rgba($r,$g,$b,$a)"

@js.native
trait PointData extends js.Object:
  def pointNumber: js.Array[Int] = js.native

@js.native
trait PointsData extends js.Object:
  def points: js.Array[PointData] = js.native

@js.native
@JSGlobal
object Plotly extends js.Object:
  def newPlot(root: dom.Element, data: js.Array[Attributes], layout: Attributes, config: Attributes): js.Promise[dom.Element] = js.native
  def relayout(root: dom.Element, update: Attributes): js.Promise[dom.Element] = js.native

object PlotlyImplicits:
  extension (element: dom.Element)
    def on(event: String, handler: js.Function1[PointsData, Unit]): Unit = element.asInstanceOf[js.Dynamic].on(event, handler)
