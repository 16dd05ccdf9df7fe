package dalsanex.pse

object DataPSE {
  // Classes used in the object model
  case class InputStructure(name: String, lowerBound:Double, upperBound:Double)

  case class OutputStructure(name: String, sampling: Seq[Double])

  case class OutcomeStructure(inputs: Seq[InputStructure], outputs: Seq[OutputStructure])

  case class Outcome(inputs: Seq[Double], outputs: Seq[Double], customData:Option[String] = None)
  //initialize an EMPTY outcome for default values
  object EmptyOutcome extends Outcome(Seq(), Seq())
  /**
   * Returns one shared instance, equal to any Outcome with empty inputs, outputs and no
   * customData.
   */
  def emptyOutcome = EmptyOutcome
}
